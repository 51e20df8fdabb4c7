package com.bramelin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// What the job tests share: the app's settings, its start, a sale, and what the club's stand-in received.
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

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
