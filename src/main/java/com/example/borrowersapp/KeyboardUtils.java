package com.example.borrowersapp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Keeps the focused field of a sign-in screen visible above the soft keyboard.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {}

    /**
     * Resizes the window for the keyboard, and on edge-to-edge screens (where the system does not
     * resize) pads the content by the keyboard's height. The focused field is then scrolled into
     * view.
     */
    public static void adjustForKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            int ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            // The screen's own inset padding already covers the navigation bar.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    Math.max(0, ime - bars));
            if (ime > 0) {
                View focused = activity.getCurrentFocus();
                if (focused != null) {
                    focused.post(() -> {
                        Rect rect = new Rect();
                        focused.getDrawingRect(rect);
                        focused.requestRectangleOnScreen(rect, false);
                    });
                }
            }
            // Unconsumed, so the screen's own listeners still get the insets.
            return insets;
        });
    }
}
