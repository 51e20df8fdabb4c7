/*
 * Collects a loyalty-card number, purchase sum, discount percent and product id, and posts them as
 * an "offline_sale" form to a loyalty service whose XML reply carries a status element. Settings
 * and a cached daily rate live in the private "MySettings" preferences, which every Read* method
 * reopens. For a currency other than RUB, UAH, USD and EUR, loadAllData fetches the EUR rate
 * through one of the getKurs* readers and caches it under the day it was fetched. MyTask then
 * divides the sum by that rate so the sale is sent in EUR. sendData validates the input, checks
 * connectivity and starts MyTask off the main thread; onPostExecute reports the result and clears
 * the card and sum. The card number can also come from an external barcode scanner, returned
 * through onActivityResult under request code 0.
 */
package com.bramelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {
    /**
     * Shared handle to "MySettings"; each Read* method and saveTextDisk reassigns it to the same
     * file, so every reader sees the same stored values.
     */
    public SharedPreferences sPref;
    /**
     * Preference keys for currency, saved discount, merchant id and merchant key; any code that
     * writes these settings must use the same strings for the reads here to find them.
     */
    final String SAVED_TEXT_CUR = "saved_text_cur";
    final String SAVED_TEXT_DISK = "saved_text_disk";
    final String SAVED_TEXT_ID = "saved_text_id";
    final String SAVED_TEXT_KEY = "saved_text_key";
    /**
     * Filled from preferences in sendData (the currency also in loadAllData) and passed to MyTask;
     * an empty value means the setting is missing, and CheckDataComplete then refuses to send.
     */
    String sending_text_cur = "";
    String sending_text_id = "";
    String sending_text_key = "";
    /**
     * valKurs is the rate as text, meaning units of the chosen currency per one EUR, as the toast
     * in loadAllData shows. valDate is the day that rate was stored and dateString is today, both
     * as eight-digit yyyyMMdd strings, so a plain string comparison detects a new day. note
     * collects a readable trace of loading and sending, and doInBackground resets it on each send.
     */
    String valKurs = "", valDate = "", dateString = "", idTovar = "", note = "";
    /**
     * Set in sendData from the millisecond clock cast to int; the cast keeps only the low 32 bits,
     * so the value can be negative and repeats after about 49.7 days. transaction_id is its
     * decimal text.
     */
    int timenow;
    String transaction_id;
    EditText edCartNum, edSumma, edDiscount, edIdTovar;
    /**
     * Filled from preferences in loadAllData before onCreate unboxes it, so it is not null at that
     * point.
     */
    Boolean askIdTovar;
    LinearLayout llIdTovar;
    TextView edNote;

    /**
     * Intent action of the ZXing barcode scanner app, started by getCardNum.
     */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private TextView txtResult;
    private Button btnScanCard;
    private Button btnSenData;
    private Button btnMainShare;
    /**
     * Most recent send task; sendData creates a new one for each send because an AsyncTask
     * instance can be executed only once.
     */
    MyTask mt_post_data;
    /**
     * App-indexing client, built in onCreate, connected in onStart and disconnected in onStop.
     */
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        edCartNum = findViewById(R.id.edCartNum);
        edSumma = findViewById(R.id.edSumma);
        edDiscount = findViewById(R.id.edDiscount);
        edIdTovar = findViewById(R.id.edIdTovar);
        llIdTovar = findViewById(R.id.llIdTovar);
        edNote = findViewById(R.id.notes);
        // Restores the discount saved by saveTextDisk, or leaves the field empty on first run.
        edDiscount.setText(ReadTextDisk());
        SharedPreferences.Editor ed = sPref.edit();
        // Clearing the stored rate date makes valDate differ from today, so the loadAllData call
        // below fetches a fresh rate on every creation of the activity rather than once per day.
        ed.putString("valDat", "");
        ed.apply();

        // Runs with toasts on, so a refreshed rate is announced to the user.
        loadAllData(true);

//заполняем данные
        if(!sending_text_cur.equals("")) edSumma.setHint("Сумма покупки, " + sending_text_cur);

        // When the product id is requested, the field shows the stored id, or "1" if none, and is
        // made visible; otherwise it is filled with "1" so the product id check in
        // CheckDataComplete still passes.
        if(askIdTovar)
        {
            if(idTovar.equals("")) edIdTovar.setText("1"); else edIdTovar.setText(idTovar);
            llIdTovar.setVisibility(View.VISIBLE);
        } else
        {
            edIdTovar.setText("1");
        }

        try {
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            HttpParams params = new BasicHttpParams();
            new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        } catch (Exception e) {
            e.printStackTrace();
        }

//Если заполнен id, key, cur, то не открываем меню настроек
        if(ReadTextId().equals("") || ReadTextKey().equals("") || ReadTextCUR().equals("")) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reloads the settings into fields and, for a currency that needs conversion, refreshes the
     * EUR rate when the stored date is not today. The toast flag is false when MyTask calls this
     * from its background thread. Returns early without saving when both fetch attempts give an
     * empty rate.
     */
    public void loadAllData(boolean toast)
    {
        valKurs = sPref.getString("valKurs", "");
        valDate = sPref.getString("valDat", "");
        askIdTovar = sPref.getBoolean("askIdTovar", false);
        idTovar = sPref.getString("idTovar", "");
        sending_text_cur = ReadTextCUR();

//Сегодняшняя дата
        long dt = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        dateString = sdf.format(dt);
        Log.d("OldDate", valDate);
        Log.d("OldKurs", valKurs);

        note = note + "Читаем все данные...\n";
        note = note + "Курс = " + valKurs + "\n";
        note = note + "ИД Товара = " + idTovar + "\n";
        note = note + "Валюта = " + sending_text_cur + "\n";
        note = note + "Старая дата = " + valDate + "\n";
        note = note + "Новая дата = " + dateString + "\n";

//Если дата не совпадает с сегодняшней, то обновляем курс
        if(!sending_text_cur.equals("") && !sending_text_cur.equals("RUB") && !sending_text_cur.equals("UAH") && !sending_text_cur.equals("USD") && !sending_text_cur.equals("EUR")) {
            Log.d("CurrentDate", dateString);
            if (!dateString.equals(valDate)) {
                note = note + "Обновляем курс...\n";
                // A code not listed here leaves valKurs at the cached value read above; if that is
                // non-empty it is saved again under today's date, and if it is empty the method
                // returns below.
                switch (sending_text_cur) {
                    case "KZT":
                        valKurs = getKursKzt(1);
                        break;
                    case "MDL":
                        valKurs = getKursMdl(1);
                        break;
                    case "BYR":
                        valKurs = getKursByr(1);
                        break;
                    case "KGS":
                        valKurs = getKursKgs(1);
                        break;
                    case "PRB":
                        valKurs = getKursPrb(1);
                        break;
                    case "CNY":
                        valKurs = getKursCny(1);
                        break;
                }
                // Second attempt with XMLParser's other DOM builder, made only when the first gave
                // no rate, whether from a failed download, a parse error or no EUR entry.
                if(valKurs.equals(""))
                {
                    switch (sending_text_cur) {
                        case "KZT":
                            valKurs = getKursKzt(2);
                            break;
                        case "MDL":
                            valKurs = getKursMdl(2);
                            break;
                        case "BYR":
                            valKurs = getKursByr(2);
                            break;
                        case "KGS":
                            valKurs = getKursKgs(2);
                            break;
                        case "PRB":
                            valKurs = getKursPrb(2);
                            break;
                        case "CNY":
                            valKurs = getKursCny(2);
                            break;
                    }
                }
                // A rate that could not be read is not stored as today's, so the next call asks again.
                if(valKurs.equals("")) return;
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("valKurs", valKurs);
                ed.putString("valDat", dateString);
                ed.apply();
                ed.commit();
                Log.d("NewDate", dateString);
                Log.d("NewKurs", valKurs);

                note = note + "Новый курс = " + valKurs + "\n";

                // Example: with currency KZT and rate text "500" the message says 1EUR equals
                // 500KZT.
                if(toast) Toast.makeText(MainActivity.this, "Обновлен курс " + sending_text_cur + ". Текущий курс: 1EUR=" + valKurs + sending_text_cur, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Requests the rates for today's date in MM/dd/yyyy form and takes the Rate of the entry whose
     * CharCode is EUR. A vid of 1 uses getDomElement and any other value getDomElement2. Any
     * exception is caught and printed, leaving the empty string that makes loadAllData retry or
     * give up.
     */
    public String getKursByr(int vid)
    {
        note = note + "Начинаю читать курс BYR\n";
        String kurs = "";

        try{
//Сегодняшняя дата
            long dt = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            String dateString = sdf.format(dt);

            note = note + "Дата = " + dateString + "\n";

            XMLParser parser = new XMLParser();
            String xml = parser.getXmlFromUrl("http://www.nbrb.by/Services/XmlExRates.aspx?ondate=" + dateString);
            // Drops anything before the first '<' so parsing starts at markup; with no '<' at all
            // indexOf gives -1, substring throws, and the catch returns "".
            xml = xml.substring(xml.indexOf("<"));
            note = note + "Попытка 1\n";
            Document doc = (vid == 1)? parser.getDomElement(xml) : parser.getDomElement2(xml);
            NodeList nl = doc.getElementsByTagName("Currency");
            note = note + "Найдено элементов = "+ String.valueOf(nl.getLength())+"\n";
            note = note + "Обрабатываем каждый...\n";
// looping through all <Currency> nodes
            for (int i = 0; i < nl.getLength(); i++) {
                note = note + "Элемент "+ String.valueOf(i+1)+"\n";
                Element e = (Element) nl.item(i);
                String name = parser.getValue(e, "CharCode");
                note = note + "Навзание = " + name +"\n";
                if(name.equals("EUR")) {
                    kurs = parser.getValue(e, "Rate");
                    note = note + "Нашли валюту. Курс = " + kurs +"\n";
                }
            }
        }
        catch(Exception e){System.out.println ("XML Pasing Excpetion = " + e);}

        return kurs;
    }

    /**
     * Reads a feed whose item elements name the currency in title and carry the rate in
     * description; the last EUR item wins, and any failure yields "".
     */
    public String getKursKzt(int vid)
    {
        Log.d("KZT", "StartParseKurs");
        String kurs = "";

        try{
            XMLParser parser = new XMLParser();
            String url = "http://www.nationalbank.kz/rss/rates_all.xml";
            String xml = parser.getXmlFromUrl(url); // getting XML
            Log.d("xml", xml);
            Document doc = (vid == 1)? parser.getDomElement(xml) : parser.getDomElement2(xml); // getting DOM element
            NodeList nl = doc.getElementsByTagName("item");

// looping through all item nodes <item>
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String title = parser.getValue(e, "title");
                if(title.equals("EUR"))
                {
                    kurs = parser.getValue(e, "description");
                }
            }
        }
        catch(Exception e){System.out.println ("XML Pasing Excpetion = " + e);}

        return kurs;
    }

    /**
     * Requests the feed for today's date in dd.MM.yyyy form; entries are Valute elements keyed by
     * their CharCode child, with the rate in Value.
     */
    public String getKursMdl(int vid)
    {
        Log.d("MDL", "StartParseKurs");
        String kurs = "";

        try{
//Сегодняшняя дата
            long dt = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            String dateString = sdf.format(dt);

            XMLParser parser = new XMLParser();
            String xml = parser.getXmlFromUrl("http://www.bnm.org/ru/official_exchange_rates?get_xml=1&date=" + dateString);

            Document doc = (vid == 1)? parser.getDomElement(xml) : parser.getDomElement2(xml);
            NodeList nl = doc.getElementsByTagName("Valute");
// looping through all <Valute> nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String name = parser.getValue(e, "CharCode");
                if(name.equals("EUR")) {
                    kurs = parser.getValue(e, "Value");
                }
            }
        }
        catch(Exception e){System.out.println ("XML Pasing Excpetion = " + e);}

        return kurs;
    }

    /**
     * Unlike the other readers, the currency code here is the ISOCode attribute of each Currency
     * element rather than a child; getAttribute returns "" when it is absent, so such entries
     * never match.
     */
    public String getKursKgs(int vid)
    {
        String kurs = "";

        try{
            XMLParser parser = new XMLParser();
            String xml = parser.getXmlFromUrl("http://www.nbkr.kg/XML/daily.xml");

            Document doc = (vid == 1)? parser.getDomElement(xml) : parser.getDomElement2(xml);
            NodeList nl = doc.getElementsByTagName("Currency");
// looping through all <Currency> nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String name = e.getAttribute("ISOCode");
                if(name.equals("EUR")) {
                    kurs = parser.getValue(e, "Value");
                }
            }
        }
        catch(Exception e){System.out.println ("XML Pasing Excpetion = " + e);}

        return kurs;
    }

    /**
     * The source is comma-separated text, not XML: field 2 of a row holds the currency code and
     * field 4 the rate, so a row "a,b,EUR,c,12.5" gives "12.5". A row too short for the index
     * being read throws, and the catch then ends the whole scan, keeping any rate already found.
     * vid plays no part, so the second attempt repeats the same download.
     */
    public String getKursPrb(int vid)
    {
        Log.d("PRB", "StartParseKurs");
        String kurs = "";

        try{
            XMLParser parser = new XMLParser();
            String xml = parser.getXmlFromUrl("http://www.cbpmr.net/csv.php?from=&to=&kod_val=&lang=en");
            Log.d("XML", xml);

            String[] rows = xml.split("\n");
            Log.d("LEMGTH", String.valueOf(rows.length));
            for (int i = 0; i < rows.length; i++) {
                String[] item = rows[i].split(",");
                if(item[2].equals("EUR"))
                {
                    kurs = item[4];
                }

            }
        }
        catch(Exception e){System.out.println ("XML Pasing Excpetion = " + e);}
        Log.d ("kurs", kurs);
        return kurs;
    }

    /**
     * Checks in a fixed order and shows a toast only for the first empty value, so the user fixes
     * one field at a time. Returns true only when merchant id, key, currency, card, sum, discount
     * and product id are all non-empty. Formats are not checked, so a non-numeric sum passes here.
     */
    public boolean CheckDataComplete()
    {
        boolean isComplete = false;
        if(sending_text_id.equals("")) {
            Toast.makeText(this, "Введите Ваш ID", Toast.LENGTH_SHORT).show();
        }
        else if(sending_text_key.equals("")) {
            Toast.makeText(this, "Введите Ваш ключ", Toast.LENGTH_SHORT).show();
        }
        else if(sending_text_cur.equals("")) {
            Toast.makeText(this, "Введите Валюту", Toast.LENGTH_SHORT).show();
        }
        else if(edCartNum.getText().toString().equals("")) {
            Toast.makeText(this, "Нет номера карты", Toast.LENGTH_SHORT).show();
        }
        else if(edSumma.getText().toString().equals("")) {
            Toast.makeText(this, "Введите Сумму покупки", Toast.LENGTH_SHORT).show();
        }
        else if(edDiscount.getText().toString().equals("")) {
            Toast.makeText(this, "Введите процент скидки ", Toast.LENGTH_SHORT).show();
        }
        else if(edIdTovar.getText().toString().equals("")) {
            Toast.makeText(this, "Введите ID товара ", Toast.LENGTH_SHORT).show();
        }
        else{isComplete = true;}

        return isComplete;
    }

    /**
     * Takes the Rate child of the rate entry whose Name is "EUR/CNY"; any failure yields "".
     */
    public String getKursCny(int vid)
    {
        Log.d("CNY", "StartParseKurs");
        String kurs = "";

        try{
            XMLParser parser = new XMLParser();
            String xml = parser.getXmlFromUrl("http://query.yahooapis.com/v1/public/yql?q=select%20%2A%20from%20yahoo.finance.xchange%20where%20pair%20in%20%28%22EURCNY%22%29&env=store://datatables.org/alltableswithkeys");

            Document doc = (vid == 1)? parser.getDomElement(xml) : parser.getDomElement2(xml);
            NodeList nl = doc.getElementsByTagName("rate");
// looping through all <rate> nodes
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String name = parser.getValue(e, "Name");
                if(name.equals("EUR/CNY")) {
                    kurs = parser.getValue(e, "Rate");
                    Log.d("name", name);
                    Log.d("kurs", kurs);
                }
            }
        }
        catch(Exception e){System.out.println ("XML Pasing Excpetion = " + e);}

        return kurs;
    }

    /**
     * Sends one sale off the main thread and hands the server's status text to onPostExecute.
     * result_status stays null when the request or the parsing fails, and onPostExecute treats
     * null as an error.
     */
    class MyTask extends AsyncTask<String, Void, String> {
        String result_status;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // args[0]=id, args[1]=key, args[2]=cur, args[3]=transaction_id, args[4]=summa, args[5]=id_tovar, args[6]=card_number, args[7]=discount
        @Override
        protected String doInBackground(String... args) {

            // Restarting the trace and reloading settings here means the rate used is the one
            // stored at send time, possibly refreshed on this background thread with toasts off.
            note = "";
            loadAllData(false);

            note = note + "Начинаю отправку...\n";

            String cur = args[2];
            String summa = args[4];
            String idTovar = args[5];
            note = note + "Валюта = " + cur + "\n";
            note = note + "Сумма = " + summa + "\n";
            note = note + "ИД товар = " + idTovar + "\n";
            note = note + "Курс евро = " + valKurs + "\n";

// Если введены данные и валюта не относится к этим четырем, то конвертируем валюту в евро
            if (!cur.equals("") && !cur.equals("RUB") && !cur.equals("UAH") && !cur.equals("USD") && !cur.equals("EUR")){
                if (!valKurs.equals("") && !summa.equals("")){
                    float new_summa = Float.parseFloat(summa)/Float.parseFloat(valKurs);
                    summa = String.valueOf(new_summa);
                    cur = "EUR";
                }
            }

            note = note + "Данные после преобразования в евро\n";
            note = note + "Валюта = " + cur + "\n";
            note = note + "Сумма = " + summa + "\n";

            String hash_string = null;
            Log.d("CUR", cur);
            Log.d("summa", summa);
            try {
                // MD5 over fixed strings and the posted values in this exact order: the converted
                // sum and currency, the document id "1", another "1", and last the merchant key,
                // which is not posted itself. Changing a posted value or its order without
                // changing this line makes the token disagree with the fields. If MD5 is
                // unavailable, hash_string stays null.
                hash_string = String_to_md5.md5("imapi"+"offline_sale"+args[0]+args[6]+summa+cur+args[7]+"1"+args[3]+"1"+args[1]);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            DefaultHttpClient httpClient = null;
            try {

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                HttpParams params = new BasicHttpParams();
                httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String Path = "https://api.loyalty-service.example/external.php?";
            HttpPost httpPost = new HttpPost(Path);
            try {
                // Eleven fields follow; the list grows past its initial capacity of two as they
                // are added.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("api", "imapi"));
                nameValuePairs.add(new BasicNameValuePair("action_id", "offline_sale"));
                nameValuePairs.add(new BasicNameValuePair("token", hash_string));
                nameValuePairs.add(new BasicNameValuePair("merchant_id", args[0]));
                nameValuePairs.add(new BasicNameValuePair("buyer_login", args[6]));//NumCard
                nameValuePairs.add(new BasicNameValuePair("sum", summa));//Summa
                nameValuePairs.add(new BasicNameValuePair("currency", cur)); //cur
                nameValuePairs.add(new BasicNameValuePair("discount", args[7])); //discount
                nameValuePairs.add(new BasicNameValuePair("document_id", "1")); //document_id
                nameValuePairs.add(new BasicNameValuePair("merchant_transaction_id", args[3])); //transaction_id
                nameValuePairs.add(new BasicNameValuePair("product_id", idTovar)); //product_id
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs);
                httpPost.setEntity(urlEncodedFormEntity);
                HttpResponse response = httpClient.execute(httpPost);

                String responseText = "";
                String readLine;
                // The whole body is collected line by line, each line followed by a newline,
                // before it is parsed.
                BufferedReader rd = new BufferedReader (new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                while ((readLine = rd.readLine()) != null) {
                    responseText = responseText + readLine + "\n";
                }

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // A body that is not well-formed XML raises SAXException, caught below with
                // result_status left null.
                Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseText.getBytes("utf-8"))));
                doc.getDocumentElement().normalize();
                NodeList statusList = doc.getElementsByTagName("status");
                Node status = statusList.item(0);
                // Only the text of the first status element is used; a missing or empty element
                // gives null.
                result_status = status == null || status.getFirstChild() == null ? null : status.getFirstChild().getNodeValue();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            return result_status;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            Log.d("ERROR", String.valueOf(status));
            // Putting the constant first also handles a null status. On success the card and sum
            // are cleared while the discount is kept and saved for the next sale.
            if("OK".equals(status)) {

                Toast.makeText(MainActivity.this, "Данные успешно переданы", Toast.LENGTH_SHORT).show();
// обнуляем данные в полях
                edCartNum.setText("");
                edSumma.setText("");
                saveTextDisk();
            } else{
                Toast.makeText(MainActivity.this, "Ошибка передачи данных", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Bound as a click handler; launches the scanner in QR mode under request code 0, and if no
     * app handles the action offers to search the market for the scanner package.
     */
    public void getCardNum(View view) {
        try {
            Intent intent = new Intent(ACTION_SCAN);
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            showDialog(MainActivity.this, "Не найден сканер штрих-кодов", "Скачать сканер штрих-кода?", "Yes", "No").show();
        }
    }

    /**
     * Builds, shows and returns a two-button dialog: Yes opens a market search for the scanner,
     * doing nothing if no app can open that link, and No only closes the dialog.
     */
    private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);
        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    // market is not installed
                }
            }
        });
        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) { }
        });
        return downloadDialog.show();
    }

    /**
     * True only when there is an active network that reports itself connected; it does not test
     * whether the service can be reached. The declared IOException is never thrown here.
     */
    public static boolean isNetworkAvailable(Context context) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }


        return false;

    }

    /**
     * Bound as a button handler; rereads merchant id, key and currency from preferences on each
     * click, so changes made in settings apply without restarting the activity. The discount is
     * saved as soon as the task starts, before the server answers.
     */
    public void sendData(View view) throws IOException {
//Получаем данные, если все введено, то отправляем
       Log.d("sendData", "Start");
        sending_text_id = ReadTextId();
        Log.d("sending_text_id", ReadTextId());
        sending_text_key = ReadTextKey();
        Log.d("sending_text_key", sending_text_key.equals("") ? "empty" : "set");
        sending_text_cur = ReadTextCUR();
        Log.d("sending_text_cur", ReadTextCUR());
        timenow = (int) System.currentTimeMillis();
        Log.d("sendData", "timenow");
        transaction_id = String.valueOf(timenow);
        Log.d("sendData", "transaction_id");

        // Connectivity is checked only after the input passes. On incomplete input the field
        // message from CheckDataComplete and the general not-sent message both appear.
        if(CheckDataComplete() && isNetworkAvailable(MainActivity.this))
        {
            Log.d("CheckDataComplete", String.valueOf(CheckDataComplete()));
            mt_post_data = new MyTask();
            mt_post_data.execute(sending_text_id, sending_text_key, sending_text_cur, transaction_id, edSumma.getText().toString(), edIdTovar.getText().toString(), edCartNum.getText().toString(), edDiscount.getText().toString());
            saveTextDisk();
        } else {
            Toast.makeText(MainActivity.this, "Данные не переданы", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Last arguments received by onActivityResult.
     */
    private int requestCode;
    private int resultCode;
    private Intent intent;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
        // Only request code 0, from getCardNum, with a RESULT_OK reply is handled; a cancelled
        // scan leaves the card field unchanged.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

                // Handle successful scan
                Toast toast = Toast.makeText(MainActivity.this, "Content:" + contents + " Format:" + format, Toast.LENGTH_LONG);
                toast.show();
                edCartNum.setText(contents);

            }
        }
    }

    /**
     * Returns false when the flag was never stored.
     */
    public Boolean ReadAskIdTovar()
    {
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        return sPref.getBoolean("askIdTovar", false);
    }

    /**
     * Passes the current id, key, currency and ask-product-id flag to SettingsActivity as extras.
     */
    public void showSettings(View view)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("nId", ReadTextId());
        intent.putExtra("nKey", ReadTextKey());
        intent.putExtra("nCur", ReadTextCUR());
        intent.putExtra("askIdTovar", ReadAskIdTovar());
        startActivity(intent);
    }

    /**
     * Each Read* method reopens "MySettings" and returns "" when the key was never stored; callers
     * treat "" as not configured.
     */
    public String ReadTextCUR()
    {
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        return sPref.getString(SAVED_TEXT_CUR, "");
    }

    public String ReadTextDisk()
    {
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        return sPref.getString(SAVED_TEXT_DISK, "");
    }
    public String ReadTextId()
    {
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        return sPref.getString(SAVED_TEXT_ID, "");
    }

    public String ReadTextKey()
    {
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        return sPref.getString(SAVED_TEXT_KEY, "");
    }

    /**
     * Shares a fixed promotional text as plain text through ACTION_SEND.
     */
    public void ShareProgramm(View view)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "У меня много новых клиентов, ведь я предлагаю скидку БонусКлуб при помощи приложения: https://share-link.example/app А у вас бизнес идет так же хорошо, как у меня?");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * commit writes synchronously, so the discount is stored when the method returns; onCreate
     * reads it back into the discount field.
     */
    void saveTextDisk() {
// сохраняем скидку
        sPref = getSharedPreferences("MySettings", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(SAVED_TEXT_DISK, edDiscount.getText().toString());
        ed.commit();
    }

    /**
     * Connects the client before starting the view action; onStop ends the same action before
     * disconnecting, so the two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.bramelin/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.bramelin/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Opens WebViewActivity without extras.
     */
    public void showWebView(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the service's site in whichever app handles ACTION_VIEW for that link.
     */
    public void goUrl(View view)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://loyalty.example/"));
        startActivity(browserIntent);
    }
}
