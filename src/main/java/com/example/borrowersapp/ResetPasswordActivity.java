/*
 * Collects an email for a password reset, checks it is present and well formed, and asks the
 * server to send a code. On a confirmed success it opens VerifyCodeActivity with the email;
 * otherwise it shows the server's or a fallback error.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordActivity extends BaseActivity {

    private EditText etResetEmail;
    private Button btnSendCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        KeyboardUtils.adjustForKeyboard(this);
        TextView tvBackToLogin = findViewById(R.id.tvBackToLogin);
        etResetEmail = findViewById(R.id.etResetEmail);
        btnSendCode = findViewById(R.id.btnSendCode);

        // Return to login screen
        tvBackToLogin.setOnClickListener(v -> finish());

        // Empty input is reported before format, so only one error shows at a time.
        btnSendCode.setOnClickListener(v -> {
            String email = etResetEmail.getText().toString().trim();

            if (email.isEmpty()) {
                etResetEmail.setError("Email is required");
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etResetEmail.setError("Please enter a valid email address");
            } else {
                sendResetCode(email);
            }
        });
    }

    private void sendResetCode(String email) {
        // Blocks repeat taps while the request runs; both callbacks turn the button back on.
        btnSendCode.setEnabled(false);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Sending code...");

        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        EmailRequest request = new EmailRequest(email);

        apiService.sendResetCode(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnSendCode.setEnabled(true);
                // Needs both an HTTP success with a body and the body's own success flag; a 2xx
                // with a false flag shows the server message.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Verification code sent!");

                        // Move to Code Verification Screen
                        Intent intent = new Intent(ResetPasswordActivity.this, VerifyCodeActivity.class);
                        // The verify screen gets the email under the "email" key; this activity
                        // stays open, so back returns here.
                        intent.putExtra("email", email);
                        startActivity(intent);
                    } else {
                        SnackbarUtil.showError(findViewById(android.R.id.content), response.body().getMessage());
                    }
                } else {
                    // Covers non-2xx responses and 2xx responses with no body.
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Failed to send code. Check if email exists."));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnSendCode.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }
}
