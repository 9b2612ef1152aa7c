/*
 * Password change form: changePassword checks that all four fields are filled and that the new
 * password matches its confirmation, then asks the server to change it. Local and server errors
 * are written into the error TextView rather than toasted, and only the exact success message
 * closes the screen.
 */
package com.fendalia.templog;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

public class ChangePswActivity extends AppCompatActivity {
    private EditText username, oldPassword, newPassword, confirmPassword;
    private TextView errorMessage;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_psw);
        username = findViewById(R.id.username);
        oldPassword = findViewById(R.id.old_password_input);
        newPassword = findViewById(R.id.new_password_input);
        confirmPassword = findViewById(R.id.confirm_password_input);
        errorMessage = findViewById(R.id.error_message);

        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(LoginActivity.BaseUrl).addConverterFactory(new LenientConverterFactory(GsonConverterFactory.create(gson))).build();
        apiService = retrofit.create(ApiService.class);
    }

    public void changePassword(View v) {
        String user = username.getText().toString().trim();
        // Passwords are read untrimmed, so spaces count as characters; only the username is
        // trimmed.
        String oldPass = oldPassword.getText().toString();
        String newPass = newPassword.getText().toString();
        String confirm = confirmPassword.getText().toString();
        if (user.isEmpty() || oldPass.isEmpty() || newPass.isEmpty() || confirm.isEmpty()) {
            errorMessage.setText("Tous les champs sont obligatoires");
            return;
        }
        // Checked locally so a mismatched confirmation never reaches the server; the confirmation
        // itself is not sent.
        if (!newPass.equals(confirm)) {
            errorMessage.setText("Les mots de passe ne correspondent pas");
            return;
        }
        // Clears any earlier error so a stale message does not stay up while the request is
        // pending.
        errorMessage.setText("");
        apiService.changePassword(user, oldPass, newPass).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                String message = response.body() != null ? response.body().getMessage() : response.message();
                if ("Password changed successfully".equals(message)) {
                    Toast.makeText(ChangePswActivity.this, "Mot de passe changé", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Any other server text, or the HTTP reason phrase when no body was parsed,
                    // becomes the error and the screen stays open.
                    errorMessage.setText(message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Transport failures also go to the error field instead of a toast.
                errorMessage.setText("Error: " + t.getMessage());
            }
        });
    }
}
