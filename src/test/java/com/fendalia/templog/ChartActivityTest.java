/*
 * Opens the chart screen against the test API server and checks that it plots only the chosen
 * station's readings within the date range, and that a range with no readings gives a toast
 * instead.
 */
package com.fendalia.templog;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class ChartActivityTest extends ApiTestBase {

    /** Opens the chart as ClientActivity does, for the client saved at login. */
    private ChartActivity openChart(LocalDate from, LocalDate to) {
        // The intent carries only the dates and the station, so the client name is written into
        // LoginPrefs before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit()
                .putString("username", "boucherie").commit();
        // Dates go as ISO yyyy-MM-dd strings, the form the server compares with the first ten
        // characters of each reading's logtime.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class)
                .putExtra("fromDate", from.toString()).putExtra("toDate", to.toString()).putExtra("station", "Chambre froide");
        return Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
    }

    @Test
    public void chartDrawsStationReadingsOfRange() throws Exception {
        ChartActivity.LineChartView chart = openChart(LocalDate.now().minusDays(1), LocalDate.now()).findViewById(R.id.lineChart);
        // Readings come back through a network callback, so the test waits for the list to fill
        // before counting points.
        waitFor(() -> !chart.points.isEmpty());
        assertEquals(2, chart.points.size());
        assertEquals(-18.5f, chart.points.get(0).getTemp(), 0);
        assertEquals(-17.0f, chart.points.get(1).getTemp(), 0);
    }

    @Test
    public void emptyRangeToastsNoData() throws Exception {
        // Both ends are two days ago, a day the test expects to hold no readings, so the screen
        // should show the no-data toast.
        openChart(LocalDate.now().minusDays(2), LocalDate.now().minusDays(2));
        waitFor(() -> "Pas de données pour cette période".equals(ShadowToast.getTextOfLatestToast()));
    }
}
