package com.example.borrowersapp;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbars in the app's colours: red for errors, green for success, blue for info.
 */
public final class SnackbarUtil {

    private static final int ERROR = Color.parseColor("#DC3545");
    private static final int SUCCESS = Color.parseColor("#198754");
    private static final int INFO = Color.parseColor("#0D6EFD");
    private static final int ACTION = Color.parseColor("#F5B800");

    private SnackbarUtil() {}

    public static void showError(View view, String message) {
        show(view, message, ERROR, Snackbar.LENGTH_LONG);
    }

    public static void showSuccess(View view, String message) {
        show(view, message, SUCCESS, Snackbar.LENGTH_SHORT);
    }

    public static void showInfo(View view, String message) {
        show(view, message, INFO, Snackbar.LENGTH_SHORT);
    }

    /** Info snackbar with one action button. */
    public static void showInfoWithAction(View view, String message, String actionText,
                                          View.OnClickListener action) {
        Snackbar snackbar = make(view, message, INFO, Snackbar.LENGTH_LONG);
        if (snackbar == null) return;
        snackbar.setAction(actionText, action);
        snackbar.setActionTextColor(ACTION);
        snackbar.show();
    }

    private static void show(View view, String message, int color, int duration) {
        Snackbar snackbar = make(view, message, color, duration);
        if (snackbar != null) snackbar.show();
    }

    private static Snackbar make(View view, String message, int color, int duration) {
        if (view == null) return null;
        // A null message shows as an empty bar rather than crashing.
        Snackbar snackbar = Snackbar.make(view, message != null ? message : "", duration);
        snackbar.setBackgroundTint(color);
        snackbar.setTextColor(Color.WHITE);
        // Server messages can be long; let them wrap instead of being cut at two lines.
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) text.setMaxLines(5);
        return snackbar;
    }
}
