/*
 * Validates an email typed on the sign-up screen and asks the server to send a registration OTP to
 * it. The checks run in order: not empty, then the required domain suffix. Only after both pass is
 * the request enqueued through Retrofit. The verify button stays disabled while the call is
 * pending and is re-enabled in both callbacks. On success the screen opens RegistrationOtpActivity
 * with the email and the master list id that the server returned.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpActivity extends BaseActivity {

    private EditText etEmail;
    private Button btnVerify;
    private TextView tvBackToLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        KeyboardUtils.adjustForKeyboard(this); // responsive keyboard

        etEmail = findViewById(R.id.etEmail);
        btnVerify = findViewById(R.id.btnVerify);
        tvBackToLogin = findViewById(R.id.tvBackToLogin);

        // Each listener is attached only if its view exists in the inflated layout.
        if (tvBackToLogin != null) {
            tvBackToLogin.setOnClickListener(v -> finish());
        }

        if (btnVerify != null) {
            btnVerify.setOnClickListener(v -> performEmailVerification());
        }
    }

    private void performEmailVerification() {
        String email = etEmail.getText().toString().trim();

        if (email.isEmpty()) {
            etEmail.setError("Email is required");
            etEmail.requestFocus();
            return;
        }

        if (!email.endsWith("@campus.example")) {
            etEmail.setError("Please use your school Office 365 Email");
            etEmail.requestFocus();
            return;
        }

        // This blocks a second tap from enqueuing another OTP request while this one is pending.
        btnVerify.setEnabled(false);
        // Use SnackbarUtil for Info just to show progress
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Verifying email...");

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        EmailRequest request = new EmailRequest(email);

        apiService.sendRegistrationOtp(request).enqueue(new Callback<SendOtpResponse>() {
            @Override
            public void onResponse(Call<SendOtpResponse> call, Response<SendOtpResponse> response) {
                btnVerify.setEnabled(true);
                // All three must hold. A 2xx response whose body reports success false falls to
                // the else branch and shows the server's own message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), response.body().getMessage());

                    Intent intent = new Intent(SignUpActivity.this, RegistrationOtpActivity.class);
                    // The lambda captures the trimmed, validated email that was sent to the
                    // server.
                    intent.putExtra("email", email);
                    intent.putExtra("master_list_id", response.body().getMasterListId());
                    startActivity(intent);
                } else {
                    // In Retrofit, body() is non-null only for 2xx responses, so a non-null body
                    // here is a server-side refusal. Error statuses go to ApiErrorUtil, with the
                    // fixed text as fallback.
                    String message = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Could not verify this email. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<SendOtpResponse> call, Throwable t) {
                btnVerify.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }
}
