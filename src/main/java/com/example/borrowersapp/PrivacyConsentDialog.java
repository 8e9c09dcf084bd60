/*
 * Builds a consent dialog in code that the user cannot cancel. It holds a message, an optional
 * link to the notice, and Accept and Decline buttons. Once the dialog is shown, the buttons get
 * their own click handlers, so neither one closes it by default. Accept disables both buttons and
 * posts the consent. On success the dialog closes and onAccepted runs; otherwise the buttons are
 * enabled again and an error shows over the dialog. Decline closes the dialog, sends a logout
 * whose reply is ignored, and clears the saved UserPrefs.
 */
package com.example.borrowersapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks a signed-in borrower who has not yet agreed to the Privacy Notice to accept it. Accept
 * records the consent on the server and then continues; Decline signs out.
 */
final class PrivacyConsentDialog {

    private PrivacyConsentDialog() {}

    static void show(Activity activity, String noticeUrl, Runnable onAccepted) {
        // Sizes are given in dp and scaled by screen density. At density 2.0, the 24 dp side
        // padding becomes 48 px.
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(24 * dp);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, Math.round(8 * dp), pad, 0);

        TextView message = new TextView(activity);
        message.setText("Before you continue, please read the library's Privacy Notice. It explains "
                + "what personal data the library keeps about you and how it is used. Tap Accept "
                + "to agree to it.");
        message.setTextColor(Color.parseColor("#334155"));
        message.setTextSize(14);
        body.addView(message);

        // The link row is added only for a non-blank URL, and it opens the trimmed URL.
        if (noticeUrl != null && !noticeUrl.trim().isEmpty()) {
            TextView link = new TextView(activity);
            link.setText("Read the Privacy Notice");
            link.setTextColor(Color.parseColor("#0D6EFD"));
            link.setTextSize(14);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            link.setPadding(0, Math.round(12 * dp), 0, Math.round(4 * dp));
            link.setOnClickListener(v -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(noticeUrl.trim())));
                } catch (Exception e) {
                    SnackbarUtil.showError(v, "No app can open the Privacy Notice.");
                }
            });
            body.addView(link);
        }

        // Not cancelable, so the back key and taps outside cannot skip the choice. The null button
        // listeners are replaced in the show listener below.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("Privacy Notice")
                .setView(body)
                .setCancelable(false)
                .setPositiveButton("Accept", null)
                .setNegativeButton("Decline", null)
                .create();

        // The buttons are wired after show so Accept can keep the dialog open while it waits and
        // on an error.
        dialog.setOnShowListener(d -> {
            Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button decline = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            accept.setOnClickListener(v -> accept(activity, dialog, accept, decline, onAccepted));
            decline.setOnClickListener(v -> {
                dialog.dismiss();
                decline(activity);
            });
        });
        dialog.show();
    }

    private static void accept(Activity activity, AlertDialog dialog, Button accept, Button decline,
                               Runnable onAccepted) {
        // Both buttons stay disabled until a reply or failure arrives. This stops a second consent
        // request and keeps Decline from running while the request is in flight.
        accept.setEnabled(false);
        decline.setEnabled(false);
        RetrofitClient.getClient(activity).create(ApiService.class).acceptPrivacy()
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // Skips all view updates once the activity is closing.
                        if (activity.isFinishing()) return;
                        accept.setEnabled(true);
                        decline.setEnabled(true);
                        ApiResponse result = response.body();
                        // Success needs an HTTP success code and either no body or a body whose
                        // success flag is true. Retrofit gives a null body for error codes, so
                        // those fall through to the error path.
                        if (response.isSuccessful() && (result == null || result.isSuccess())) {
                            dialog.dismiss();
                            if (onAccepted != null) onAccepted.run();
                            return;
                        }
                        // The server's message in the body comes first; otherwise ApiErrorUtil
                        // reads the response, with the given text as a fallback.
                        String error = result != null && result.getMessage() != null
                                ? result.getMessage()
                                : ApiErrorUtil.extractMessage(response, "Could not save your consent. Please try again.");
                        SnackbarUtil.showError(errorAnchor(activity, dialog), error);
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        if (activity.isFinishing()) return;
                        accept.setEnabled(true);
                        decline.setEnabled(true);
                        SnackbarUtil.showError(errorAnchor(activity, dialog),
                                "Check your internet connection");
                    }
                });
    }

    /** Declining leaves the borrower signed out, on the sign-in screen. */
    private static void decline(Activity activity) {
        // Sent before the session is cleared so it still carries the token.
        RetrofitClient.getClient(activity).create(ApiService.class).logout()
                .enqueue(new Callback<ApiResponse>() {
                    @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {}
                    @Override public void onFailure(Call<ApiResponse> call, Throwable t) {}
                });
        // Clears every saved UserPrefs value, the session included, right after the logout call is
        // queued.
        activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().clear().apply();
        SnackbarUtil.showInfo(activity.findViewById(android.R.id.content),
                "You need to accept the Privacy Notice to use the app.");
    }

    /** Over the dialog while it is open, else the screen. */
    private static View errorAnchor(Activity activity, AlertDialog dialog) {
        // findViewById on the dialog can return null, so the activity's content view is used as
        // the fallback.
        View inDialog = dialog.isShowing() ? dialog.findViewById(android.R.id.content) : null;
        return inDialog != null ? inDialog : activity.findViewById(android.R.id.content);
    }
}
