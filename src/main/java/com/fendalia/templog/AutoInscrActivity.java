/*
 * Self-registration screen: register checks the form, sends a new login to the server and closes
 * only when the server reports success. It builds its own Retrofit service with the same lenient
 * converter as the other screens, so an empty or malformed reply arrives as a null body rather
 * than a failure.
 */
package com.fendalia.templog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fendalia.templog.restapi.ApiResponse;
import com.fendalia.templog.restapi.ApiService;
import com.fendalia.templog.tools.LenientConverterFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AutoInscrActivity extends AppCompatActivity {
    private EditText clientNameInput, passwordInput, phone1Input, phone2Input, addressInput, pikInput, borneInput;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autoinscr);
        clientNameInput = findViewById(R.id.clientNameInput);
        passwordInput = findViewById(R.id.passwordInput);
        phone1Input = findViewById(R.id.phone1Input);
        phone2Input = findViewById(R.id.phone2Input);
        addressInput = findViewById(R.id.addressInput);
        pikInput = findViewById(R.id.pikInput);
        borneInput = findViewById(R.id.borneInput);

        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(LoginActivity.BaseUrl).addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson))).build();
        apiService = retrofit.create(ApiService.class);
    }

    public void register(View v) {
        String name = clientNameInput.getText().toString().trim();
        // The password is read untrimmed, unlike the other fields, so its spaces are sent as
        // typed.
        String pass = passwordInput.getText().toString();
        String tel1 = phone1Input.getText().toString().trim();
        String pik = pikInput.getText().toString().trim();
        String borne = borneInput.getText().toString().trim();
        // Unlike the admin form, the first phone number is required here too.
        if (name.isEmpty() || pass.isEmpty() || tel1.isEmpty()) {
            Toast.makeText(this, "Nom, mot de passe et téléphone 1 obligatoires", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both numeric fields must pass ClientActivity's range check, as in AdminActivity.
        if (!ClientActivity.isNumberInRange(pik) || !ClientActivity.isNumberInRange(borne)) {
            Toast.makeText(this, "Valeur non accepré !", Toast.LENGTH_SHORT).show();
            return;
        }
        // SMS stays off, with no subscription, until an admin sets one
        Call<ApiResponse> call = apiService.addLogin(name, pass, tel1, phone2Input.getText().toString().trim(),
                addressInput.getText().toString().trim(), pik, borne, 0, "");
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Falls back to the HTTP reason phrase when no body could be parsed.
                String message = response.body() != null ? response.body().getMessage() : response.message();
                Toast.makeText(AutoInscrActivity.this, message, Toast.LENGTH_SHORT).show();
                // Closing depends on this exact text; any other message, including an HTTP error
                // phrase, leaves the form open for correction.
                if ("Login added successfully".equals(message)) {
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(AutoInscrActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
