/*
 * Drives the client dashboard against the in-memory API server: choosing a station, showing its
 * thresholds, alerts and current temperature, switching an alert off, sending new thresholds,
 * opening the chart and logging out. Each test builds ClientActivity with the extras LoginActivity
 * passes, then runs the main looper until the network answers have landed before asserting.
 * openStation keeps the order the screen needs: first the station list and the first station's
 * thresholds, then, for another station, a cleared field that only the new selection's answer can
 * refill.
 */
package com.fendalia.templog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

public class ClientActivityTest extends ApiTestBase {

    /** Opens the dashboard as LoginActivity does for the client boucherie, with the station at that position chosen. */
    private ClientActivity openStation(int position) throws InterruptedException {
        // The same extras LoginActivity gives a client, with the id of the boucherie login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientActivity.class)
                .putExtra("USER_ID", "2").putExtra("USERNAME", "boucherie").putExtra("PASSWORD", "froid2026");
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class, intent).setup().get();
        Spinner spinner = activity.findViewById(R.id.station);
        EditText borne = activity.findViewById(R.id.stationBorne);
        // Two stations listed and a filled upper-threshold field show that both the station list
        // and the first station's thresholds have arrived.
        waitFor(() -> spinner.getCount() == 2 && !borne.getText().toString().isEmpty());
        if (position != 0) {
            // Lets answers still in flight for the first station land now, so they cannot
            // overwrite the fields after the switch.
            settle();
            // Emptying the field first means the wait below can only end on the thresholds fetched
            // for the newly selected station.
            borne.setText("");
            spinner.setSelection(position);
            waitFor(() -> !borne.getText().toString().isEmpty());
        }
        // Waits out the remaining callbacks so the caller's assertions do not race with late
        // answers.
        settle();
        return activity;
    }

    private static String text(ClientActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsChosenStation() throws Exception {
        // Position 1 is Vitrine, the second station in the list.
        ClientActivity activity = openStation(1);
        assertEquals("Vitrine", ((Spinner) activity.findViewById(R.id.station)).getSelectedItem());
        // The lower (pik) and upper (borne) thresholds come from the server's du and au fields and
        // are expected in decimal form.
        assertEquals("0.0", text(activity, R.id.stationPik));
        assertEquals("6.0", text(activity, R.id.stationBorne));
        LinearLayout alerts = activity.findViewById(R.id.notificationContainer);
        // The server lists only alerts not yet consumed for the chosen station, so one is expected
        // for Vitrine.
        waitFor(() -> alerts.getChildCount() == 1);
        assertTrue(((TextView) alerts.getChildAt(0)).getText().toString().contains("Site : Vitrine"));

        // Advancing the main looper by 10 seconds lets a delayed temperature fetch run; the server
        // answers it with the station's newest reading by logtime.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitFor(() -> text(activity, R.id.txtTemperature).contains("9.5"));
        // 9.5 is above Vitrine's 6.0 upper threshold, so the value is expected in red, with the
        // status reading Déconnectée.
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.txtTemperature)).getCurrentTextColor());
        assertTrue(text(activity, R.id.Status).contains("Déconnectée"));

        ((Spinner) activity.findViewById(R.id.station)).setSelection(0);
        // -20.0 is the first station's lower threshold, so seeing it shows the switch has reached
        // the fields.
        waitFor(() -> text(activity, R.id.stationPik).equals("-20.0"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // the first fetch after a switch still colours with the previous station's thresholds
        waitFor(() -> ((TextView) activity.findViewById(R.id.txtTemperature)).getCurrentTextColor() == Color.parseColor("#006400"));
        // -17.0 is also the last point ChartActivityTest expects for this station, and the status
        // is expected to read Connectée.
        assertTrue(text(activity, R.id.txtTemperature).contains("-17.0"));
        assertTrue(text(activity, R.id.Status).contains("Connectée"));
    }

    @Test
    public void switchingAlertOffConsumesIt() throws Exception {
        ClientActivity activity = openStation(1);
        LinearLayout alerts = activity.findViewById(R.id.notificationContainer);
        waitFor(() -> alerts.getChildCount() == 1);
        // Clicking the alert opens a confirmation dialog; its positive button sends the request
        // that switches the alert off.
        alerts.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without consume_sms=1, the server sets consumed to 1 on alert 1, and the alert then
        // drops out of the list the screen shows.
        waitFor(() -> item("alerts", "id", "1").get("consumed").getAsInt() == 1);
        waitFor(() -> alerts.getChildCount() == 0);
    }

    @Test
    public void thresholdsInRangeReachServer() throws Exception {
        ClientActivity activity = openStation(1);
        ((EditText) activity.findViewById(R.id.stationPik)).setText("-3");
        ((EditText) activity.findViewById(R.id.stationBorne)).setText("4.5");
        // The button handler is called directly with a null view.
        activity.applyPikForStation(null);
        waitFor(() -> "Pik Changé avec succées".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the thresholds exactly as they were sent, so they are compared as the
        // strings -3 and 4.5.
        assertEquals("-3", item("stations", "site", "Vitrine").get("du").getAsString());
        assertEquals("4.5", item("stations", "site", "Vitrine").get("au").getAsString());

        ((EditText) activity.findViewById(R.id.stationBorne)).setText("11");
        activity.applyPikForStation(null);
        assertEquals("Valeur non accepré !", ShadowToast.getTextOfLatestToast());
        // The short sleep leaves time for any request to reach the server; the stored upper
        // threshold must still be 4.5.
        Thread.sleep(200);
        assertEquals("4.5", item("stations", "site", "Vitrine").get("au").getAsString());

        // From here every request is answered with {}, which has no success message, so the update
        // is expected to end with the error toast.
        answerEverything("{}");
        ((EditText) activity.findViewById(R.id.stationBorne)).setText("4.5");
        activity.applyPikForStation(null);
        waitFor(() -> "Erreur changement PIK".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thresholdsNeedAStation() throws Exception {
        // USER_ID 1 is the admin login; the extras also carry thresholds instead of a password.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientActivity.class)
                .putExtra("USER_ID", "1").putExtra("USERNAME", "admin").putExtra("USERPIK", "-3").putExtra("USERBORNE", "4");
        // a client without stations
        ClientActivity activity = Robolectric.buildActivity(ClientActivity.class, intent).setup().get();
        // Waiting for the empty list lets the station request finish before the handler is called.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.station)).getCount() == 0);
        // Clearing earlier toasts ensures the toast checked next comes from the handler call
        // below.
        ShadowToast.reset();
        activity.applyPikForStation(null);
        assertEquals("Station séléctionée invalide", ShadowToast.getTextOfLatestToast());
        // the placeholder, while the station list can't be had
        api.stop();
        ShadowToast.reset();
        // With the server stopped, the station list cannot load, and the handler must still refuse
        // to send.
        Robolectric.buildActivity(ClientActivity.class, intent).setup().get().applyPikForStation(null);
        assertEquals("Station séléctionée invalide", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chartButtonOpensChartWithIsoDates() throws Exception {
        ClientActivity activity = openStation(0);
        // The chart is expected to open on yesterday through today, as ISO dates, for the selected
        // station.
        activity.fetchClientChart(null);
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        Intent chart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(LocalDate.now().minusDays(1).toString(), chart.getStringExtra("fromDate"));
        assertEquals(LocalDate.now().toString(), chart.getStringExtra("toDate"));
        assertEquals("Chambre froide", chart.getStringExtra("station"));
    }

    @Test
    public void logOutClearsLoginAndOpensLogin() throws Exception {
        // A saved login like the one a real login leaves, so logging out has something to clear.
        RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("logged_in", true).putString("username", "boucherie").commit();
        ClientActivity activity = openStation(0);
        activity.logOut(null);
        // Every key in LoginPrefs must be gone, not only logged_in.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows the dashboard closed itself after starting the login screen.
        assertTrue(activity.isFinishing());
    }
}
