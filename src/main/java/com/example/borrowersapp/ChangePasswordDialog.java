/*
 * Shows a modal dialog for changing the signed-in user's password and sends the change to the
 * server. Input is checked locally in a fixed order: current password present, new password strong
 * enough, new password different from the current one, and confirmation matching. Checking stops
 * at the first failure with an inline error on that field. Only after a second confirmation dialog
 * is the request enqueued through Retrofit, with Save disabled until either outcome. Success
 * closes the dialog with a snackbar; a server error is shown on the field its message most likely
 * concerns.
 */
package com.example.borrowersapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Modal dialog to change the signed-in user's password.
 */
public final class ChangePasswordDialog {

    /**
     * Has no instances; show is the only entry point.
     */
    private ChangePasswordDialog() {}

    public static void show(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();

        EditText etCurrent = view.findViewById(R.id.etCurrentPassword);
        EditText etNew = view.findViewById(R.id.etNewPassword);
        EditText etConfirm = view.findViewById(R.id.etConfirmPassword);
        MaterialButton btnSave = view.findViewById(R.id.btnSavePassword);

        // Live strength indicator on the NEW password field.
        PasswordStrengthUtil.attach(etNew, view.findViewById(R.id.passwordStrength));

        view.findViewById(R.id.btnCancelChangePassword).setOnClickListener(v -> dialog.dismiss());

        Activity host = activity;

        btnSave.setOnClickListener(v -> {
            // A null text is treated as empty, so the checks below never see null.
            String current = etCurrent.getText() != null
                    ? etCurrent.getText().toString() : "";
            String newPassword = etNew.getText() != null
                    ? etNew.getText().toString() : "";
            String confirm = etConfirm.getText() != null
                    ? etConfirm.getText().toString() : "";

            if (current.isEmpty()) {
                etCurrent.setError("Enter your current password.");
                etCurrent.requestFocus();
                return;
            }
            // Reject weak passwords inline.
            String weak = PasswordStrengthUtil.weakMessage(newPassword);
            // weakMessage returns null for an acceptable password, otherwise the message to show.
            if (weak != null) {
                etNew.setError(weak);
                etNew.requestFocus();
                return;
            }
            // This check runs after the strength check, so a weak password equal to the current
            // one reports weakness first.
            if (newPassword.equals(current)) {
                etNew.setError("The new password must be different from your current password.");
                etNew.requestFocus();
                return;
            }
            if (!newPassword.equals(confirm)) {
                etConfirm.setError("The new passwords do not match.");
                etConfirm.requestFocus();
                return;
            }

            String currentPw = current;
            String newPw = newPassword;

            ConfirmDialog.show(host,
                    "Change your password?",
                    "You will use the new password the next time you sign in.",
                    "Change Password",
                    () -> {
                        // Disabling Save blocks a second submit while the request is pending.
                        btnSave.setEnabled(false);
                        btnSave.setText("Saving...");

                        // The confirmation is sent too, alongside the current and new passwords.
                        Call<ApiResponse> call = RetrofitClient.getClient(host)
                                .create(ApiService.class)
                                .changePassword(new ChangePasswordRequest(currentPw, newPw, confirm));
                        call.enqueue(new Callback<ApiResponse>() {
                            @Override
                            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                // The button is restored before the finishing check, so it is
                                // reset on every response.
                                btnSave.setEnabled(true);
                                btnSave.setText("Save Password");
                                // Once the host activity is finishing, the dialog and snackbar are
                                // left alone.
                                if (host.isFinishing()) return;

                                if (response.isSuccessful()) {
                                    dialog.dismiss();
                                    SnackbarUtil.showSuccess(host.findViewById(android.R.id.content),
                                            "Your password has been changed.");
                                    return;
                                }

                                // Show the server's error on the most relevant field.
                                String message = ApiErrorUtil.extractMessage(response, "Could not change your password.");
                                // Lowercasing makes the match case-insensitive: a message
                                // containing "Current Password" marks the current field, and any
                                // other message marks the new-password field.
                                if (message.toLowerCase().contains("current password")) {
                                    etCurrent.setError(message);
                                    etCurrent.requestFocus();
                                } else {
                                    etNew.setError(message);
                                    etNew.requestFocus();
                                }
                            }

                            @Override
                            public void onFailure(Call<ApiResponse> call, Throwable t) {
                                btnSave.setEnabled(true);
                                btnSave.setText("Save Password");
                                // A network failure is shown on the current-password field and the
                                // dialog stays open for a retry.
                                etCurrent.setError("Connection error. Please try again.");
                            }
                        });
                    });
        });

        dialog.show();
        // Keep the rounded card and let the IME push the panel up.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Clearing these flags lets the window take focus and raise the soft keyboard for the
            // text fields; adjust-resize then shrinks the window above it.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
