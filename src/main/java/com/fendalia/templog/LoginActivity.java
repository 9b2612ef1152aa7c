/*
 * Signs a user in against a REST login endpoint and sends them on to an admin or client screen.
 * onCreate first reads SharedPreferences, and if the logged-in flag is set it redirects at once
 * with the stored id, name and type, without showing the form. It then builds a Retrofit client
 * that LogMeIn uses to send the typed credentials asynchronously. On a "Login successful" reply
 * that carries a user, it stores id, name, type and the flag, then redirects. No password is ever
 * written to preferences, and any older stored one is removed.
 */
package com.fendalia.templog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.entities.Login;
import com.fendalia.templog.restapi.ApiResponse;
import com.fendalia.templog.restapi.ApiService;
import com.fendalia.templog.tools.LenientConverterFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {

    // Constants for SharedPreferences
    private static final String PREFS_NAME = "LoginPrefs";
    /**
     * Only ever passed to remove(), so a password left by older data is cleared; it is never
     * written.
     */
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_LOGGED_IN = "logged_in";
    private static final String PREF_USER_ID = "id";
    /**
     * Holds the server's user type; the exact value "ADMIN" routes to AdminActivity and anything
     * else to ClientActivity.
     */
    private static final String PREF_USERTYPE = "USERTYPE";

    private EditText usernameInput;
    private EditText passwordInput;
    private SharedPreferences sharedPreferences;
    /**
     * Read once when the class loads, from the system property templog.api.url, with the default
     * as fallback; Retrofit rejects a base URL that does not end in '/'.
     */
    public static final String BaseUrl = System.getProperty("templog.api.url", "https://www.sensor-portal.example/api/");
    /**
     * Set only at the end of onCreate; LogMeIn depends on it being non-null.
     */
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);



        // Views can only be found after setContentView, otherwise findViewById returns null.
        usernameInput = findViewById(R.id.user);
        passwordInput = findViewById(R.id.password_input);
        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Check if user is already logged in
        if (sharedPreferences.getBoolean(PREF_LOGGED_IN, false)) {
            // Auto-login with saved credentials
            String storedUserId = sharedPreferences.getString(PREF_USER_ID, null);
            // Either value is null if its key was never saved, and is passed on unchanged as an
            // Intent extra.
            String storedUsername = sharedPreferences.getString(PREF_USERNAME, null);
            // The password is not kept: drop one that an earlier version saved
            sharedPreferences.edit().remove(PREF_PASSWORD).apply();
            // redirectToNextActivity calls equals on this type, so it must be non-null whenever
            // the logged-in flag is set.
            String userType = sharedPreferences.getString(PREF_USERTYPE, null);
            // finish() inside the redirect does not stop onCreate, so the Retrofit setup below
            // still runs.
            redirectToNextActivity(storedUserId,storedUsername,null, userType);
        }

        // Initialize Retrofit
        Gson gson = new GsonBuilder().setLenient().create();

        // Pairs a lenient Gson with the LenientConverterFactory wrapper around the standard Gson
        // converter.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BaseUrl)
                .addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson)))
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    /**
     * The single View parameter matches the signature Android requires for a handler named in a
     * layout's onClick attribute.
     */
    public void LogMeIn(View view) {
        // Retrieve username and password from EditText fields
        String selectedUser = usernameInput.getText().toString();
        // Empty fields are sent as they are; there is no local validation before the request.
        String password = passwordInput.getText().toString();

        // Make the login request
        Call<ApiResponse> call = apiService.login(selectedUser, password);
        // enqueue returns at once, and Retrofit on Android delivers the callbacks on the main
        // thread, so they can show Toasts and start activities directly.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse apiResponse = response.body();

                    // A body with no message counts as bad credentials, and this check also keeps
                    // the equals call below from hitting null.
                    if (apiResponse.getMessage() == null) {
                        Toast.makeText(LoginActivity.this, "Invalid username or password", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The match is exact and case-sensitive, so a reply of "login successful", or
                    // one with no user, falls to the invalid-credentials branch.
                    if (apiResponse.getMessage().equals("Login successful") && apiResponse.getUser() != null) {
                        Toast.makeText(LoginActivity.this, "Login Successful!", Toast.LENGTH_SHORT).show();

                        Login loggedInUser = apiResponse.getUser();
                        if (loggedInUser != null) {
                            Log.e("User Info", "Name user: " + loggedInUser.getName());
                            Log.e("User Info", "Tel1 usre: " + loggedInUser.getTel1());
                            Log.e("User Info", "Tel2: " + loggedInUser.getTel2());
                            Log.e("Nadir", "PIK: " + loggedInUser.getPik());
                            Log.e("Nadir", "Borne: " + loggedInUser.getBorne());
                        }
                        // Save the login in SharedPreferences, without the password
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Concatenating with "" turns the id into the stored string, e.g. 42
                        // becomes "42".
                        editor.putString(PREF_USER_ID, ""+loggedInUser.getId());
                        // The stored name is the server's name, while the redirect below passes
                        // the typed username, so a later auto-login can hand on a different value.
                        editor.putString(PREF_USERNAME, loggedInUser.getName());
                        editor.remove(PREF_PASSWORD);
                        editor.putString(PREF_USERTYPE, loggedInUser.getType());
                        editor.putBoolean(PREF_LOGGED_IN, true);
                        // apply() writes to disk in the background, but the in-memory values are
                        // visible at once.
                        editor.apply();

                        // Redirect to the next activity
                        redirectToNextActivity(""+loggedInUser.getId(),selectedUser,null,loggedInUser.getType());
                    }else {
                        Toast.makeText(LoginActivity.this, "Invalid username or password", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached for a non-2xx status or an empty body; message() is the HTTP reason
                    // phrase.
                    Toast.makeText(LoginActivity.this, "Login failed: " + response.message(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Reached when no HTTP response is obtained, such as a network error, or when the
                // response cannot be processed.
                Toast.makeText(LoginActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("Nadir", "Error: " + t.getMessage());
            }
        });
    }

    /**
     * Both branches add the same three extras and differ only in the target activity; pass is null
     * at both call sites in this class.
     */
    private void redirectToNextActivity(String user_id,String username,String pass, String userType) {
        if (userType.equals("ADMIN")) {
            Intent intent = new Intent(this, AdminActivity.class);
            intent.putExtra("USER_ID", user_id);
            intent.putExtra("USERNAME", username);
            intent.putExtra("PASSWORD", pass);
            startActivity(intent);

        } else {
            Intent intent = new Intent(this, ClientActivity.class);
            intent.putExtra("USER_ID", user_id);
            intent.putExtra("USERNAME", username);
            intent.putExtra("PASSWORD", pass);

            startActivity(intent);
        }
        // Removes the login screen from the back stack, so Back does not return to the form.
        finish(); // Close LoginActivity
    }

    /**
     * Clears every key in LoginPrefs, including the logged-in flag, so the restarted LoginActivity
     * shows the form instead of redirecting.
     */
    public void logOut() {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();  // Clear all stored preferences
        editor.apply();

        // Redirect to Login Screen
        Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();  // Close current activity
    }

    /**
     * Opens the next screen without finishing, so Back returns to the login form; AutoInscription
     * and ViewInfo behave the same way.
     */
    public void ChangePass(View v){
        Intent intent = new Intent(this, ChangePswActivity.class);
        startActivity(intent);
    }


    public void AutoInscription(View v){
        Intent intent = new Intent(this, AutoInscrActivity.class);
        startActivity(intent);
    }

    public void ViewInfo(View v){
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

}
