/*
 * Robolectric tests of the admin screen against the test API from ApiTestBase, whose data starts
 * with three logins. Each test opens the activity, waits for the header plus three rows, then
 * drives the form through the public button methods and checks both the table and the stored
 * records.
 */
package com.fendalia.templog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fendalia.templog.tools.TemplogNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AdminActivityTest extends ApiTestBase {

    private AdminActivity open() throws InterruptedException {
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class).setup().get();
        TableLayout table = activity.findViewById(R.id.details_table);
        // Four children means the header plus the three stored logins have arrived from the
        // asynchronous load.
        waitFor(() -> table.getChildCount() == 4);
        return activity;
    }

    private static void fill(AdminActivity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void listAddUpdateDeleteLogins() throws Exception {
        AdminActivity activity = open();
        TableLayout table = activity.findViewById(R.id.details_table);
        // Row 2 is the second login, since row 0 is the header; cell 1 is the name column.
        assertEquals("boucherie", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(1)).getText().toString());

        fill(activity, R.id.clientNameInput, "glacier");
        fill(activity, R.id.passwordInput, "sorbet");
        fill(activity, R.id.phone1Input, "+33600000005");
        fill(activity, R.id.pikInput, "-25");
        fill(activity, R.id.borneInput, "-10");
        fill(activity, R.id.subscriptionDateInput, "2030-06-30");
        ((Spinner) activity.findViewById(R.id.smsService)).setSelection(1);
        activity.addLogin(null);
        // A fifth row proves the reload after the add has finished.
        waitFor(() -> table.getChildCount() == 5);
        assertEquals("Login added successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, item("logins", "name", "glacier").get("active_sms").getAsInt());
        assertEquals("2030-06-30", item("logins", "name", "glacier").get("subscription_date").getAsString());

        // The new login is the last row and got id 4; clicking it fills the form, password
        // included, for the update and delete that follow.
        table.getChildAt(4).performClick();
        assertEquals("4", ((EditText) activity.findViewById(R.id.clientIdInput)).getText().toString());
        assertEquals("sorbet", ((EditText) activity.findViewById(R.id.passwordInput)).getText().toString());
        fill(activity, R.id.phone1Input, "+33600000006");
        activity.updateLogin(null);
        // Waits on the stored record, since the update's effect is checked at the server rather
        // than in the table.
        waitFor(() -> "+33600000006".equals(item("logins", "name", "glacier").get("tel1").getAsString()));

        activity.delLogin(null);
        waitFor(() -> item("logins", "name", "glacier") == null);
        // The reload after deletion brings the table back to the header plus three rows.
        waitFor(() -> table.getChildCount() == 4);
    }

    @Test
    public void rejectedFormsSendNothing() throws Exception {
        AdminActivity activity = open();
        fill(activity, R.id.passwordInput, "sorbet");
        fill(activity, R.id.pikInput, "-25");
        fill(activity, R.id.borneInput, "-10");
        // The name is empty, so the first check fails even though both numbers are valid.
        activity.addLogin(null);
        assertEquals("Nom et mot de passe obligatoires", ShadowToast.getTextOfLatestToast());

        fill(activity, R.id.clientNameInput, "glacier");
        // -31 is outside the accepted range, while -25 was inside it.
        fill(activity, R.id.pikInput, "-31");
        activity.addLogin(null);
        assertEquals("Valeur non accepré !", ShadowToast.getTextOfLatestToast());

        fill(activity, R.id.pikInput, "-25");
        // The id field is still empty, so update and delete both stop at the client check.
        activity.updateLogin(null);
        activity.delLogin(null);
        assertEquals("Choisissez un client", ShadowToast.getTextOfLatestToast());
        // Gives any request that was wrongly sent time to land before checking that nothing
        // changed.
        Thread.sleep(200);
        assertNull(item("logins", "name", "glacier"));
        assertEquals(3, api.data.getAsJsonArray("logins").size());
    }

    @Test
    public void serviceButtonStartsSmsGateway() throws Exception {
        AdminActivity activity = open();
        activity.findViewById(R.id.startServicebtn).performClick();
        // The click leads to TemplogNotificationService being started, as recorded by the
        // activity's shadow.
        assertEquals(TemplogNotificationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
