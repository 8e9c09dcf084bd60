/*
 * Shows a red offline strip at the bottom of a resumed screen's content view while there is no
 * connection. attach replaces any earlier Watcher for the activity, registers it for
 * default-network changes and checks the state at once; detach unregisters it and removes the
 * strip. Every network callback posts update to the main thread, which reads the current
 * connection and shows or hides the strip, and the active flag makes updates after stop do
 * nothing.
 */
package com.example.borrowersapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * An "offline" strip along the bottom of the visible screen while there is no connection. Its
 * Retry runs the screen's retryAfterConnectionProblem().
 */
final class NetworkBanner {

    // One watcher per attached screen.
    private static final Map<Activity, Watcher> watchers = new WeakHashMap<>();

    private NetworkBanner() {}

    /** Starts watching the connection for this screen; called from onResume. */
    static void attach(Activity activity) {
        // Clears an earlier watcher first, so attaching twice never leaves an old callback
        // registered or a second strip on screen.
        detach(activity);
        ConnectivityManager cm = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service no watcher is kept and no strip is ever shown.
        if (cm == null) return;
        Watcher watcher = new Watcher(activity, cm);
        watchers.put(activity, watcher);
        watcher.start();
    }

    /** Stops watching and removes the banner; called from onPause. */
    static void detach(Activity activity) {
        Watcher watcher = watchers.remove(activity);
        if (watcher != null) watcher.stop();
    }

    private static final class Watcher extends ConnectivityManager.NetworkCallback {
        private final Activity activity;
        private final ConnectivityManager cm;
        private final Handler main = new Handler(Looper.getMainLooper());
        private View banner;
        /**
         * Set by start and cleared by stop; update returns early when it is false, so a callback
         * posted after the queue was emptied cannot bring the strip back.
         */
        private boolean active;

        Watcher(Activity activity, ConnectivityManager cm) {
            this.activity = activity;
            this.cm = cm;
        }

        void start() {
            active = true;
            try {
                cm.registerDefaultNetworkCallback(this);
            } catch (RuntimeException ignored) {
                // Without the callback the state is still checked now and on Retry.
            }
            // Checked now because when there is no network at all no callback may arrive to reveal
            // the strip.
            update();
        }

        void stop() {
            active = false;
            // Drops any update already queued, before the callback is unregistered.
            main.removeCallbacksAndMessages(null);
            try {
                cm.unregisterNetworkCallback(this);
            } catch (RuntimeException ignored) {
                // Was never registered.
            }
            hide();
        }

        // Network callbacks arrive on a background thread; the banner is changed on the main one.
        @Override
        public void onAvailable(Network network) {
            main.post(this::update);
        }

        @Override
        public void onLost(Network network) {
            main.post(this::update);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            main.post(this::update);
        }

        private void update() {
            if (!active || activity.isFinishing()) return;
            if (isOnline()) hide(); else show();
        }

        private boolean isOnline() {
            // Reads the current active network rather than the Network passed to the callback, so
            // all three callbacks share this one check.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        private void show() {
            // At most one strip per watcher; banner stays set until hide removes it.
            if (banner != null) return;
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return;
            float dp = activity.getResources().getDisplayMetrics().density;

            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setBackgroundColor(Color.parseColor("#B91C1C"));
            bar.setElevation(8 * dp);
            // Clicks on the strip must not reach the screen below it.
            bar.setClickable(true);
            int pad = Math.round(12 * dp);
            int bottom = 0;
            // Adds the navigation bar's height to the bottom padding so the text sits above it;
            // insets are null when the view is not attached, leaving 0. At density 2 with a 48 px
            // bar the bottom padding is 16 + 48 = 64 px.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(content);
            if (insets != null) {
                bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            }
            bar.setPadding(pad, Math.round(8 * dp), Math.round(4 * dp), Math.round(8 * dp) + bottom);

            TextView text = new TextView(activity);
            text.setText("You're offline. Check your internet connection.");
            text.setTextColor(Color.WHITE);
            text.setTextSize(13);
            // Zero width with weight 1 lets the message take the width left over, so RETRY keeps
            // its own size.
            bar.addView(text, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView retry = new TextView(activity);
            retry.setText("RETRY");
            retry.setTextColor(Color.parseColor("#F5B800"));
            retry.setTypeface(Typeface.DEFAULT_BOLD);
            retry.setTextSize(13);
            retry.setPadding(pad, pad / 2, pad, pad / 2);
            retry.setClickable(true);
            retry.setOnClickListener(v -> {
                // Rechecks first so the strip disappears at once if the connection is back;
                // screens that are not a BaseActivity get only this recheck.
                update();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).retryAfterConnectionProblem();
                }
            });
            bar.addView(retry, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            banner = bar;
            // android.R.id.content is a FrameLayout, so Gravity.BOTTOM pins the strip to its
            // bottom, and being added last plus its elevation keeps it above the screen's views.
            content.addView(bar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }

        private void hide() {
            if (banner == null) return;
            // The parent is checked because the screen may already have removed its content views.
            if (banner.getParent() instanceof ViewGroup) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            // Cleared so the next show builds a fresh strip instead of returning early.
            banner = null;
        }
    }
}
