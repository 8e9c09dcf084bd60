package com.example.borrowersapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * "Live" cross-screen updates by polling.
 *
 * While an activity is registered, a 10s handler fetches the menu badges. On
 * every successful response it:
 *
 *   • updates the Cart/Badges counters and the bell badge,
 *   • compares the data fingerprint to the previous one and, on change, calls
 *     the screen's onLiveUpdate() so it can refresh its current view,
 *   • and, only when a notification id is newer than the last one seen,
 *     shows the new items to the user.
 */
final class LiveUpdateManager {

    private LiveUpdateManager() {}

    static final long INTERVAL_MS = 10_000L;
    static final String PREF_LAST_NOTIFICATION_ID = "LIVE_LAST_NOTIFICATION_ID";

    /**
     * Bound to the main looper, so TICK and the Retrofit callbacks (delivered on the main thread
     * on Android) all run on one thread. This is why the static fields need no locking.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    // Only one activity can own the poll. stop(activity) clears it ONLY if
    // that activity is still the owner — otherwise an earlier screen's stop()
    // would wipe a later screen's registration and shut off its live updates.
    private static WeakReference<BaseActivity> current;

    // Guards against starting a second request while one is in flight.
    private static boolean inFlight;

    // Fingerprint of the last seen badge payload. null until the first
    // response, so the first poll never self-triggers.
    private static String lastSignature;

    /**
     * check() runs first, then the tick reposts itself. A single post keeps polling every 10 s
     * until removeCallbacks(TICK).
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            check();
            HANDLER.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * Makes the given activity the poll owner and restarts the poll right away.
     */
    static void start(BaseActivity activity) {
        // A weak reference, so this static field does not keep a destroyed activity alive.
        current = new WeakReference<>(activity);
        // Removes any pending TICK first so that repeated start() calls never run two chains,
        // which would double the poll rate.
        HANDLER.removeCallbacks(TICK);
        HANDLER.post(TICK);
    }

    static boolean isScreenOpen() {
        return current != null && current.get() != null;
    }

    static void stop(BaseActivity activity) {
        // Compares by identity. A stop() from a screen that no longer owns the poll does nothing.
        if (current != null && current.get() == activity) {
            HANDLER.removeCallbacks(TICK);
            current = null;
        }
    }

    private static void check() {
        BaseActivity activity = current == null ? null : current.get();
        // A tick that finds a request still running is skipped, not queued. The next tick tries
        // again.
        if (activity == null || activity.isFinishing() || inFlight) return;
        inFlight = true;
        // The response is applied to the activity that sent the request, even if another screen
        // has become the owner since.
        BaseActivity resumedActivity = activity;
        RetrofitClient.getClient(resumedActivity).create(ApiService.class).getMenuBadges()
                .enqueue(new Callback<MenuBadgeResponse>() {
                    @Override
                    public void onResponse(Call<MenuBadgeResponse> call,
                                           Response<MenuBadgeResponse> response) {
                        // Cleared before any early return below so that a failed or rejected
                        // response cannot block later polls.
                        inFlight = false;
                        MenuBadgeResponse body = response.body();
                        if (resumedActivity.isFinishing() || !response.isSuccessful()
                                || body == null || !body.isSuccess()) return;

                        // Reflect cart/badges/notif-count immediately, wherever
                        // this screen shows them.
                        MenuBadgeHelper.apply(resumedActivity, body);
                        setBell(resumedActivity, body.getUnreadNotifications());
                        BaseActivity.setCartBadge(
                                resumedActivity.getWindow().getDecorView(), body.getCartCount());

                        // Compare-and-refetch: only call back into the screen
                        // when something actually changed, and only after we
                        // have a baseline.
                        String signature = body.signature();
                        // lastSignature is static, so the baseline survives moving between screens
                        // and a new screen does not refresh on its first poll.
                        boolean changed = lastSignature != null
                                && !lastSignature.equals(signature);
                        lastSignature = signature;

                        SharedPreferences prefs = resumedActivity.getSharedPreferences(
                                "UserPrefs", Context.MODE_PRIVATE);
                        // 0 means no notification id has been recorded yet.
                        int seenId = prefs.getInt(PREF_LAST_NOTIFICATION_ID, 0);
                        int latestId = body.getLatestNotificationId();

                        // Show something only when a newer notification id has
                        // appeared. The very first observation (seenId == 0)
                        // seeds silently so older unread items aren't shown.
                        if (latestId > seenId) {
                            // Saved before the notifications fetch, so the same ids are not shown
                            // again even if that fetch fails.
                            prefs.edit().putInt(PREF_LAST_NOTIFICATION_ID, latestId).apply();
                            // Example: seenId 40 and latestId 43 fetch the list and show the
                            // unread ids 41 to 43.
                            if (seenId > 0) showNewest(resumedActivity, seenId);
                        }

                        // Refresh the open screen's content.
                        if (changed) resumedActivity.onLiveUpdate();
                    }

                    @Override
                    public void onFailure(Call<MenuBadgeResponse> call, Throwable t) {
                        inFlight = false;
                        // Silent: another tick is close behind.
                    }
                });
    }

    // ── bell ──

    private static void setBell(BaseActivity activity, int unread) {
        TextView badge = activity.findViewById(R.id.tvNotifBadge);
        if (badge == null) return;
        if (unread > 0) {
            badge.setText(String.valueOf(unread));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.INVISIBLE);
        }
    }

    // ── newest notification banner ──

    private static void showNewest(BaseActivity activity, int seenId) {
        SharedPreferences prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        // Falls back to 0 if no borrower id is stored.
        int borrowerId = prefs.getInt("BORROWER_ID", 0);
        RetrofitClient.getClient(activity).create(ApiService.class).getNotifications(borrowerId)
                .enqueue(new Callback<NotificationResponse>() {
                    @Override
                    public void onResponse(Call<NotificationResponse> call,
                                           Response<NotificationResponse> response) {
                        if (activity.isFinishing() || !response.isSuccessful()
                                || response.body() == null) return;
                        // Uses the old seenId captured at call time, not the newly stored
                        // latestId.
                        List<Notification> fresh = newerThan(response.body().getNotifications(), seenId);
                        if (fresh.isEmpty()) return;
                        // Every fresh item goes to AppNotifier, including reservation items that
                        // also get the popup below.
                        AppNotifier.show(activity, fresh);

                        // A reservation-related update gets a modal that leads
                        // to the user's reservations.
                        List<Notification> reservation = new ArrayList<>();
                        for (Notification n : fresh) {
                            String t = n.getTitle() == null ? "" : n.getTitle();
                            // A case-sensitive prefix match on the title. A null title counts as
                            // "" and never matches.
                            if (t.startsWith("Reservation") || t.startsWith("Reserved Book")) {
                                reservation.add(n);
                            }
                        }
                        if (!reservation.isEmpty()) {
                            showReservationPopup(activity, reservation);
                            // Reservation updates get only the popup, not the snackbar as well.
                            return;
                        }

                        // Other updates stay non-blocking.
                        String text = fresh.size() == 1
                                ? fresh.get(0).getTitle() + ": " + fresh.get(0).getMessage()
                                : fresh.size() + " new notifications \u2014 " + fresh.get(0).getTitle();
                        View root = activity.findViewById(android.R.id.content);
                        if (root == null) return;
                        // On the Notifications screen itself the "View" action would
                        // launch the screen already shown — show plain text instead.
                        if (activity instanceof NotificationsActivity) {
                            SnackbarUtil.showInfo(root, text);
                        } else {
                            SnackbarUtil.showInfoWithAction(root, text, "View",
                                    v -> activity.startActivity(
                                            new Intent(activity, NotificationsActivity.class)));
                        }
                    }

                    @Override
                    public void onFailure(Call<NotificationResponse> call, Throwable t) {
                        // Silent: the badge result already updated the bell.
                    }
                });
    }

    // Popup for reservation updates. "View My Reservations" opens the
    // Transactions page filtered to reservations.
    private static void showReservationPopup(BaseActivity activity, List<Notification> fresh) {
        // fresh comes from newerThan, so index 0 is the newest update.
        Notification latest = fresh.get(0);
        String body = latest.getMessage();
        if (fresh.size() > 1) {
            // Example: 2 items give "+1 more reservation update.", and 3 items give "+2 more
            // reservation updates."
            body += "\n\n+" + (fresh.size() - 1) + " more reservation update"
                    + (fresh.size() > 2 ? "s" : "") + ".";
        }
        new AlertDialog.Builder(activity)
                .setTitle(latest.getTitle())
                .setMessage(body)
                .setPositiveButton("View My Reservations", (d, w) -> {
                    Intent intent = new Intent(activity, TransactionsActivity.class);
                    intent.putExtra("FILTER", "RESERVATION");
                    activity.startActivity(intent);
                })
                .setNegativeButton("OK", null)
                .show();
    }

    /**
     * The unread notifications with an id strictly above {@code seenId},
     * newest id first.
     */
    static List<Notification> newerThan(List<Notification> notifications, int seenId) {
        List<Notification> out = new ArrayList<>();
        // A null list gives an empty result.
        if (notifications == null) return out;
        for (Notification n : notifications) {
            // Keeps only items that are both strictly newer and still unread. Read items with
            // higher ids are dropped.
            if (n.getId() > seenId && !n.isRead()) out.add(n);
        }
        // Newest first.
        out.sort((a, b) -> Integer.compare(b.getId(), a.getId()));
        return out;
    }
}
