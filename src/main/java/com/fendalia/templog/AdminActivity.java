/*
 * Admin screen that lists every login stored on the server in a table and edits them through a
 * form. onCreate binds the views, builds the Retrofit service and calls loadLogins, which rebuilds
 * the table; tapping a row copies that login into the form. addLogin, updateLogin and delLogin
 * read the form, check it, send one request and pass reloadAfter as the callback, so any HTTP
 * answer ends with a toast and a fresh table. logOut clears the saved login preferences before
 * returning to LoginActivity.
 */
package com.fendalia.templog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.entities.Login;
import com.fendalia.templog.restapi.ApiResponse;
import com.fendalia.templog.restapi.ApiService;
import com.fendalia.templog.tools.LenientConverterFactory;
import com.fendalia.templog.tools.TemplogNotificationService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdminActivity extends AppCompatActivity {
    /**
     * Same preference file that ChartActivity reads the saved username from; logOut wipes it.
     */
    private static final String PREFS_NAME = "LoginPrefs";
    private TableLayout detailsTable;
    /**
     * clientIdInput is filled only by tapping a row, and whether it is empty is what hasClientId
     * tests before an update or delete.
     */
    private EditText clientIdInput, clientNameInput, passwordInput, phone1Input, phone2Input, addressInput, pikInput, borneInput, subscriptionDateInput;
    private Spinner smsService;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        detailsTable = findViewById(R.id.details_table);
        clientIdInput = findViewById(R.id.clientIdInput);
        clientNameInput = findViewById(R.id.clientNameInput);
        passwordInput = findViewById(R.id.passwordInput);
        phone1Input = findViewById(R.id.phone1Input);
        phone2Input = findViewById(R.id.phone2Input);
        addressInput = findViewById(R.id.addressInput);
        pikInput = findViewById(R.id.pikInput);
        borneInput = findViewById(R.id.borneInput);
        subscriptionDateInput = findViewById(R.id.subscriptionDateInput);
        smsService = findViewById(R.id.smsService);

        // Position 0 is "off", 1 is "on": the position is sent as isSmsActive
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sms_spinner_items, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        smsService.setAdapter(adapter);

        // Lenient Gson plus LenientConverterFactory means an empty or malformed reply reaches
        // onResponse with a null body, not onFailure.
        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(LoginActivity.BaseUrl).addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson))).build();
        apiService = retrofit.create(ApiService.class);
        // The first load is asynchronous; the table stays empty until the response arrives.
        loadLogins();
    }

    private void loadLogins() {
        apiService.getAllLogins().enqueue(new Callback<List<Login>>() {
            @Override
            public void onResponse(Call<List<Login>> call, Response<List<Login>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Cleared first so a reload after add, update or delete replaces the rows
                    // instead of appending them; the header is re-added each time, so three logins
                    // make four rows.
                    detailsTable.removeAllViews();
                    addRow(null, "Id", "Nom", "Type", "Tel 1", "SMS", "Abonnement");
                    for (Login login : response.body()) {
                        // The id is concatenated into a String because addRow takes only text;
                        // active_sms 1 shows as on and any other value as off.
                        addRow(login, "" + login.getId(), login.getName(), login.getType(), login.getTel1(),
                                login.getActive_sms() == 1 ? "on" : "off", login.getSubscription_date());
                    }
                } else {
                    // A non-2xx status, or a null body from the lenient converter, leaves the
                    // previous table as it was.
                    Toast.makeText(AdminActivity.this, "Failed to retrieve data", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<List<Login>> call, Throwable t) {
                Toast.makeText(AdminActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    // A row without a login is the header; tapping a login's row fills the form with it
    private void addRow(Login login, String... cells) {
        TableRow row = new TableRow(this);
        for (String cell : cells) {
            TextView textView = new TextView(this);
            textView.setText(cell);
            textView.setPadding(8, 8, 8, 8);
            row.addView(textView);
        }
        if (login == null) {
            row.setBackgroundColor(getColor(R.color.table_header_background));
        } else {
            // The lambda captures this row's own login, so each row fills the form with its own
            // record.
            row.setOnClickListener(v -> fillForm(login));
        }
        detailsTable.addView(row);
    }

    private void fillForm(Login login) {
        // Overwrites every form field, including the id that update and delete send, so after a
        // tap those buttons act on this login.
        clientIdInput.setText("" + login.getId());
        clientNameInput.setText(login.getName());
        passwordInput.setText(login.getPassword());
        phone1Input.setText(login.getTel1());
        phone2Input.setText(login.getTel2());
        addressInput.setText(login.getAdr());
        pikInput.setText(login.getPik());
        borneInput.setText(login.getBorne());
        // The spinner position comes straight from active_sms, relying on position 0 meaning off
        // and 1 meaning on.
        smsService.setSelection(login.getActive_sms());
        subscriptionDateInput.setText(login.getSubscription_date());
    }

    private static String text(EditText field) {
        // Trimmed, so a field holding only spaces counts as empty in the checks below, and
        // surrounding spaces are never sent.
        return field.getText().toString().trim();
    }

    private boolean isFormValid() {
        // The range check runs only when name and password are both present, so at most one toast
        // appears per attempt.
        if (text(clientNameInput).isEmpty() || text(passwordInput).isEmpty()) {
            Toast.makeText(this, "Nom et mot de passe obligatoires", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Delegated to ClientActivity; the tests expect -25 and -10 to pass and -31 to fail.
        if (!ClientActivity.isNumberInRange(text(pikInput)) || !ClientActivity.isNumberInRange(text(borneInput))) {
            Toast.makeText(this, "Valeur non accepré !", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean hasClientId() {
        if (text(clientIdInput).isEmpty()) {
            Toast.makeText(this, "Choisissez un client", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // The server's message is toasted and the table reloads
    private Callback<ApiResponse> reloadAfter() {
        return new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // The server's message is preferred; when no body was parsed, the HTTP reason
                // phrase is shown instead.
                String message = response.body() != null ? response.body().getMessage() : response.message();
                Toast.makeText(AdminActivity.this, message, Toast.LENGTH_SHORT).show();
                // Reloads even when the server refused the change, so the table reflects the
                // server after any answer.
                loadLogins();
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(AdminActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }

    public void addLogin(View v) {
        if (!isFormValid()) {
            return;
        }
        // The selected spinner position, 0 or 1, is sent as the SMS flag; no id is sent for a new
        // login.
        apiService.addLogin(text(clientNameInput), text(passwordInput), text(phone1Input), text(phone2Input), text(addressInput),
                text(pikInput), text(borneInput), smsService.getSelectedItemPosition(), text(subscriptionDateInput)).enqueue(reloadAfter());
    }

    public void updateLogin(View v) {
        // The id check comes first, so with no row chosen the user sees only the client prompt,
        // not a validation message.
        if (!hasClientId() || !isFormValid()) {
            return;
        }
        apiService.updateLogin(text(clientIdInput), text(clientNameInput), text(passwordInput), text(phone1Input), text(phone2Input), text(addressInput),
                text(pikInput), text(borneInput), smsService.getSelectedItemPosition(), text(subscriptionDateInput)).enqueue(reloadAfter());
    }

    public void delLogin(View v) {
        // Deletion needs only the id; the other fields are not validated.
        if (hasClientId()) {
            apiService.delLogin(text(clientIdInput)).enqueue(reloadAfter());
        }
    }

    public void startSmsService(View v) {
        // The toast appears right after the start request, without waiting for the service to run.
        startService(new Intent(this, TemplogNotificationService.class));
        Toast.makeText(this, "Service SMS démarré", Toast.LENGTH_SHORT).show();
    }

    public void logOut(View v) {
        // Clearing the whole file drops the saved username along with anything else stored there.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();

        startActivity(new Intent(AdminActivity.this, LoginActivity.class));
        // finish removes this screen, so Back from the login screen does not return to the admin
        // view.
        finish();
    }
}
