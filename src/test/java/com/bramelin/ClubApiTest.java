package com.bramelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ClubApiTest extends JobTest {

    static SettingsActivity settings(String id, String key) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.edId.setText(id);
        settings.edKey.setText(key);
        return settings;
    }

    @Test
    public void knownIdAndKeySaveTheSettings() throws Exception {
        SettingsActivity settings = settings("1001", "k3y-1001");
        settings.findViewById(R.id.btnKzt).performClick();
        settings.cbAskIdTovar.setChecked(true);
        settings.findViewById(R.id.btnSave).performClick();
        finish(settings.mt);
        assertEquals("ID и Ключ приняты", ShadowToast.getTextOfLatestToast());
        assertEquals("1001", prefs().getString("saved_text_id", ""));
        assertEquals("k3y-1001", prefs().getString("saved_text_key", ""));
        assertEquals("KZT", prefs().getString("saved_text_cur", ""));
        assertTrue(prefs().getBoolean("askIdTovar", false));
    }

    @Test
    public void noCurrencyNoNetworkOrAWrongKeySaveNothing() throws Exception {
        SettingsActivity settings = settings("1001", "wrong");
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals("Выберите валюту!", ShadowToast.getTextOfLatestToast());
        assertNull(settings.mt);

        settings.findViewById(R.id.btnEur).performClick();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        settings.findViewById(R.id.btnSave).performClick();
        assertEquals("Данные не переданы", ShadowToast.getTextOfLatestToast());
        assertNull(settings.mt);

        shadowOf(cm).setActiveNetworkInfo(network);
        settings.findViewById(R.id.btnSave).performClick();
        finish(settings.mt);
        assertEquals("ID или Ключ НЕВЕРЕН", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("saved_text_id"));
    }

    @Test
    public void aLaterCheckWithABadReplyAcceptsNothing() throws Exception {
        SettingsActivity settings = settings("1001", "k3y-1001");
        settings.findViewById(R.id.btnEur).performClick();
        settings.findViewById(R.id.btnSave).performClick();
        finish(settings.mt);
        assertEquals("ID и Ключ приняты", ShadowToast.getTextOfLatestToast());

        moveHost("api.merchant-portal.example");
        settings.edKey.setText("k3y-new");
        for (String reply : new String[] {"Internal Server Error", "<response><message>busy</message></response>", "<response><status/></response>"}) {
            club(reply);
            ShadowToast.reset();
            settings.findViewById(R.id.btnSave).performClick();
            finish(settings.mt);
            assertEquals(reply, "ID или Ключ НЕВЕРЕН", ShadowToast.getTextOfLatestToast());
            assertEquals("k3y-1001", prefs().getString("saved_text_key", ""));
        }
        club("<response><status>OK</status><message/></response>");
        settings.findViewById(R.id.btnSave).performClick();
        finish(settings.mt);
        assertEquals("k3y-new", prefs().getString("saved_text_key", ""));
    }

    @Test
    public void aLayeredSocketIsCheckedForItsHost() throws Exception {
        try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), 443)) {
            new Naive_SSLSocketFactory().createSocket(plain, "api.merchant-portal.example", 443, false).close();
        }
        try (Socket plain = new Socket(InetAddress.getLoopbackAddress(), 443)) {
            assertThrows(SSLException.class, () -> new Naive_SSLSocketFactory().createSocket(plain, "merchant-portal.example", 443, false));
        }
    }

    @Test
    public void saleInEurReachesTheClubAndClearsTheForm() throws Exception {
        saveSettings("EUR");
        MainActivity main = start();
        assertEquals(View.GONE, main.llIdTovar.getVisibility());
        sale(main, "4000123", "250.5", "5");
        assertEquals("Данные успешно переданы", ShadowToast.getTextOfLatestToast());
        assertEquals("", main.edCartNum.getText().toString());
        assertEquals("", main.edSumma.getText().toString());
        assertEquals("1001\t4000123\t250.5\tEUR\t5\t1", lastSale());
    }

    @Test
    public void aSaleReplyWithoutStatusIsAnError() throws Exception {
        saveSettings("EUR");
        MainActivity main = start();
        moveHost("api.loyalty-service.example");
        club("<response><message>busy</message></response>");
        sale(main, "4000127", "10", "5");
        assertEquals("Ошибка передачи данных", ShadowToast.getTextOfLatestToast());
        assertEquals("4000127", main.edCartNum.getText().toString());
    }

    @Test
    public void eachMissingValueStopsTheSaleWithItsToast() {
        MainActivity main = start();
        main.findViewById(R.id.btnSenData).performClick();
        assertTrue(ShadowToast.showedToast("Введите Ваш ID"));

        saveSettings("EUR");
        EditText[] fields = {main.edCartNum, main.edSumma, main.edDiscount, main.edIdTovar};
        String[] toasts = {"Нет номера карты", "Введите Сумму покупки", "Введите процент скидки ", "Введите ID товара "};
        for (int i = 0; i < fields.length; i++) {
            for (EditText field : fields) field.setText("1");
            fields[i].setText("");
            main.findViewById(R.id.btnSenData).performClick();
            assertTrue(toasts[i], ShadowToast.showedToast(toasts[i]));
        }
        assertNull(main.mt_post_data);
    }

    @Test
    public void askedProductIdIsSent() throws Exception {
        saveSettings("EUR");
        prefs().edit().putBoolean("askIdTovar", true).commit();
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.llIdTovar.getVisibility());
        main.edIdTovar.setText("7");
        sale(main, "4000124", "10", "3");
        assertEquals("1001\t4000124\t10\tEUR\t3\t7", lastSale());
    }

    @Test
    public void discountIsThereOnTheNextStart() throws Exception {
        saveSettings("EUR");
        sale(start(), "4000125", "10", "7");
        assertEquals("7", start().edDiscount.getText().toString());
    }
}
