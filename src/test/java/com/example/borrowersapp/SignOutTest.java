/*
 * Covers three ways a session ends: the drawer's sign-out after a confirm dialog, ten idle
 * minutes, and the server rejecting the token when the app starts. Each path must return to
 * MainActivity with API_TOKEN removed from UserPrefs. The first two also poll the server until the
 * old token gets 401 from v1/borrowed-books, using call, which talks HTTP directly as a second
 * device would. idleMinutes fakes passing time by moving the saved interaction time back while the
 * looper clock advances, so the app's idle check sees both.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** J5: signing out — from the drawer, after 10 idle minutes, and when the server ends the session. */
public class SignOutTest extends AppTestBase {

    private SharedPreferences prefs() {
        return context().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /** Calls the server directly (another device); returns the status. */
    private int call(String method, String path, String token, String json) throws Exception {
        // Opens a plain HttpURLConnection to the server's base URL plus the path; only the status
        // code is read, not the body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // A null token sends no Authorization header, as the login call needs.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            // Output must be enabled before the body is written; the body goes out as UTF-8 JSON.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c.getResponseCode();
    }

    /**
     * Lets minutes pass on the main looper's clock. Robolectric's clock does not move the wall
     * clock InactivityManager reads, so the saved last-interaction time moves back as much.
     */
    private void idleMinutes(int minutes) {
        // Each pass moves the saved time back 60,000 ms before advancing the looper one minute, so
        // a check running during that idle sees a full minute more. For example, nine passes move
        // it back 540,000 ms.
        for (int i = 0; i < minutes; i++) {
            long last = prefs().getLong("LAST_INTERACTION_AT", 0);
            prefs().edit().putLong("LAST_INTERACTION_AT", last - 60_000).apply();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
    }

    @Test
    public void signOutFromTheDrawerEndsTheSession() throws Exception {
        DashboardActivity dash = signIn("juan", "Password123!");
        String token = prefs().getString("API_TOKEN", null);
        NavigationView nav = dash.findViewById(R.id.nav_view);
        // Runs the drawer's sign-out item as if tapped; the session only ends once the dialog is
        // confirmed.
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        waitForDialogText("Are you sure you want to sign out?");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainActivity main = follow(dash, MainActivity.class);
        // The dashboard finishes rather than staying under the sign-in screen.
        assertTrue(dash.isFinishing());
        assertNull(prefs().getString("API_TOKEN", null));
        assertEquals(0, prefs().getInt("BORROWER_ID", 0));
        assertTrue(screenTexts(main).contains("Sign In"));
        // The token may be dropped on the server after the app has moved on, so this polls; a
        // failed request counts as not yet.
        waitUntil("the server to drop the token",
                () -> { try { return call("GET", "v1/borrowed-books", token, null) == 401; }
                        catch (Exception e) { return false; } });
    }

    @Test
    public void tenIdleMinutesSignOutWithAToast() throws Exception {
        DashboardActivity dash = signIn("juan", "Password123!");
        // Cleared so the later check on started activities only sees a sign-out.
        shadowOf(dash).clearNextStartedActivities(); // its notification permission prompt
        String token = prefs().getString("API_TOKEN", null);
        idleMinutes(9);
        long now = SystemClock.uptimeMillis();
        dash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Nine minutes before the touch and nine after make 18 in all, but only 9 since the last
        // interaction, so there is no sign-out yet.
        idleMinutes(9); // the touch restarted the 10 minutes
        assertNull(shadowOf(dash).peekNextStartedActivity());
        assertNotNull(prefs().getString("API_TOKEN", null));

        // The tenth minute since the touch reaches the limit.
        idleMinutes(1);
        follow(dash, MainActivity.class);
        assertEquals("You've been signed out due to inactivity.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("API_TOKEN", null));
        waitUntil("the server to drop the token",
                () -> { try { return call("GET", "v1/borrowed-books", token, null) == 401; }
                        catch (Exception e) { return false; } });
    }

    @Test
    public void rejectedTokenLeadsToSignInWithTheNotice() throws Exception {
        DashboardActivity dash = signIn("juan", "Password123!");
        // Juan signs in on another device, which ends this session.
        assertEquals(200, call("POST", "v1/login", null, "{\"username\":\"juan\",\"password\":\"Password123!\"}"));
        // A fresh start finds the saved token rejected and routes to sign-in with the notice.
        StartupActivity startup = launch(StartupActivity.class);
        MainActivity main = follow(startup, MainActivity.class);
        waitForDialogText("You were signed out because your account was signed in on another device or browser.");
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Signed Out"));
        assertNull(prefs().getString("API_TOKEN", null));
        assertTrue(startup.isFinishing());

        // A deactivated account: the server's reason is shown.
        signIn("juan", "Password123!");
        server.deactivate("juan", "Your account was deactivated by the library.");
        follow(launch(StartupActivity.class), MainActivity.class);
        waitForDialogText("Your account was deactivated by the library.");
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains("Account Deactivated"));
        assertNull(prefs().getString("API_TOKEN", null));
    }
}
