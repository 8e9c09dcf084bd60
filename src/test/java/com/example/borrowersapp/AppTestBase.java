package com.example.borrowersapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import libraryserver.LibraryServer;

/**
 * Starts the library server stand-in for each test, points the app at it, and drives screens the
 * way the app joins them: activities are created from the intents the previous screen started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected LibraryServer server;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = LibraryServer.start(0);
        System.setProperty("borrowersapp.server.url", server.baseUrl());
        // Robolectric does not start manifest providers; Picasso.get() needs its provider's context.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // LiveUpdateManager's poll state lives in statics that outlive a test in this JVM: start
        // each test as a fresh process would (no owner, no request in flight, no baseline).
        for (String name : new String[]{"current", "inFlight", "lastSignature"}) {
            java.lang.reflect.Field f = LiveUpdateManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("inFlight") ? (Object) false : null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context(), type));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Waits for the screen to start another activity, then creates that one from its intent. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitUntil(expected.getSimpleName() + " to start", () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            if (i == null) return false;
            // The system permission prompt (the dashboard asks once) is not one of the app's screens.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                shadowOf(from).getNextStartedActivity();
                return false;
            }
            next[0] = shadowOf(from).getNextStartedActivity();
            return true;
        });
        assertNotNull(next[0].getComponent());
        if (!next[0].getComponent().getClassName().equals(expected.getName())) {
            fail("Started " + next[0].getComponent().getClassName() + ", expected " + expected.getName());
        }
        return launch(expected, next[0]);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("view to click", v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown under the view, snackbars included. */
    protected static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    protected String screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected void waitForText(Activity activity, String text) {
        waitUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(),
                () -> screenTexts(activity).contains(text));
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void waitForDialogText(String text) {
        waitUntil("a dialog showing \"" + text + "\"", () -> {
            Dialog d = latestDialog();
            return d != null && d.isShowing() && d.getWindow() != null
                    && texts(d.getWindow().getDecorView()).contains(text);
        });
    }

    /** Types the credentials into the sign-in screen and presses Sign In. */
    protected void submitSignIn(MainActivity main, String username, String password) {
        type(main, R.id.etUsername, username);
        type(main, R.id.etPassword, password);
        click(main, R.id.btnSignIn);
    }

    /** Signs in through the sign-in screen and returns the dashboard it opens. */
    protected DashboardActivity signIn(String username, String password) {
        MainActivity main = launch(MainActivity.class);
        submitSignIn(main, username, password);
        return follow(main, DashboardActivity.class);
    }
}
