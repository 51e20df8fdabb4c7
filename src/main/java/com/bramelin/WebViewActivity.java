/*
 * Shows a web page in a WebView with JavaScript enabled, passes load progress to the activity's
 * window progress and shows a toast when a page fails to load. A click on the home button closes
 * the screen.
 */
package com.bramelin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

public class WebViewActivity extends Activity implements View.OnClickListener {

    Button btnNewsHome;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        btnNewsHome = findViewById(R.id.buttonMyNewsHome);
        btnNewsHome.setOnClickListener(this);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        WebChromeClient chromeClient = new WebChromeClient(){
            public void onProgressChanged(WebView view, int newProgress) {
                // WebView reports 0 to 100 while Activity.setProgress expects 0 to 10000, so 50
                // percent becomes 5000.
                WebViewActivity.this.setProgress(newProgress * 100);
            }
        };

        webView.setWebChromeClient(chromeClient);

        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error description is appended straight after "Page not found!" with no
                // separator.
                Toast.makeText(WebViewActivity.this, "Страница не найдена!"+description, Toast.LENGTH_SHORT).show();
            }
        }); webView.loadUrl("http://merchant-portal.example/?page=info_entrepreneurs");
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
