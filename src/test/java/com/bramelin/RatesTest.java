package com.bramelin;

import static org.junit.Assert.assertEquals;

import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RatesTest extends JobTest {

    @Test
    public void eachCurrencyGetsTodaysRateOnStart() throws Exception {
        Properties rates = new Properties();
        try (FileReader in = new FileReader("stubs/rates.properties")) {
            rates.load(in);
        }
        String today = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis());
        for (String cur : new String[] {"BYR", "KZT", "MDL", "KGS", "PRB", "CNY"}) {
            saveSettings(cur);
            // a rate already taken today is taken again at each start
            prefs().edit().putString("valKurs", "").putString("valDat", today).commit();
            start();
            String kurs = prefs().getString("valKurs", "");
            assertEquals(cur, Double.parseDouble(rates.getProperty(cur)), Double.parseDouble(kurs), 0.0001);
            assertEquals(today, prefs().getString("valDat", ""));
            assertEquals("Обновлен курс " + cur + ". Текущий курс: 1EUR=" + kurs + cur, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void saleInKztIsSentInEur() throws Exception {
        saveSettings("KZT");
        MainActivity main = start();
        String kurs = prefs().getString("valKurs", "");
        sale(main, "4000126", "1040", "5");
        assertEquals("1001\t4000126\t" + 1040 / Float.parseFloat(kurs) + "\tEUR\t5\t1", lastSale());
    }

    @Test
    public void aFeedDownAtTheStartIsAskedAgainAtTheSale() throws Exception {
        saveSettings("KZT");
        moveHost("www.nationalbank.kz");
        MainActivity main = start();
        restoreHosts();
        sale(main, "4000128", "1040", "5");
        String kurs = prefs().getString("valKurs", "");
        assertEquals("1001\t4000128\t" + 1040 / Float.parseFloat(kurs) + "\tEUR\t5\t1", lastSale());
    }
}
