/*
 * Checks the login screen: its form and action bar, which screen each account type is sent to,
 * what goes into LoginPrefs and what stays out of it, how wrong passwords are answered, and
 * skipping the form when a login is already saved. logIn fills the form, calls the button handler
 * and waits until either a screen is started or a toast appears.
 */
package com.fendalia.templog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ApiTestBase {

    /**
     * Returns the started intent, or null when the login failed and only a toast appeared.
     */
    private Intent logIn(String user, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user)).setText(user);
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.LogMeIn(null);
        // Either outcome ends the wait: a started screen on success, a toast on failure.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // getNextStartedActivity gives null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void startsWithFormAndActionBar() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("TempLog", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.user).isShown());
        assertTrue(activity.findViewById(R.id.password_input).isShown());
    }

    @Test
    public void clientLogsInToDashboard() throws Exception {
        Intent next = logIn("boucherie", "froid2026");
        assertEquals(ClientActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("USER_ID"));
        assertEquals("boucherie", next.getStringExtra("USERNAME"));
        // The password is neither passed to the dashboard nor kept in the preferences.
        assertNull(next.getStringExtra("PASSWORD"));
        assertTrue(prefs().getBoolean("logged_in", false));
        assertFalse(prefs().contains("password"));
        assertEquals("CLIENT", prefs().getString("USERTYPE", null));
    }

    @Test
    public void adminLogsInToAdminScreen() throws Exception {
        assertEquals(AdminActivity.class.getName(), logIn("admin", "admin123").getComponent().getClassName());
    }

    @Test
    public void wrongPasswordToastsAndStays() throws Exception {
        // A wrong password starts no screen and saves nothing.
        assertNull(logIn("boucherie", "wrong"));
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAll().isEmpty());

        ShadowToast.reset();
        // An answer that says Login successful but carries no user object must still count as a
        // failure.
        answerEverything("{\"message\":\"Login successful\"}");
        assertNull(logIn("boucherie", "froid2026"));
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedLoginSkipsTheForm() {
        // The password entry is included to check that the screen removes it.
        prefs().edit().putBoolean("logged_in", true).putString("id", "3").putString("username", "pharmacie")
                .putString("password", "vaccins").putString("USERTYPE", "CLIENT").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The dashboard is started during setup itself, with no form input and no network wait.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pharmacie", next.getStringExtra("USERNAME"));
        assertNull(next.getStringExtra("PASSWORD"));
        assertFalse(prefs().contains("password"));
        // The login screen finishes so it is not left under the dashboard.
        assertTrue(activity.isFinishing());
    }
}
