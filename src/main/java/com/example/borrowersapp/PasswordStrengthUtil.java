/*
 * Checks a new password against fixed rules and keeps a hint under the password field up to date.
 * weakMessage is the one rule check: it returns the first reason that fails, or null. show uses
 * weakMessage first, then grades a passing password as good or strong. attach finds the hint
 * TextView, adds a watcher that calls show after each edit, and calls show once right away for any
 * text already in the field.
 */
package com.example.borrowersapp;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Password rules for new passwords, and a live strength hint under the field.
 */
final class PasswordStrengthUtil {

    private PasswordStrengthUtil() {}

    /**
     * Why the password is too weak, or null when it is strong enough: at least 8 characters with
     * an upper-case letter, a lower-case letter and a number.
     */
    static String weakMessage(String password) {
        // Length is checked first, so a short password only ever gets the length message. For
        // example, "Ab1" returns it.
        if (password == null || password.length() < 8) {
            return "Password must be at least 8 characters.";
        }
        boolean upper = false, lower = false, digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // The else-if chain puts each character in at most one class. Character's Unicode
            // tests also count letters and digits outside ASCII. "abcdefg1" sets lower and digit
            // but not upper, so it returns the upper-case message.
            if (Character.isUpperCase(c)) upper = true;
            else if (Character.isLowerCase(c)) lower = true;
            else if (Character.isDigit(c)) digit = true;
        }
        if (!upper) return "Password must contain an upper-case letter.";
        if (!lower) return "Password must contain a lower-case letter.";
        if (!digit) return "Password must contain a number.";
        return null;
    }

    /**
     * Updates the hint (the TextView passed, or the first TextView inside it) as the user types;
     * hidden while the field is empty.
     */
    static void attach(EditText field, View strengthView) {
        TextView hint = findText(strengthView);
        if (field == null || hint == null) return;
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                show(hint, strengthView, s.toString());
            }
        };
        field.addTextChangedListener(watcher);
        // Runs once now, so the hint matches any text already there and stays hidden when the
        // field is empty.
        show(hint, strengthView, field.getText() != null ? field.getText().toString() : "");
    }

    private static void show(TextView hint, View strengthView, String password) {
        if (password.isEmpty()) {
            hint.setText("");
            strengthView.setVisibility(View.GONE);
            return;
        }
        strengthView.setVisibility(View.VISIBLE);
        String weak = weakMessage(password);
        if (weak != null) {
            hint.setText("Weak: " + weak);
            hint.setTextColor(Color.parseColor("#DC3545"));
            return;
        }
        boolean symbol = false;
        // A symbol is any character that is not a letter or a digit, spaces included.
        // "Abcdefgh1234" passes the rules but has no symbol, so it is Good. "Abcdefgh123!" has
        // twelve characters and a symbol, so it is Strong.
        for (int i = 0; i < password.length(); i++) {
            if (!Character.isLetterOrDigit(password.charAt(i))) symbol = true;
        }
        if (symbol && password.length() >= 12) {
            hint.setText("Strong password");
            hint.setTextColor(Color.parseColor("#198754"));
        } else {
            hint.setText("Good password. A longer one with a symbol is stronger.");
            hint.setTextColor(Color.parseColor("#B45309"));
        }
    }

    private static TextView findText(View view) {
        // Searches depth-first in child order. It returns the view itself if it is a TextView,
        // else the first TextView among its descendants, else null. A null view also gives null,
        // which makes attach return early.
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
