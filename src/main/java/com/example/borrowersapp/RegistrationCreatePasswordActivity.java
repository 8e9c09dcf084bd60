package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Last registration step: the borrower picks a password and accepts the privacy notice, then the
 * account is created for the verified master_list_id and the sign-in screen opens.
 */
public class RegistrationCreatePasswordActivity extends BaseActivity {

    private EditText etPassword, etConfirmPassword;
    private CheckBox cbPrivacyConsent;
    private Button btnCreateAccount;
    private int masterListId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_create_password);
        KeyboardUtils.adjustForKeyboard(this);

        // 0 when the extra is absent; the server then refuses the request.
        masterListId = getIntent().getIntExtra("master_list_id", 0);

        etPassword = findViewById(R.id.etCreatePassword);
        etConfirmPassword = findViewById(R.id.etCreateConfirmPassword);
        cbPrivacyConsent = findViewById(R.id.cbPrivacyConsent);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
        TextView tvBackToLogin = findViewById(R.id.tvBackToLogin);

        // Live strength hint under the password field.
        PasswordStrengthUtil.attach(etPassword, findViewById(R.id.passwordStrength));

        tvBackToLogin.setOnClickListener(v -> openSignIn());
        btnCreateAccount.setOnClickListener(v -> submit());
    }

    /** Checks run in order; the first failing one marks its field and stops. */
    private void submit() {
        String password = etPassword.getText().toString();
        String confirm = etConfirmPassword.getText().toString();

        String weak = PasswordStrengthUtil.weakMessage(password);
        if (weak != null) {
            etPassword.setError(weak);
            etPassword.requestFocus();
            return;
        }
        if (!password.equals(confirm)) {
            etConfirmPassword.setError("The passwords do not match.");
            etConfirmPassword.requestFocus();
            return;
        }
        if (!cbPrivacyConsent.isChecked()) {
            SnackbarUtil.showError(findViewById(android.R.id.content),
                    "Please agree to the Privacy Notice to create your account.");
            return;
        }
        createAccount(password, confirm);
    }

    private void createAccount(String password, String confirm) {
        // Disabled while the request runs so repeated taps create nothing more.
        btnCreateAccount.setEnabled(false);
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        CreateAccountRequest request = new CreateAccountRequest(masterListId, password, confirm, true);

        apiService.createAccount(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnCreateAccount.setEnabled(true);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // A toast, since this screen closes at once and a snackbar would go with it.
                    Toast.makeText(RegistrationCreatePasswordActivity.this,
                            "Account created! You can now sign in.", Toast.LENGTH_LONG).show();
                    openSignIn();
                } else {
                    String message = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Could not create your account. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnCreateAccount.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    /** Back to the sign-in screen, closing the registration screens above it. */
    private void openSignIn() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
