package com.example.borrowersapp;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

/**
 * Shows FCM pushes as local notifications, but only for a signed-in user with no live screen open.
 */
public class FcmService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // FCM rotates the device token occasionally; keep the server current.
        PushRegistration.sync(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String idText = data.get("notificationId");
        // Pushes without a notificationId are dropped before any other check.
        if (idText == null) return;

        SharedPreferences prefs =
                getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // Don't show pushes when nobody is signed in.
        String token = prefs.getString("API_TOKEN", null);
        // A token that is only whitespace counts as signed out.
        if (token == null || token.trim().isEmpty()) return;

        // A live screen is open - don't double up.
        if (LiveUpdateManager.isScreenOpen()) return;

        int notificationId;
        try {
            // A non-numeric id is dropped silently, so nothing is shown.
            notificationId = Integer.parseInt(idText);
        } catch (NumberFormatException e) {
            return;
        }

        // Title and message are null when the payload lacks them.
        com.example.borrowersapp.Notification notification =
                new com.example.borrowersapp.Notification(
                        notificationId,
                        data.get("title"),
                        data.get("message"),
                        "", "", false);

        AppNotifier.show(this, Collections.singletonList(notification));

        // Record it as seen so the next poll won't repeat it. 0 means no
        // baseline was stored yet, so it is left alone then.
        int last = prefs.getInt("LIVE_LAST_NOTIFICATION_ID", 0);
        // The stored id never goes down. With last at 40, an incoming 42 stores 42, while an
        // incoming 38 keeps 40.
        if (notificationId > last && last > 0) {
            prefs.edit().putInt("LIVE_LAST_NOTIFICATION_ID", notificationId).apply();
        }
    }
}
