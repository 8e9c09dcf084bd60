package com.example.borrowersapp;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/**
 * Reusable confirmation dialog in the app's colors. Button colors are applied
 * once the dialog is shown, when its buttons exist.
 */
public final class ConfirmDialog {

    private ConfirmDialog() {}

    /** Confirm button draws in the app blue. */
    public static void show(Context context, String title, String message,
                            String confirmLabel, Runnable onConfirm) {
        show(context, title, message, confirmLabel, false, onConfirm);
    }

    /**
     * @param danger when true, the confirm button draws red ({@code #DC2626}) —
     *               for destructive actions; otherwise blue.
     *               Cancel is always the muted grey.
     */
    public static void show(Context context, String title, String message,
                            String confirmLabel, boolean danger, Runnable onConfirm) {
        // onConfirm runs only on the positive button. Both buttons dismiss the dialog, and Cancel
        // does nothing else.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmLabel, (d, w) -> onConfirm.run())
                .setNegativeButton("Cancel", null)
                .create();

        // Colors are applied on show because getButton has no button to return before the dialog
        // is shown. The null checks cover layouts without that button.
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) ok.setTextColor(Color.parseColor(danger ? "#DC2626" : "#0D6EFD"));
            Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setTextColor(Color.parseColor("#64748B"));
        });
        dialog.show();
    }
}
