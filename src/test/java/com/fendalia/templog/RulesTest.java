/*
 * Unit checks on rules the app computes without the network: accepted threshold values and ranges,
 * minute differences and date conversion, subscription validity, the lenient response converter,
 * alert texts for the screen and for SMS, and SMS length cutting. The class runs under Robolectric
 * without the API server, and builds entities from JSON through Gson as they would arrive in
 * server answers.
 */
package com.fendalia.templog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.fendalia.templog.entities.Login;
import com.fendalia.templog.entities.Templog;
import com.fendalia.templog.entities.TemplogNotification;
import com.fendalia.templog.tools.LenientConverterFactory;
import com.fendalia.templog.tools.SmsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Gson reads this lenient JSON, with unquoted names and single quotes; the fixed time lets
     * whole texts be compared.
     */
    private static TemplogNotification alert(String about, float templog, int pik, int power, String site) {
        return new Gson().fromJson("{notif_about:'" + about + "',templog:" + templog + ",pik_triggered:" + pik
                + ",power_triggered:" + power + ",site:'" + site + "',time:'2026-03-05 14:07:09'}", TemplogNotification.class);
    }

    @Test
    public void thresholdAndTimeRules() {
        // Accepted thresholds run from -30 to 10 inclusive, and a leading space is allowed.
        assertTrue(ClientActivity.isNumberInRange("-30") && ClientActivity.isNumberInRange("10") && ClientActivity.isNumberInRange(" 4.5"));
        // Values just past either end are refused, as are empty text, non-numbers and NaN.
        assertFalse(ClientActivity.isNumberInRange("10.01") || ClientActivity.isNumberInRange("-31")
                || ClientActivity.isNumberInRange("") || ClientActivity.isNumberInRange("abc") || ClientActivity.isNumberInRange("NaN"));
        // Both ends are included and the bounds may come in either order: 2 passes for (8, 2) and
        // 8 passes for (2, 8).
        assertTrue(ClientActivity.isBetween(2, 8, 2) && ClientActivity.isBetween(8, 2, 8));
        assertFalse(ClientActivity.isBetween(8.1, 8, 2) || ClientActivity.isBetween(1.9, 2, 8));

        // This is 20 minutes 30 seconds ago in the server's format; the expected 20 shows the
        // difference is cut to whole minutes.
        String twentyMinutesAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 20 * 60_000 - 30_000));
        assertEquals(20, ClientActivity.getDifferenceInMinutes(twentyMinutesAgo));
        // A time in another format gives -1.
        assertEquals(-1, ClientActivity.getDifferenceInMinutes("17/12/2026 10:00"));

        // dd/MM/yyyy becomes ISO yyyy-MM-dd, and a date already in ISO form is not accepted,
        // giving null.
        assertEquals("2026-03-05", ClientActivity.getTimestampFromDateString("05/03/2026"));
        assertNull(ClientActivity.getTimestampFromDateString("2026-03-05"));

        // A subscription dated today is still active; one dated yesterday, an empty date, or none
        // at all on a new Login is not.
        assertTrue(new Gson().fromJson("{subscription_date:'" + LocalDate.now() + "'}", Login.class).hasActiveSubscription());
        assertFalse(new Gson().fromJson("{subscription_date:'" + LocalDate.now().minusDays(1) + "'}", Login.class).hasActiveSubscription());
        assertFalse(new Gson().fromJson("{subscription_date:''}", Login.class).hasActiveSubscription());
        assertFalse(new Login().hasActiveSubscription());
    }

    @Test
    public void lenientConverterTurnsBadBodiesToNull() throws Exception {
        // The factory is asked for a Templog converter; the Retrofit instance is only there as the
        // factory's required argument.
        Converter<ResponseBody, ?> converter = new LenientConverterFactory(GsonConverterFactory.create())
                .responseBodyConverter(Templog.class, new Annotation[0], new Retrofit.Builder().baseUrl("http://127.0.0.1/").build());
        MediaType json = MediaType.get("application/json");
        // Empty, HTML and cut-off JSON bodies all become null instead of throwing; valid JSON is
        // read normally.
        assertNull(converter.convert(ResponseBody.create(json, "")));
        assertNull(converter.convert(ResponseBody.create(json, "<html>Not found</html>")));
        assertNull(converter.convert(ResponseBody.create(json, "{\"temp\": ")));
        assertEquals(-4.5f, ((Templog) converter.convert(ResponseBody.create(json, "{\"temp\": -4.5}"))).getTemp(), 0);
    }

    @Test
    public void alertTextsForEachKind() {
        // PIK with pik_triggered 1 gives the reached text, followed by the site and the raw time.
        assertEquals("⚠️ Hard Limite température atteinte: 9.5°C\nSite : Vitrine\nà : 2026-03-05 14:07:09\n", alert("PIK", 9.5f, 1, 0, "Vitrine").toString());
        assertTrue(alert("PIK", 5f, 0, 0, "V").toString().startsWith("✅ Hard Limite température rétablie: 5.0°C"));
        assertTrue(alert("POWER", 0, 0, 1, "V").toString().startsWith("⚡ Électricité rétablie!"));
        assertTrue(alert("POWER", 0, 0, 0, "V").toString().startsWith("🔌 Électricité coupée!"));
        // For TEMPERATURE, 71 is expected as a probe fault and 12 as an ordinary alert; -101 in
        // the SMS below is a probe fault too.
        assertTrue(alert("TEMPERATURE", 71, 0, 0, "V").toString().startsWith("🔔 Défaut de Sonde : 71.0°C"));
        assertTrue(alert("TEMPERATURE", 12, 0, 0, "V").toString().startsWith("🌡️ Alerte Température: 12.0°C"));
        assertTrue(alert("DEAD STATION", 3, 0, 0, "V").toString().startsWith("🚨 Station ne répond pas: 3.0°C Depuis :2026-03-05 14:07:09\n"));
        assertTrue(alert("OTHER", 3, 0, 0, "V").toString().startsWith("🔔 Notification type non reconnu"));

        // formatTime turns the server's yyyy-MM-dd HH:mm:ss into dd/MM/yy HH:mm.
        assertEquals("05/03/26 14:07", alert("PIK", 0, 0, 0, "V").formatTime("2026-03-05 14:07:09"));
        // 71 characters with accents: cut to 70
        assertEquals("Limite de température atteinte: 9.5°C\nSite : Vitrine\nÀ : 05/03/26 14:0", alert("PIK", 9.5f, 1, 0, "Vitrine").toSMS());
        // The long site name is shortened here: Chambre froide keeps its first ten characters,
        // Chambre fr, followed by three dots.
        assertEquals("Coupure d'électricité !\nSite : Chambre fr...\nÀ : 05/03/26 14:07", alert("POWER", 0, 0, 0, "Chambre froide").toSMS());
        assertTrue(alert("TEMPERATURE", -101, 0, 0, "V").toSMS().startsWith("Défaut de sonde : -101.0°C"));
        assertTrue(alert("DEAD STATION", 3, 0, 0, "V").toSMS().startsWith("Station ne répond pas.\n"));
    }

    @Test
    public void smsCutAtGsmOrUnicodeLength() {
        String ascii = "x".repeat(200);
        // Plain text is cut to 160 characters, but a single é lowers the limit to 70.
        assertEquals(160, SmsUtil.adjustForSms(ascii).length());
        assertEquals(70, SmsUtil.adjustForSms("é" + ascii).length());
        // Text exactly at its limit, 70 with é or 160 without, is returned unchanged.
        assertEquals("é" + "x".repeat(69), SmsUtil.adjustForSms("é" + "x".repeat(69)));
        assertEquals("x".repeat(160), SmsUtil.adjustForSms("x".repeat(160)));

        // SmsUtil.main prints examples; standard output is captured and then restored in finally,
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SmsUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Adjusted SMS: This is a test message to check if it's adequate for SMS."));
        assertTrue(printed.toString().contains("Adjusted Unicode SMS: This message contains emojis"));
    }
}
