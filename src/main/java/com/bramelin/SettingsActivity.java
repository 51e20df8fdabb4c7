/*
 * Lets the user enter a merchant id and key, pick a currency and set a checkbox, starting from
 * values passed in the launching intent. Saving needs a chosen currency and a network connection,
 * then runs MyTask, which posts a ping request signed with an md5 token over HTTPS and reads the
 * status and message out of the XML reply. Only when that status is exactly OK does onPostExecute
 * write the id, key, currency and checkbox into the MySettings preferences; any other outcome
 * leaves the stored settings unchanged and shows an error toast. The background task reports its
 * result through the result_status and result_message fields.
 */
package com.bramelin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SettingsActivity extends Activity {

    EditText edId;
    EditText edKey;
    TextView tCur;
    CheckBox cbAskIdTovar;
    SharedPreferences sPref;
    MyTask mt;

    public String result_status;
    public String result_message;

    private Intent intent;

    private GoogleApiClient client;

    /**
     * Each check is handed to a trust manager freshly looked up from the platform, so this accepts
     * exactly the chains and issuers the system trust store accepts.
     */
    TrustManager platformTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            defaultTrustManager().checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            defaultTrustManager().checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager().getAcceptedIssuers();
        }
    };

    /**
     * Returns the first X509TrustManager from a factory built on the default algorithm;
     * initialising it with a null KeyStore makes the factory load the system's default trust
     * store.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Lookup or init failures surface as an unchecked exception, so the check methods
            // above throw it rather than a CertificateException.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();


        edId = findViewById(R.id.edId);
        edId.setText(getIntent().getStringExtra("nId"));

        edKey = findViewById(R.id.edKey);
        edKey.setText(getIntent().getStringExtra("nKey"));

        tCur = findViewById(R.id.tCur);
        tCur.setText(getIntent().getStringExtra("nCur"));

        cbAskIdTovar = findViewById(R.id.cbAskIdTovar);
        // Defaults to unchecked when the intent carries no askIdTovar extra.
        cbAskIdTovar.setChecked(getIntent().getBooleanExtra("askIdTovar",false));

        try {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(),443));
            HttpParams params = new BasicHttpParams();
            new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        } catch (Exception e) {
            e.printStackTrace();
            // sPref is assigned here only when setup throws; each save method fetches the
            // preferences again itself before writing.
            sPref = getSharedPreferences("MySettings",MODE_PRIVATE);
        }
    }

    /**
     * Maps the pressed button's id to a currency code shown in tCur; an id not listed leaves the
     * code empty, which clears tCur and makes saveData ask for a currency again.
     */
    public void clickCur(View v){
        String valueCur="";
        switch (v.getId()) {
            case R.id.btnUah:
                valueCur="UAH";
                break;
            case R.id.btnRub:
                valueCur="RUB";
                break;
            case R.id.btnUsd:
                valueCur="USD";
                break;
            case R.id.btnEur:
                valueCur="EUR";
                break;
            case R.id.btnByr:
                valueCur="BYR";
                break;
            case R.id.btnKzt:
                valueCur="KZT";
                break;
            case R.id.btnMdl:
                valueCur="MDL";
                break;
            case R.id.btnCny:
                valueCur="CNY";
                break;
            case R.id.btnKgs:
                valueCur="KGS";
                break;
            case R.id.btnPrb:
                valueCur="PRB";
                break;
        }
        tCur.setText(valueCur);
    }

    /**
     * Nothing is stored here: the entered values reach the preferences only from
     * MyTask.onPostExecute, after the server accepts them.
     */
    public void saveData(View v) throws IOException {
        // An empty currency stops the check with a "choose a currency" toast; with no network a
        // "data not sent" toast is shown instead.
        if (!tCur.getText().equals("")) {
            if (MainActivity.isNetworkAvailable(this)) {
                // A new task is created for each save because an AsyncTask instance can be
                // executed only once.
                mt = new MyTask();
                mt.execute();
            } else {
                Toast.makeText(this,"Данные не переданы",Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this,"Выберите валюту!",Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the key text under saved_text_key in the private MySettings file; the three methods
     * below follow the same pattern with their own keys.
     */
    void saveTextKey(){
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("saved_text_key", edKey.getText().toString());
        ed.commit();
        ed.apply();
    }

    void saveTextId(){
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("saved_text_id", edId.getText().toString());
        ed.commit();
        ed.apply();
        Log.d("edId",edId.getText().toString());
        Log.d("edId",sPref.getString("saved_text_id", ""));
    }

    void saveTextCUR(){
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("saved_text_cur", tCur.getText().toString());
        ed.commit();
        ed.apply();
    }

    void saveTextaskIdTovar(){
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // Stored under the same name, askIdTovar, as the intent extra that onCreate reads.
        ed.putBoolean("askIdTovar", cbAskIdTovar.isChecked());
        ed.commit();
        ed.apply();
    }

    public void exit(View v){
        // Closes the screen without checking or saving anything.
        finish();
    }

    /**
     * Runs the credential check: doInBackground on a worker thread returns the server status,
     * which the framework passes to onPostExecute on the UI thread.
     */
    class MyTask extends AsyncTask<Void, Void, String > {

        @Override
        protected String doInBackground(Void... params) {

            // An earlier check's status must not stand for this one.
            result_status = null;
            // token is the md5 of the action name, merchant id and key
            String token = null;
            try {
                // If MD5 is unavailable the token stays null and the request is still sent.
                token = String_to_md5.md5("imapiping"+edId.getText().toString()+edKey.getText().toString());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            DefaultHttpClient httpclient = null;

            try {
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(), 443));
                HttpParams httpParams = new BasicHttpParams();
                httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The parameters travel in the form-encoded POST body, not in this query string.
            HttpPost httppost = new  HttpPost("https://api.merchant-portal.example/external.php?");

            try {
                String result_xml="";

                ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("api",    "imapi"));
                nameValuePairs.add(new BasicNameValuePair("action_id",    "ping"));
                nameValuePairs.add(new BasicNameValuePair("token",  token));
                nameValuePairs.add(new BasicNameValuePair("merchant_id",  edId.getText().toString()));

                UrlEncodedFormEntity http_entity = new UrlEncodedFormEntity(nameValuePairs);
                httppost.setEntity(http_entity);

                HttpResponse response = httpclient.execute(httppost);
                // The reply is read as UTF-8 line by line, each line rejoined with a newline, then
                // re-encoded as UTF-8 bytes for the XML parser.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String sResponse;
                StringBuilder s = new StringBuilder();
                while ((sResponse = reader.readLine()) != null)
                {
                    s = s.append(sResponse + "\n");
                }
                result_xml = s.toString();


                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                InputSource is = new InputSource( new ByteArrayInputStream(result_xml.getBytes("utf-8")));
                Document document = documentBuilder.parse(is);
                // Normalising merges adjacent text nodes, so the first child of status below holds
                // its whole text rather than a fragment.
                document.getDocumentElement().normalize();

                // getElementsByTagName searches the whole tree in document order, so item(0) is
                // the first status element at any depth.
                NodeList nodeStatus = document.getElementsByTagName("status");
                // Takes the text of the first <status> element; null when there is none or it is empty.
                Node status = nodeStatus.item(0);
                result_status = status == null || status.getFirstChild() == null ? null : status.getFirstChild().getNodeValue();

                NodeList nodeMessage = document.getElementsByTagName("message");
                // Uses the last child node of the first <message> element as the message text, null as above.
                Node message = nodeMessage.item(0);
                // When the message element holds only text, after normalising that text is its
                // single child, so its first and last child are the same node.
                result_message = message == null || message.getLastChild() == null ? null : message.getLastChild().getNodeValue();

                // For example, a reply containing a status of OK returns OK, which makes
                // onPostExecute save the settings.
                return result_status;
            } catch (IOException e) {
                e.printStackTrace();
                // IOException covers connection failures and TLS errors, including a failed host
                // name check, since SSLException is an IOException; all of them are reported as
                // NO_CERT.
                result_status="NO_CERT";
                return result_status;
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                // Parser errors return result_status as reset at the start of this run: null.
                return result_status;
            } catch (SAXException e) {
                // Malformed XML, like a parser setup error, returns the null status.
                e.printStackTrace();
                return result_status;
            }
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);

            // Comparing from the constant side handles a null status; only the exact,
            // case-sensitive string OK counts as success, and NO_CERT or null both fall through to
            // the "ID or key invalid" toast.
            if ("OK".equals(status)) {
                // The id, key, currency and checkbox are written one after another, only after
                // this successful check.
                saveTextKey();
                saveTextId();
                saveTextCUR();
                saveTextaskIdTovar();
                Toast.makeText(SettingsActivity.this,"ID и Ключ приняты",Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SettingsActivity.this,"ID или Ключ НЕВЕРЕН",Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
