package com.bramelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends JobTest {

    @Test
    public void launcherOpensSettingsUntilIdKeyAndCurrencyAreSaved() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bramelin");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        saveSettings("EUR");
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void settingsShowTheirExtrasAndTakeACurrency() {
        saveSettings("EUR");
        prefs().edit().putBoolean("askIdTovar", true).commit();
        MainActivity main = start();
        main.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("1001", settings.edId.getText().toString());
        assertEquals("k3y-1001", settings.edKey.getText().toString());
        assertEquals("EUR", settings.tCur.getText().toString());
        assertTrue(settings.cbAskIdTovar.isChecked());

        settings.findViewById(R.id.btnKzt).performClick();
        assertEquals("KZT", settings.tCur.getText().toString());
        settings.findViewById(R.id.btnExit).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void scanFillsTheCardNumberOrOffersAScanner() {
        saveSettings("EUR");
        MainActivity main = start();
        main.findViewById(R.id.btnScanCard).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4000123"));
        assertEquals("4000123", main.edCartNum.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.btnScanCard).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void shareSendsText() {
        saveSettings("EUR");
        MainActivity main = start();
        main.findViewById(R.id.btnMainShare).performClick();
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://share-link.example/app"));
    }

    @Test
    public void infoPageLoadsAndItsButtonClosesIt() {
        saveSettings("EUR");
        MainActivity main = start();
        main.findViewById(R.id.btnWebView).performClick();
        WebViewActivity info = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView page = info.findViewById(R.id.webView);
        assertEquals("http://merchant-portal.example/?page=info_entrepreneurs", shadowOf(page).getLastLoadedUrl());
        info.findViewById(R.id.buttonMyNewsHome).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void clubSiteOpensInABrowser() {
        saveSettings("EUR");
        MainActivity main = start();
        main.findViewById(R.id.btnGoUrl).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://loyalty.example/", view.getDataString());
    }
}
