package com.bramelin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// What the job tests share: the app's settings, its start, a sale, what the club's stand-in received, and a
// server that is down or answers otherwise.
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    static final Path HOSTS = Paths.get("target", "hosts");
    static HttpsServer club;

    // Points one host of stubs/hosts at 127.0.0.2, where nothing listens but what club() starts.
    static void moveHost(String host) throws IOException {
        String hosts = new String(Files.readAllBytes(Paths.get("stubs", "hosts")), StandardCharsets.UTF_8);
        Files.write(HOSTS, (hosts.replace(" " + host, "") + "127.0.0.2 " + host + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // The club's API on 127.0.0.2, under the stand-in's certificate, giving every call this reply.
    static void club(String reply) throws Exception {
        if (club != null) club.stop(0);
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("target", "stand-in.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        club = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        club.setHttpsConfigurator(new HttpsConfigurator(tls));
        club.createContext("/", ex -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        club.start();
    }

    @After
    public void restoreHosts() throws IOException {
        Files.copy(Paths.get("stubs", "hosts"), HOSTS, StandardCopyOption.REPLACE_EXISTING);
        if (club != null) club.stop(0);
        club = null;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE);
    }

    static void saveSettings(String cur) {
        prefs().edit().putString("saved_text_id", "1001").putString("saved_text_key", "k3y-1001").putString("saved_text_cur", cur).commit();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // doInBackground runs on a real thread; onPostExecute runs once the main looper is idled after it.
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        for (int i = 0; i < 300 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void sale(MainActivity main, String card, String sum, String discount) throws InterruptedException {
        main.edCartNum.setText(card);
        main.edSumma.setText(sum);
        main.edDiscount.setText(discount);
        main.findViewById(R.id.btnSenData).performClick();
        finish(main.mt_post_data);
    }

    static String lastSale() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target", "stand-in-sales.tsv"));
        return lines.get(lines.size() - 1);
    }
}
