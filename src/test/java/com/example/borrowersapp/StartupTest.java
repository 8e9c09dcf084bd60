/*
 * Checks how StartupActivity routes at launch. With no saved session it opens MainActivity, and
 * with one it opens DashboardActivity once the server is reached. An unreachable server shows an
 * error group with Retry, and a session idle for at least InactivityManager.TIMEOUT_MILLIS is
 * cleared before sign-in opens.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;

import java.net.ServerSocket;

/** J1: the launcher routes by the saved session. */
public class StartupTest extends AppTestBase {

    private SharedPreferences prefs() {
        return context().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void withoutSessionOpensSignIn() {
        StartupActivity startup = launch(StartupActivity.class);
        MainActivity main = follow(startup, MainActivity.class);
        assertTrue(screenTexts(main).contains("Sign In"));
    }

    @Test
    public void savedSessionOpensDashboardAndRetryRerunsTheCheckWhenTheServerIsDown() throws Exception {
        // Drops the dashboard's permission prompt intent so later started-activity checks only see
        // what StartupActivity opens.
        shadowOf(signIn("juan", "Password123!")).clearNextStartedActivities(); // its permission prompt
        int deadPort;
        // Port 0 asks for a free port; closing the socket leaves nothing listening there, so
        // connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        // The test relies on the app reading its server URL from this property when
        // StartupActivity runs.
        System.setProperty("borrowersapp.server.url", "http://127.0.0.1:" + deadPort + "/");

        StartupActivity startup = launch(StartupActivity.class);
        View errorGroup = startup.findViewById(R.id.errorGroup);
        waitUntil("the error group", () -> errorGroup.getVisibility() == View.VISIBLE);
        assertTrue(screenTexts(startup).contains("Unable to connect to the library server."));
        assertEquals(View.GONE, startup.findViewById(R.id.progressGroup).getVisibility());
        assertNull(shadowOf(startup).peekNextStartedActivity());

        // The server is back: Retry runs the check again and the saved session goes on in.
        System.setProperty("borrowersapp.server.url", server.baseUrl());
        startup.findViewById(R.id.btnRetry).performClick();
        // Right after the click, before any response, the error is hidden and the progress is
        // shown again.
        assertEquals(View.GONE, errorGroup.getVisibility());
        assertEquals(View.VISIBLE, startup.findViewById(R.id.progressGroup).getVisibility());
        DashboardActivity dash = follow(startup, DashboardActivity.class);
        waitForText(dash, "Juan Dela Cruz");
    }

    @Test
    public void sessionIdlePastTheLimitIsDroppedAtStart() {
        signIn("juan", "Password123!");
        long last = prefs().getLong("LAST_INTERACTION_AT", 0);
        assertTrue("the dashboard records the interaction time", last > 0);
        // Moves the last interaction back a full timeout, so the idle time is at least the limit
        // when StartupActivity checks it.
        prefs().edit().putLong("LAST_INTERACTION_AT", last - InactivityManager.TIMEOUT_MILLIS).apply();

        StartupActivity startup = launch(StartupActivity.class);
        follow(startup, MainActivity.class);
        // The session keys are removed, not merely skipped.
        assertNull(prefs().getString("API_TOKEN", null));
        assertEquals(0, prefs().getInt("BORROWER_ID", 0));
    }
}
