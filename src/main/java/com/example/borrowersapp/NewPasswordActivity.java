package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last step of password reset: sends the email, the code from VerifyCodeActivity and the new
 * password, then returns to the sign-in screen.
 */
public class NewPasswordActivity extends BaseActivity {

    private EditText etNewPassword, etConfirmPassword;
    private Button btnSavePassword;
    private String email;
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        KeyboardUtils.adjustForKeyboard(this);

        email = getIntent().getStringExtra("email");
        code = getIntent().getStringExtra("code");

        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmNewPassword);
        btnSavePassword = findViewById(R.id.btnSaveNewPassword);
        TextView tvBackToLogin = findViewById(R.id.tvBackToLogin);

        // Live strength hint under the new password field.
        PasswordStrengthUtil.attach(etNewPassword, findViewById(R.id.passwordStrength));

        tvBackToLogin.setOnClickListener(v -> openSignIn());
        btnSavePassword.setOnClickListener(v -> submit());
    }

    /** Checks run in order; the first failing one marks its field and stops. */
    private void submit() {
        String password = etNewPassword.getText().toString();
        String confirm = etConfirmPassword.getText().toString();

        String weak = PasswordStrengthUtil.weakMessage(password);
        if (weak != null) {
            etNewPassword.setError(weak);
            etNewPassword.requestFocus();
            return;
        }
        if (!password.equals(confirm)) {
            etConfirmPassword.setError("The passwords do not match.");
            etConfirmPassword.requestFocus();
            return;
        }
        resetPassword(password, confirm);
    }

    private void resetPassword(String password, String confirm) {
        // Disabled while the request runs; both callbacks re-enable it.
        btnSavePassword.setEnabled(false);
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        ResetPasswordRequest request = new ResetPasswordRequest(email, code, password, confirm);

        apiService.resetPassword(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnSavePassword.setEnabled(true);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // A toast, since this screen closes at once and a snackbar would go with it.
                    Toast.makeText(NewPasswordActivity.this,
                            "Password reset! Sign in with your new password.", Toast.LENGTH_LONG).show();
                    openSignIn();
                } else {
                    String message = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Could not reset your password. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnSavePassword.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    /** Back to the sign-in screen, closing the reset screens above it. */
    private void openSignIn() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
