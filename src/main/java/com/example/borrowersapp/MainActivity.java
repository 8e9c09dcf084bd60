/*
 * Sign-in screen: collects a username and password, sends them to the login API, and on success
 * stores the session token and borrower profile in the UserPrefs SharedPreferences before opening
 * the dashboard. When the launching intent marks the user as signed out elsewhere, a one-time
 * notice explains why. A TextWatcher caps the username at 50 characters and warns with a dialog,
 * using isDialogShowing to stop warnings piling up. If the login response asks for privacy
 * consent, the dashboard opening is handed to the consent dialog instead of running directly.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    private Button btnSignIn;
    private EditText etUsername, etPassword;
    /**
     * Cleared only by the dialog's OK button, since the dialog cannot be cancelled any other way.
     */
    private boolean isDialogShowing = false; // Prevents multiple popups from stacking

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // Pads the root view by the system-bar insets, because EdgeToEdge lets content draw under
        // the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        KeyboardUtils.adjustForKeyboard(this);

        btnSignIn    = findViewById(R.id.btnSignIn);
        etUsername   = findViewById(R.id.etUsername);
        etPassword   = findViewById(R.id.etPassword);
        TextView tvSignUp        = findViewById(R.id.tvSignUpLink);
        TextView tvForgotPassword = findViewById(R.id.tvForgotPassword);

        // Show notice only on fresh launch, not on recreation
        if (savedInstanceState == null
                && getIntent().getBooleanExtra("signed_out_elsewhere", false)) {
            // A non-null reason switches the title to "Account Deactivated" and shows the reason
            // as given; otherwise a generic message explains the sign-in on another device.
            String reason = getIntent().getStringExtra("signed_out_reason");
            new AlertDialog.Builder(this)
                    .setTitle(reason != null ? "Account Deactivated" : "Signed Out")
                    .setMessage(reason != null
                            ? reason
                            : "You were signed out because your account was signed in on another device or browser.")
                    .setPositiveButton("OK", null)
                    .show();
        }

        // --- Username: hard-stop at 50 chars with popup ---
        etUsername.addTextChangedListener(new TextWatcher() {
            // Set while this watcher trims the text itself, so the nested afterTextChanged call
            // caused by delete() returns at once instead of trimming or warning twice.
            private boolean isInternalChange = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (isInternalChange) return;
                // Exactly 50 characters warns without trimming; more, such as a 60-character
                // paste, is cut back to 50 and then warns.
                if (s.length() >= 50) {
                    if (s.length() > 50) {
                        isInternalChange = true;
                        s.delete(50, s.length());
                        isInternalChange = false;
                    }
                    if (!isDialogShowing) {
                        isDialogShowing = true;
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Character Limit Reached")
                                .setMessage("Username cannot exceed 50 characters.")
                                .setPositiveButton("OK", (dialog, which) -> isDialogShowing = false)
                                .setCancelable(false)
                                .show();
                    }
                }
            }
        });

        btnSignIn.setOnClickListener(v -> {
            String user = etUsername.getText().toString().trim();
            // Both fields are trimmed, so whitespace-only input counts as empty and is rejected
            // here.
            String pass = etPassword.getText().toString().trim();
            if (!user.isEmpty() && !pass.isEmpty()) {
                performLogin(user, pass);
            } else {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Please fill in all fields");
            }
        });

        if (tvSignUp != null) {
            tvSignUp.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, SignUpActivity.class)));
        }

        if (tvForgotPassword != null) {
            tvForgotPassword.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, ResetPasswordActivity.class)));
        }
    }

    private void performLogin(String username, String password) {
        // Hides the soft keyboard so the snackbars shown next are not covered.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // Disabled while the request is in flight to prevent duplicate logins; both callbacks
        // re-enable it.
        btnSignIn.setEnabled(false);
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Connecting...");

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        LoginRequest loginRequest = new LoginRequest(username, password);
        Call<LoginResponse> call = apiService.login(loginRequest);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                btnSignIn.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    LoginResponse loginResponse = response.body();
                    // An HTTP success is not enough: the body's own success flag decides, and its
                    // message is shown when false.
                    if (loginResponse.isSuccess()) {
                        String token = loginResponse.getToken();
                        LoginResponse.Borrower borrower = loginResponse.getBorrower();
                        // A missing borrower object still lets login proceed, with fallbacks such
                        // as "User", "N/A" and id 0.
                        String firstName = (borrower != null) ? borrower.getFirstName() : "User";
                        String fullName = firstName + " " + (borrower != null ? borrower.getLastName() : "");
                        String email = (borrower != null) ? borrower.getEmail() : "";
                        String uniqueId = (borrower != null) ? borrower.getUniqueID() : "N/A";
                        int borrowerId = (borrower != null) ? borrower.getBorrowerID() : 0;
                        int roleId = (borrower != null) ? borrower.getBorrowerRoleID() : 0;
                        String program = (borrower != null) ? borrower.getProgram() : "";
                        String profilePictureUrl = (borrower != null) ? borrower.getProfilePictureUrl() : null;

                        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("API_TOKEN", token);
                        editor.putString("USER_NAME", fullName);
                        editor.putString("USER_EMAIL", email);
                        editor.putString("UNIQUE_ID", uniqueId);
                        editor.putInt("BORROWER_ID", borrowerId);
                        editor.putInt("ROLE_ID", roleId);
                        editor.putString("PROGRAM", program);
                        editor.putString("PROFILE_PICTURE_URL", profilePictureUrl);
                        // apply() writes to disk asynchronously, but the in-memory preferences
                        // already hold the values, so screens opened next can read them.
                        editor.apply();

                        SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Welcome, " + firstName + "!");

                        // Finishing after starting the dashboard removes the login screen from the
                        // back stack.
                        Runnable openDashboard = () -> {
                            startActivity(new Intent(MainActivity.this, DashboardActivity.class));
                            finish();
                        };

                        // When consent is needed, openDashboard is passed to PrivacyConsentDialog
                        // instead of being run here.
                        if (loginResponse.needsPrivacyConsent()) {
                            PrivacyConsentDialog.show(MainActivity.this,
                                    loginResponse.getPrivacyNoticeUrl(),
                                    openDashboard);
                        } else {
                            openDashboard.run();
                        }
                    } else {
                        SnackbarUtil.showError(findViewById(android.R.id.content), loginResponse.getMessage());
                    }
                } else {
                    // For a non-2xx status or empty body, ApiErrorUtil supplies the message, with
                    // the given text as its fallback.
                    SnackbarUtil.showError(findViewById(android.R.id.content), ApiErrorUtil.extractMessage(response, "Invalid credentials or server error"));
                }
            }
            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                btnSignIn.setEnabled(true);
                // Any transport failure is reported as a connectivity problem.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Check your internet connection");
            }
        });
    }
}
