/*
 * Covers the bell popup and notifications screen with marking read, the periodic LiveUpdateManager
 * poll that posts system notifications and shows a snackbar or a reservation dialog, AppNotifier's
 * batching, and FcmService's handling of push data. Most live-update tests sign in, let firstPoll
 * record the newest notice id, add notices on the server, then advance the main looper by one
 * interval with tick. Server state is read back through ApiService, and posted notifications come
 * from Robolectric's shadow NotificationManager. The shared UserPrefs preferences hold the sign-in
 * token and the seen id that these parts pass between them.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17 notifications screen, J18 live updates, J19 push messages. */
public class NotificationsTest extends AppTestBase {

    @Before
    public void allowNotifications() {
        // Granted before each test because AppNotifier posts nothing without it, as the batching
        // test shows by denying it.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    // J17

    @Test
    public void notificationsScreenListsOpensAndMarksRead() {
        // Two notices on top of the seeded ones; the reply's id is kept so its read state can be
        // checked later.
        int reply = server.addNotification("juan", "New reply to your comment", "Ana replied.", "forum", "Review: Noli Me Tangere");
        server.addNotification("juan", "Fine Notice", "A fine was added.", "fine", "");
        DashboardActivity dash = signIn("juan", "Password123!");
        // The bell popup: a tap marks the notice read and opens what it is about.
        click(dash, R.id.btnNotificationsFrame);
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        waitUntil("the bell popup rows", () -> texts(popup).contains("Book Overdue"));
        // Tapping a popup row marks it read and opens the loans screen with the BORROWED filter.
        clickText(popup, "Book Overdue");
        assertEquals("3", ((TextView) dash.findViewById(R.id.tvNotifBadge)).getText().toString());
        assertEquals("BORROWED", follow(dash, TransactionsActivity.class).getIntent().getStringExtra("FILTER"));
        // Marking read happens in the background, so the server is polled until the notice reports
        // read.
        waitUntil("notice 42 read on the server", () -> notice(42).isRead());

        click(dash, R.id.btnNotificationsFrame);
        View popup2 = shadowOf(app()).getLatestPopupWindow().getContentView();
        waitUntil("the bell popup rows", () -> texts(popup2).contains("Book Overdue"));
        clickText(popup2, "View all notifications");
        NotificationsActivity screen = follow(dash, NotificationsActivity.class);
        waitForText(screen, "3 unread");
        String s = screenTexts(screen);
        for (String t : new String[]{"Reservation Ready for Pickup", "Book Overdue", "E-book Approved", "Fine Notice"}) {
            assertTrue(t, s.contains(t));
        }
        // A notice belonging to another user is not listed.
        assertFalse("another borrower's notice", s.contains("Welcome to the library app."));

        // Opening the forum reply marks it read and opens its post through OPEN_POST_TITLE.
        View list = screen.findViewById(R.id.llNotificationsContainer);
        clickText(list, "New reply to your comment");
        DiscussionForumActivity forum = follow(screen, DiscussionForumActivity.class);
        // The forum opens the post named by the notice and moves on to its details screen.
        waitForText(follow(forum, DiscussionDetailsActivity.class), "Still relevant today.");
        waitUntil("the reply read on the server", () -> notice(reply).isRead());

        // Mark one read with its button, then all.
        View title = find(list, "Reservation Ready for Pickup");
        while (!(title instanceof com.google.android.material.card.MaterialCardView)) title = (View) title.getParent();
        // title now is the notice's card, so the button found is the one for that notice only.
        title.findViewById(R.id.btnMarkRead).performClick();
        // 3 unread, less the reply opened above and this notice, leaves 1.
        waitForText(screen, "1 unread");
        assertTrue(screenTexts(screen).contains("Marked as read"));
        assertTrue(notice(41).isRead());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // that snackbar goes first
        click(screen, R.id.tvMarkAllRead);
        waitForText(screen, "0 unread");
        waitForText(screen, "All notifications marked as read");
        // Mark all reached the server for every one of this user's notices.
        for (Notification n : serverNotices()) assertTrue(n.getTitle(), n.isRead());
    }

    // J18

    @Test
    public void liveUpdatesShowNewNoticesAndRefreshTheScreen() throws Exception {
        DashboardActivity dash = signIn("juan", "Password123!");
        // The first poll only records the newest id: the older unread notices are not announced.
        firstPoll(dash);
        // The fine amount appearing shows the dashboard data has loaded.
        waitForText(dash, "₱30.00");
        // Nothing was posted because the first poll only records the seen id.
        assertEquals(0, notifications().size());

        int id = server.addNotification("juan", "Book Due Tomorrow", "Effective Java is due tomorrow.", "loan", "502");
        // Another device cancels a reservation: the dashboard's data changes too.
        assertTrue(api().cancelReservation(401).execute().isSuccessful());
        tick();
        waitForText(dash, "Book Due Tomorrow: Effective Java is due tomorrow.");
        android.app.Notification shown = notifications().get(0).getNotification();
        assertEquals(1, notifications().size());
        // One new notice gives one system notification, posted under the notice's own id.
        assertEquals(id, notifications().get(0).getId());
        assertEquals("Book Due Tomorrow", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        // The notification's tap intent opens the notifications screen.
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("3", ((TextView) dash.findViewById(R.id.tvNotifBadge)).getText().toString());
        // onLiveUpdate reloaded the dashboard: one reservation left.
        waitUntil("the reserved count to drop", () ->
                "1".contentEquals(((TextView) dash.findViewById(R.id.tvReservedCount)).getText()));
        // The snackbar's View action opens the notifications screen.
        clickText(dash.getWindow().getDecorView(), "View");
        follow(dash, NotificationsActivity.class);
    }

    @Test
    public void aReservationNoticeGetsThePopupInsteadOfTheSnackbar() {
        DashboardActivity dash = signIn("juan", "Password123!");
        firstPoll(dash);
        server.addNotification("juan", "Reservation Approved", "A Brief History of Time is reserved for you.", "reservation", "401");
        // Two reservation notices in one poll produce one dialog: it shows the later-added notice
        // and counts the other as +1 more.
        server.addNotification("juan", "Reservation Ready for Pickup", "Calculus is ready.", "reservation", "");
        tick();
        waitForDialogText("+1 more reservation update.");
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Calculus is ready."));
        // Reservation notices replace the snackbar, so the text is not on the dashboard itself.
        assertFalse(screenTexts(dash).contains("Calculus is ready."));
        // Each notice still gets its own system notification.
        assertEquals(2, notifications().size());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TransactionsActivity t = follow(dash, TransactionsActivity.class);
        // The dialog's positive button opens transactions filtered to reservations.
        assertEquals("RESERVATION", t.getIntent().getStringExtra("FILTER"));
    }

    /** On the notifications screen a new notice reloads the list and shows a plain snackbar. */
    @Test
    public void onTheNotificationsScreenANewNoticeReloadsTheList() {
        signIn("juan", "Password123!");
        NotificationsActivity screen = launch(NotificationsActivity.class);
        firstPoll(screen);
        server.addNotification("juan", "Fine Paid", "Your payment was received.", "fine", "");
        tick();
        // The list reloads and the new fine notice is counted as unread.
        waitForText(screen, "3 unread");
        assertTrue(screenTexts(screen).contains("Fine Paid: Your payment was received."));
        // On this screen the snackbar carries no View action.
        assertNull("no View action here", find(screen.getWindow().getDecorView(), "View"));
    }

    /** Unread and strictly newer, newest first; read and older ones are left out. */
    @Test
    public void newerThanKeepsUnreadNoticesAboveTheSeenId() {
        List<Notification> in = Arrays.asList(
                new Notification(40, "a", "", "", "", false),
                new Notification(43, "b", "", "", "", false),
                new Notification(41, "c", "", "", "", true),
                new Notification(42, "d", "", "", "", false));
        List<Integer> ids = new ArrayList<>();
        for (Notification n : LiveUpdateManager.newerThan(in, 40)) ids.add(n.getId());
        // Above 40 and unread: 43 and 42, highest first; 41 is read and 40 is not strictly newer.
        assertEquals(Arrays.asList(43, 42), ids);
        // A null list gives an empty result rather than an error.
        assertTrue(LiveUpdateManager.newerThan(null, 0).isEmpty());
    }

    /** Up to 3 notices each get a notification; from 4 on, 2 and an "N more" summary. */
    @Test
    public void appNotifierSummarisesBatchesOfMoreThanThree() {
        // Three notices get one notification each.
        AppNotifier.show(context(), batch(1, 3));
        assertEquals(Arrays.asList("Notice 1", "Notice 2", "Notice 3"), shownTitles());

        context().getSystemService(NotificationManager.class).cancelAll();
        AppNotifier.show(context(), batch(11, 4));
        // Four notices: 11 and 12 are posted, and 13 and 14 are folded into a 2 more summary.
        assertEquals(Arrays.asList("2 more new notifications", "Notice 11", "Notice 12"), shownTitles());

        // Without the permission nothing is posted.
        context().getSystemService(NotificationManager.class).cancelAll();
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppNotifier.show(context(), batch(21, 1));
        // With the permission denied, nothing is posted.
        assertEquals(0, notifications().size());
    }

    // J19

    @Test
    public void pushGivesANotificationOnlyWhenSignedInWithNoScreenOpen() {
        // The service is registered for FCM's messaging event.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context().getPackageName());
        // The manifest must register FcmService as the first service matching the FCM messaging
        // action.
        assertEquals(FcmService.class.getName(), context().getPackageManager()
                .queryIntentServices(event, 0).get(0).serviceInfo.name);

        // PushRegistration finds no Firebase project here and sends nothing; the dashboard opens.
        signIn("juan", "Password123!");
        FcmService service = Robolectric.setupService(FcmService.class);
        service.onMessageReceived(push("77", "Book Overdue", "Clean Code is overdue."));
        // With an activity in the foreground the push does not become a notification.
        assertEquals("a screen is open", 0, notifications().size());
        controllers.get(controllers.size() - 1).pause().stop(); // the app goes to the background
        service.onMessageReceived(push("77", "Book Overdue", "Clean Code is overdue."));
        // The notification is posted under the push's notificationId, 77.
        android.app.Notification shown = shadowNotifications().getNotification(77);
        assertEquals("Clean Code is overdue.", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    /** Pushes that are dropped, and the seen id a shown push moves forward. */
    @Test
    public void fcmDropsPushesItShouldNotShow() {
        FcmService service = Robolectric.setupService(FcmService.class);
        SharedPreferences prefs = context().getSharedPreferences("UserPrefs", 0);
        service.onMessageReceived(push("5", "t", "m")); // signed out
        // Setting the token preference counts as signed in from here on.
        prefs.edit().putString("API_TOKEN", "tok").apply();
        // A push without a notificationId is dropped.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("title", "t").build());
        // A non-numeric id is dropped as well.
        service.onMessageReceived(push("abc", "t", "m"));
        assertEquals(0, notifications().size());

        // Shown: it moves the seen id forward once there is one, never back.
        service.onMessageReceived(push("7", "t", "m"));
        assertEquals(0, prefs.getInt(LiveUpdateManager.PREF_LAST_NOTIFICATION_ID, 0));
        prefs.edit().putInt(LiveUpdateManager.PREF_LAST_NOTIFICATION_ID, 40).apply();
        service.onMessageReceived(push("42", "t", "m"));
        // 38 is below 42, so the stored id stays 42; the push is still shown, making 3
        // notifications with 7 and 42.
        service.onMessageReceived(push("38", "t", "m"));
        assertEquals(42, prefs.getInt(LiveUpdateManager.PREF_LAST_NOTIFICATION_ID, 0));
        assertEquals(3, notifications().size());
    }

    // helpers

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Waits for the first poll, which records the newest notice id (juan's 44). */
    private void firstPoll(android.app.Activity a) {
        SharedPreferences prefs = a.getSharedPreferences("UserPrefs", 0);
        waitUntil("the first poll", () -> prefs.getInt(LiveUpdateManager.PREF_LAST_NOTIFICATION_ID, 0) == 44);
        // Another screen's first poll may still be running; a tick then would be skipped.
        waitUntil("no poll in flight", () -> {
            try {
                // inFlight is a static field, so null stands in for the instance; a missing field
                // fails the test.
                java.lang.reflect.Field f = LiveUpdateManager.class.getDeclaredField("inFlight");
                f.setAccessible(true);
                return !f.getBoolean(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Lets the 10 s live-update interval pass. */
    private void tick() {
        // Advances fake time by exactly one interval so one scheduled poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LiveUpdateManager.INTERVAL_MS));
    }

    private static List<Notification> batch(int firstId, int count) {
        List<Notification> out = new ArrayList<>();
        // Ids run from firstId to firstId + count - 1, each titled Notice plus its id and unread.
        for (int i = firstId; i < firstId + count; i++) out.add(new Notification(i, "Notice " + i, "m", "", "", false));
        return out;
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (android.service.notification.StatusBarNotification n : notifications()) {
            titles.add(n.getNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
        }
        // Sorted by title so the asserts do not depend on posting order.
        titles.sort(null);
        return titles;
    }

    private ShadowNotificationManager shadowNotifications() {
        return shadowOf((NotificationManager) context().getSystemService(NotificationManager.class));
    }

    private List<android.service.notification.StatusBarNotification> notifications() {
        return Arrays.asList(shadowNotifications().getActiveNotifications());
    }

    private static RemoteMessage push(String id, String title, String message) {
        return new RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("notificationId", id).addData("title", title).addData("message", message).build();
    }

    private ApiService api() {
        return RetrofitClient.getClient(context()).create(ApiService.class);
    }

    private List<Notification> serverNotices() {
        try {
            // Reads this user's notices synchronously; a network error fails the test.
            return api().getNotifications(1).execute().body().getNotifications();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private Notification notice(int id) {
        for (Notification n : serverNotices()) if (n.getId() == id) return n;
        throw new AssertionError("no notice " + id);
    }

    /** Clicks the nearest clickable view holding a text that equals this. */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull("\"" + text + "\" shown", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idles the main looper so work posted by the click runs before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // A hidden or gone view is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only a whole-text match counts; contentEquals compares the CharSequence without
        // converting it to a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                // Depth first, returning the first match found in child order.
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
