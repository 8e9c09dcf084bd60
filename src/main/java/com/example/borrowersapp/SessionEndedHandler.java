package com.example.borrowersapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Central place that reacts when a session is invalidated by the server.
 *
 *  - {@link #reasonFrom} pulls the human reason out of a structured
 *    {@code {deactivated, message}} body, or returns {@code null};
 *  - {@link #onTokenRejected} clears the saved session and sends the user to
 *    {@link MainActivity}, passing the reason along when there is one.
 *
 * Only acts when the saved token is still the rejected one: across several
 * in-flight rejections the first one clears the token and the rest observe a
 * mismatch, and a fresh login while a stale rejection is in flight is left untouched.
 */
final class SessionEndedHandler {

    /** Intent flag MainActivity consumes to show the sign-off dialog. */
    static final String EXTRA_SIGNED_OUT_ELSEWHERE = "signed_out_elsewhere";

    /** Default sign-out message. */
    static final String MESSAGE = "You were signed out because your account was signed in "
            + "on another device or browser.";

    private SessionEndedHandler() {}

    /**
     * Extracts a reason from a response carrying the structured deactivation body,
     * or {@code null} when there is none.
     */
    @Nullable
    static String reasonFrom(Response response) {
        try {
            // peekBody reads at most 4096 bytes without consuming the response, so the caller can
            // still read the body. A longer body is cut off, fails to parse and yields null.
            String body = response.peekBody(4096).string();
            JSONObject json = new JSONObject(body);
            // Only a body with deactivated true gives a reason; a missing or empty message returns
            // null, as does any unparseable body.
            if (json.optBoolean("deactivated", false)) {
                String reason = json.optString("message", "");
                return reason.isEmpty() ? null : reason;
            }
        } catch (Exception ignored) {
            // Not the structured body — no reason to show.
        }
        return null;
    }

    /**
     * Handles a rejection of {@code rejectedToken}: if it is still the saved token,
     * clears the saved session and bounces the user to {@link MainActivity}, adding
     * {@code reason} when one was supplied. Safe to call from any thread.
     */
    static synchronized void onTokenRejected(Context context, String rejectedToken,
                                             @Nullable String reason) {
        if (context == null || rejectedToken == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("UserPrefs",
                Context.MODE_PRIVATE);
        String current = prefs.getString("API_TOKEN", null);

        // No token, or a newer one already took over (a re-login happened, or a
        // sibling in-flight rejection beat us to it).
        if (current == null || !current.trim().equals(rejectedToken.trim())) {
            return;
        }

        // Clear the saved session so the dead token can't be reused.
        prefs.edit().clear().apply();

        // The application context is started with NEW_TASK because the caller's context may not be
        // an activity. CLEAR_TASK drops the existing screens, so Back cannot return to signed-in
        // pages.
        Context appContext = context.getApplicationContext();
        // Posted to the main looper because this may be called from a network thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(EXTRA_SIGNED_OUT_ELSEWHERE, true);
            if (reason != null) {
                intent.putExtra(EXTRA_REASON, reason);
            }
            appContext.startActivity(intent);
        });
    }

    /** Intent extra carrying the reason to show. */
    static final String EXTRA_REASON = "signed_out_reason";
}
