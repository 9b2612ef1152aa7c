/*
 * Checks the screens reached from the login screen: changing a password, self-registration and the
 * info screen, each built from the intent the login screen's handler starts. fillPasswords and
 * fillRegistration type into a form and submit it in one call. The last test submits forms that
 * must be refused, then checks that the server's data is unchanged.
 */
package com.fendalia.templog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

/** The screens the login screen opens: change password, self-registration, info. */
public class LoginScreensTest extends ApiTestBase {

    /** Calls the login screen's handler and opens the screen it starts. */
    private static <T extends Activity> T openFromLogin(Consumer<LoginActivity> handler, Class<T> screen) {
        // Building the target from the recorded intent passes along any extras the login screen
        // set.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        handler.accept(login);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Each call fills the four fields and presses the button, so it is one submission.
     */
    private static void fillPasswords(ChangePswActivity activity, String user, String oldPass, String newPass, String confirm) {
        fill(activity, R.id.username, user);
        fill(activity, R.id.old_password_input, oldPass);
        fill(activity, R.id.new_password_input, newPass);
        fill(activity, R.id.confirm_password_input, confirm);
        activity.findViewById(R.id.change_password_button).performClick();
    }

    /**
     * Password, address and upper threshold are fixed; only the name, first phone and lower
     * threshold vary between tests.
     */
    private static void fillRegistration(AutoInscrActivity activity, String name, String tel1, String pik) {
        fill(activity, R.id.clientNameInput, name);
        fill(activity, R.id.passwordInput, "sorbet");
        fill(activity, R.id.phone1Input, tel1);
        fill(activity, R.id.addressInput, "3 quai Nord");
        fill(activity, R.id.pikInput, pik);
        fill(activity, R.id.borneInput, "-10");
        activity.register(null);
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        ChangePswActivity activity = openFromLogin(login -> login.ChangePass(null), ChangePswActivity.class);
        // Changes pharmacie's password from vaccins to froid8; the screen finishes only after the
        // server accepts it.
        fillPasswords(activity, "pharmacie", "vaccins", "froid8", "froid8");
        waitFor(activity::isFinishing);

        // Logging in again on a fresh screen with the new password shows the change was stored on
        // the server.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, R.id.user, "pharmacie");
        fill(login, R.id.password_input, "froid8");
        login.LogMeIn(null);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ClientActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationCreatesClientWithoutSms() throws Exception {
        AutoInscrActivity activity = openFromLogin(login -> login.AutoInscription(null), AutoInscrActivity.class);
        // -25 is inside the accepted threshold range, so the form is sent.
        fillRegistration(activity, "glacier", "+33600000005", "-25");
        waitFor(activity::isFinishing);
        assertEquals("Login added successfully", ShadowToast.getTextOfLatestToast());
        JsonObject created = item("logins", "name", "glacier");
        // The server always creates CLIENT logins; 0 and the empty string are what it stores when
        // isSmsActive and subscriptionDate are sent that way or left out.
        assertEquals("CLIENT", created.get("type").getAsString());
        assertEquals(0, created.get("active_sms").getAsInt());
        assertEquals("", created.get("subscription_date").getAsString());
    }

    @Test
    public void infoShowsAppName() {
        InfoActivity activity = openFromLogin(login -> login.ViewInfo(null), InfoActivity.class);
        // The title text must be the app name and the logo must be shown.
        assertEquals("TempLog", ((TextView) activity.findViewById(R.id.appTitle)).getText().toString());
        assertTrue(activity.findViewById(R.id.company_logo).isShown());
    }

    @Test
    public void rejectedFormsSendNothing() throws Exception {
        // Built directly, without an intent from the login screen.
        ChangePswActivity change = Robolectric.buildActivity(ChangePswActivity.class).setup().get();
        TextView error = change.findViewById(R.id.error_message);
        // An empty old password is refused on the screen itself, so the message is checked at
        // once, without waiting.
        fillPasswords(change, "pharmacie", "", "froid8", "froid8");
        assertEquals("Tous les champs sont obligatoires", error.getText().toString());
        // The new password and its confirmation differ.
        fillPasswords(change, "pharmacie", "vaccins", "froid8", "froid9");
        assertEquals("Les mots de passe ne correspondent pas", error.getText().toString());
        // A wrong old password is checked by the server, so the test waits for its answer to show
        // as the error.
        fillPasswords(change, "pharmacie", "wrong", "froid8", "froid8");
        waitFor(() -> error.getText().toString().equals("Invalid username or password"));

        AutoInscrActivity register = Robolectric.buildActivity(AutoInscrActivity.class).setup().get();
        // An empty first phone number is refused with a toast.
        fillRegistration(register, "glacier", "", "-25");
        assertEquals("Nom, mot de passe et téléphone 1 obligatoires", ShadowToast.getTextOfLatestToast());
        // 12 fails the same -30 to 10 check as the dashboard, with the same toast.
        fillRegistration(register, "glacier", "+33600000005", "12");
        assertEquals("Valeur non accepré !", ShadowToast.getTextOfLatestToast());
        // The name is already taken, and the server's addLogin refuses it with Login already
        // exists.
        fillRegistration(register, "boucherie", "+33600000005", "-25");
        waitFor(() -> "Login already exists".equals(ShadowToast.getTextOfLatestToast()));
        // pharmacie still has its old password, and there are still three logins, so no refused
        // form changed the data.
        assertEquals("vaccins", item("logins", "name", "pharmacie").get("password").getAsString());
        assertEquals(3, api.data.getAsJsonArray("logins").size());
    }
}
