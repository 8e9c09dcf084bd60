/*
 * Checks the sign-in screen against the test server. A good sign-in stores the session in the
 * UserPrefs preferences and opens the dashboard, while blank or wrong input keeps the screen and
 * stores nothing. A borrower without privacy consent must accept a dialog before entering, and the
 * username field is capped at 50 characters with a warning dialog. The helpers read those
 * preferences, press dialog buttons and submit from a fresh MainActivity.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

/** J2: the sign-in screen. */
public class SignInTest extends AppTestBase {

    private SharedPreferences prefs() {
        return context().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Clicks a button of the newest dialog, then idles the main looper so work posted by the click
     * handler runs before the next assert.
     */
    private void press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity submit(String user, String password) {
        MainActivity main = launch(MainActivity.class);
        submitSignIn(main, user, password);
        return main;
    }

    @Test
    public void signInSavesTheSessionAndOpensTheDashboard() {
        DashboardActivity dash = signIn("juan", "Password123!");
        SharedPreferences p = prefs();
        // The default is an empty string, so a missing token fails this check just as an empty one
        // does.
        assertFalse(p.getString("API_TOKEN", "").isEmpty());
        assertEquals(1, p.getInt("BORROWER_ID", 0));
        assertEquals("Juan Dela Cruz", p.getString("USER_NAME", null));
        assertEquals("2021-00123", p.getString("UNIQUE_ID", null));
        assertEquals("juan.delacruz@campus.example", p.getString("USER_EMAIL", null));
        waitForText(dash, "Juan Dela Cruz");
        waitForText(dash, "Unique ID: 2021-00123");
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        // A password of only spaces counts as an empty field.
        MainActivity main = submit("juan", "   ");
        waitForText(main, "Please fill in all fields");

        // Same screen with the username still juan; only the password is replaced.
        type(main, R.id.etPassword, "Wrong123!");
        click(main, R.id.btnSignIn);
        waitForText(main, "Invalid username or password.");
        // The button is enabled again after the failed attempt.
        assertTrue(main.findViewById(R.id.btnSignIn).isEnabled());
        assertNull(shadowOf(main).peekNextStartedActivity());
        assertNull(prefs().getString("API_TOKEN", null));
    }

    @Test
    public void borrowerWithoutConsentMustAcceptThePrivacyNotice() {
        MainActivity main = submit("maria", "Password123!");
        waitForDialogText("Read the Privacy Notice");
        press(AlertDialog.BUTTON_NEGATIVE); // Decline: signed out again
        waitForText(main, "You need to accept the Privacy Notice to use the app.");
        assertNull(prefs().getString("API_TOKEN", null));
        assertNull(shadowOf(main).peekNextStartedActivity());

        // The fields still hold maria's details, so pressing Sign In again repeats the sign-in and
        // the dialog returns.
        click(main, R.id.btnSignIn);
        waitForDialogText("Read the Privacy Notice");
        press(AlertDialog.BUTTON_POSITIVE);
        follow(main, DashboardActivity.class);

        // The consent is on file now: the next sign-in goes straight in (no dialog waits for Accept).
        signIn("maria", "Password123!");
    }

    @Test
    public void usernameStopsAtFiftyCharactersWithADialog() {
        MainActivity main = launch(MainActivity.class);
        EditText user = main.findViewById(R.id.etUsername);
        user.setText("x".repeat(60));
        // Sixty characters set at once are cut to 50.
        assertEquals(50, user.length());
        waitForDialogText("Username cannot exceed 50 characters.");
        Dialog first = latestDialog();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(first.isShowing());

        user.setText("y".repeat(55));
        assertEquals(50, user.length());
        waitForDialogText("Username cannot exceed 50 characters.");
        // A second overflow shows a new dialog instead of reusing the dismissed one.
        assertNotSame(first, latestDialog());
    }
}
