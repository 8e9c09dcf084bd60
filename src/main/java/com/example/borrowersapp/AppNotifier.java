package com.example.borrowersapp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Shows system notifications (the popups at the top of the phone's screen) for new
 * library notices.
 *
 * To show one you need:
 *   1. A CHANNEL (Android 8.0+) — the group of notifications this app owns, and the
 *      place where the user controls sound / importance.
 *   2. A BUILDER that assembles the popup (icon, title, text, what happens on tap).
 *  NotificationManagerCompat's notify() then displays it.
 *
 * Static methods — there is nothing per-screen about posting a notification.
 */
final class AppNotifier {

    /** Channel id. Once a channel is created its id is fixed for this installation. */
    static final String CHANNEL_ID = "library_updates";

    // Fixed id for the "N more" summary so repeat batches REPLACE it instead of piling up.
    private static final int MORE_ID = 2147418113;

    /**
     * Only static members, so instances are never created.
     */
    private AppNotifier() { }

    // ------------------------------------------------------------------ setup

    /**
     * A channel must exist before you can post on Android 8.0+. Creating one that
     * already exists is a harmless no-op, so this is safe to call on every pass.
     */
    static void createChannel(Context context) {
        // Channels only exist from Android 8.0. On older versions NotificationCompat ignores the
        // channel id given to the Builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                // Shown in Settings so the user can turn library popups off
                // without silencing the whole app.
                "Library updates",
                // HIGH = heads-up popup + sound.
                NotificationManager.IMPORTANCE_HIGH);
        // The description is shown under the channel name in the system settings.
        channel.setDescription("Due dates, reservations, fines and other notices from the STI Library");

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Are we allowed to show popups right now?
     * Combines Android 13+'s runtime permission AND the app-level switch, because the
     * user is free to have either without the other.
     */
    static boolean canNotify(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13; below that, the
        // app-level switch alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** True while popups are OFF. */
    static boolean isBlocked(Context context) {
        return !canNotify(context);
    }

    /**
     * Opens the system screen where this app's notifications can be switched back on.
     */
    static void openSettings(Context context) {
        // Opens this app's notification page by passing its package name as the extra.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                // Needed when the context is not an Activity
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
            // Fall back to the app details page if this screen can't be opened.
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the app details page can't be opened either, the call does nothing and throws
            // nothing.
            try {
                context.startActivity(fallback);
            } catch (Exception ignored2) {
                // Nowhere to send them.
            }
        }
    }

    // ------------------------------------------------------------------ showing

    /**
     * Shows one popup per new notice; for more than 3 notices only the first 2 are
     * posted individually and a single "N more new notifications" summary covers the rest.
     *
     * Every popup uses the notice's own id, so a repeat fetch REPLACES it in place.
     */
    static void show(Context context, List<Notification> fresh) {
        // Returns before touching the channel when there is nothing to show or posting is not
        // allowed.
        if (fresh == null || fresh.isEmpty() || !canNotify(context)) return;

        // Created before any notify() so the very first post on 8.0+ already has its channel.
        createChannel(context);

        Intent open = new Intent(context, NotificationsActivity.class);
        // CLEAR_TOP so tapping doesn't stack a second bell screen on the first
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every popup shares request code 0 and the same Intent, so they all resolve to one
        // PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that Android 12+ requires.
        PendingIntent tap = PendingIntent.getActivity(
                context,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        // Show the first few individually; summarise the rest so a big backlog can't
        // flood the shade. (At most 2 individual popups for a batch of more than 3,
        // plus the "N more" summary below.)
        int individual = fresh.size() > 3 ? 2 : fresh.size();
        // Worked example: 3 notices show 3 popups and no summary; 4 show 2 plus "2 more"; 10 show
        // 2 plus "8 more".
        for (int i = 0; i < individual; i++) {
            Notification n = fresh.get(i);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setContentTitle(n.getTitle())
                    .setContentText(n.getMessage())
                    // Lets a long message show in full instead of one cut-off line
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(n.getMessage()))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    // Uses the system sound/vibration defaults
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(tap)
                    .setAutoCancel(true);

            // Keyed by the notice id → replaces the same notice instead of stacking it
            manager.notify(n.getId(), builder.build());
        }

        // Only reached when the batch has more than 3 notices.
        if (fresh.size() > individual) {
            int extra = fresh.size() - individual;
            NotificationCompat.Builder more = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notifications)
                    .setContentTitle(extra + " more new notifications")
                    .setContentText("Open the app to read them.")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(tap)
                    .setAutoCancel(true);
            // Reusing one id means a later batch overwrites the summary, so the count covers only
            // the latest batch.
            manager.notify(MORE_ID, more.build());
        }
    }
}
