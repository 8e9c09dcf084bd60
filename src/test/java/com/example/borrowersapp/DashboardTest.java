/*
 * Robolectric tests for the dashboard and the navigation drawer. Each test signs in through the
 * base class and waits for text that loads asynchronously. It then checks the counters, badges and
 * notification-permission flow, and checks that clicks and drawer items start the expected
 * activity with the expected FILTER extra. ITEMS and TARGETS are parallel arrays, walked by index
 * in the drawer test. The helpers return a TextView's text only while it is visible, so null means
 * hidden. nextStarted idles the main looper and skips permission-request intents, so only screen
 * launches are compared.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** J6 dashboard, J7 drawer and header. */
public class DashboardTest extends AppTestBase {

    /**
     * Index k pairs a drawer item with TARGETS[k], so both arrays must keep the same order and
     * length (eleven each). nav_my_reservations and nav_borrowed_books both lead to
     * TransactionsActivity and are told apart only by the FILTER extra.
     */
    private static final int[] ITEMS = {R.id.nav_dashboard, R.id.nav_account, R.id.nav_opac, R.id.nav_ebook,
            R.id.nav_forum, R.id.nav_cart, R.id.nav_my_reservations, R.id.nav_borrowed_books, R.id.nav_reports,
            R.id.nav_fines, R.id.nav_recommendations};
    private static final Class<?>[] TARGETS = {DashboardActivity.class, BorrowerAccountActivity.class,
            OpacActivity.class, EBookSharingActivity.class, DiscussionForumActivity.class, MyCartActivity.class,
            TransactionsActivity.class, TransactionsActivity.class, LostDamageReportsActivity.class,
            OverdueFinesActivity.class, RecommendationsActivity.class};

    // J6

    @Test
    public void dashboardShowsTheBorrowersData() {
        DashboardActivity dash = signIn("juan", "Password123!");
        // The fines amount and the recommendation reason arrive asynchronously, so both are
        // awaited before screenTexts takes a single snapshot of the screen.
        waitForText(dash, "₱30.00");
        waitForText(dash, "Because you borrowed Computer Science books");
        String s = screenTexts(dash);
        for (String t : new String[]{"Juan Dela Cruz", "Unique ID: 2021-00123", "Clean Code\n", "Overdue",
                "Introduction to Algorithms x2", "A Brief History of Time", "Ready for Pickup", "Recommended for you"}) {
            // The expected string is the failure message, so a failure names the missing text.
            assertTrue(t, s.contains(t));
        }
        // text() returns null for a hidden counter, so a hidden view fails here rather than
        // passing on stale text.
        assertEquals("3", text(dash, R.id.tvBorrowedCount)); // 501 and the two copies of 502/503
        assertEquals("2", text(dash, R.id.tvReservedCount)); // pending 401, ready 402
        // This title belongs only to reservations that are claimed or cancelled, so its absence
        // shows that those states are left off the dashboard.
        assertFalse("claimed and cancelled reservations", s.contains("Guns, Germs, and Steel"));
        // The notification permission is asked for.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(dash).getLastRequestedPermission().requestedPermissions));
        // The fines card is clicked last, after the permission request has been read, so follow
        // sees the screen launch.
        click(dash, R.id.cardStatFines);
        follow(dash, OverdueFinesActivity.class);
    }

    /** Every shortcut on the dashboard opens its screen. */
    @Test
    public void shortcutsOpenTheirScreens() {
        DashboardActivity dash = signIn("juan", "Password123!");
        waitForText(dash, "A Brief History of Time");
        // Each row holds the view to click (an id or a View already found), the activity class
        // that must start, and the FILTER extra, where null means no extra. The last two rows are
        // the first reservation row and the parent of the tagged cart badge, which is the
        // clickable top-bar cart.
        Object[][] cases = {
                {R.id.cardStatBorrowed, TransactionsActivity.class, "BORROWED"},
                {R.id.cardStatReserved, TransactionsActivity.class, "RESERVATION"},
                {R.id.cardStatFines, OverdueFinesActivity.class, null},
                {R.id.btnDashExplore, OpacActivity.class, null},
                {R.id.btnDashCart, MyCartActivity.class, null},
                {R.id.btnDashViewReservations, TransactionsActivity.class, "RESERVATION"},
                {R.id.btnDashViewRecommendations, RecommendationsActivity.class, null},
                {R.id.profileDropdown, BorrowerAccountActivity.class, null},
                {((ViewGroup) dash.findViewById(R.id.reservationRowContainer)).getChildAt(0), TransactionsActivity.class, "RESERVATION"},
                {dash.getWindow().getDecorView().findViewWithTag("topbar_cart_badge").getParent(), MyCartActivity.class, null}};
        for (Object[] c : cases) {
            // Integer entries are resolved through findViewById; any other entry is already the
            // view.
            View v = c[0] instanceof Integer ? dash.findViewById((Integer) c[0]) : (View) c[0];
            v.performClick();
            // The first sign-in also requests POST_NOTIFICATIONS; nextStarted skips that request,
            // so the first intent read is the screen launch.
            Intent i = nextStarted(dash);
            // c[0].toString() is the failure message, so a failure identifies the case.
            assertEquals(c[0].toString(), ((Class<?>) c[1]).getName(), i.getComponent().getClassName());
            // When the expected value is null, this asserts that no FILTER extra was sent.
            assertEquals(c[0].toString(), c[2], i.getStringExtra("FILTER"));
        }
    }

    /** Asked once; later a settings hint at most once a day; nothing once allowed. */
    @Test
    public void notificationPermissionIsAskedOnceThenHintedDaily() {
        DashboardActivity first = signIn("juan", "Password123!");
        // The first launch requests the permission with request code 701 and records
        // ASKED_NOTIFICATION_PERMISSION in AppPrefs.
        assertEquals(701, shadowOf(first).getLastRequestedPermission().requestCode);
        SharedPreferences appPrefs = first.getSharedPreferences("AppPrefs", 0);
        assertTrue(appPrefs.getBoolean("ASKED_NOTIFICATION_PERMISSION", false));

        // The flag is now set, so a second launch makes no request and shows the settings hint
        // instead.
        DashboardActivity second = launch(DashboardActivity.class);
        assertNull(shadowOf(second).getLastRequestedPermission());
        waitForDialogText("Turn on phone notifications");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = nextStarted(second);
        // The hint's positive button opens the app-notification settings page for this package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context().getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The dialog count taken here must be unchanged after the next two launches. The first of
        // them falls within a day of the hint. Resetting NOTIFICATION_HINT_AT to 0 before the
        // second moves the hint time out of the day window, so only the granted permission can
        // suppress that hint.
        int dialogs = ShadowDialog.getShownDialogs().size();
        launch(DashboardActivity.class); // within the day: no hint
        appPrefs.edit().putLong("NOTIFICATION_HINT_AT", 0L).apply();
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DashboardActivity allowed = launch(DashboardActivity.class); // allowed: neither
        assertNull(shadowOf(allowed).getLastRequestedPermission());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    // J7

    @Test
    public void drawerBadgesBellAndPullToRefresh() throws Exception {
        DashboardActivity dash = signIn("juan", "Password123!");
        NavigationView nav = dash.findViewById(R.id.nav_view);
        // Only the fines badge is awaited; the other drawer badges and the cart badge are read
        // right after without waiting.
        waitUntil("the menu badges", () -> "1".equals(badge(nav, R.id.nav_fines)));
        assertEquals("1", badge(nav, R.id.nav_borrowed_books)); // overdue Clean Code
        assertEquals("1", badge(nav, R.id.nav_my_reservations)); // ready Noli Me Tangere
        assertEquals("1", cartBadge(dash));
        // The bell badge fills separately, so it gets its own wait.
        waitUntil("the bell badge", () -> "2".equals(text(dash, R.id.tvNotifBadge)));

        // The bell popup lists the latest notices.
        click(dash, R.id.btnNotificationsFrame);
        // The bell opens a PopupWindow, so its content is reached through the application shadow's
        // latest popup.
        View popup = shadowOf((android.app.Application) context()).getLatestPopupWindow().getContentView();
        waitUntil("the popup", () -> texts(popup).contains("E-book Approved"));
        // find walks the popup tree depth-first to reach the "Mark all as read" TextView.
        find(popup, v -> v instanceof TextView && "Mark all as read".contentEquals(((TextView) v).getText())).performClick();
        // The badge counts as cleared when its view is hidden, which makes text() return null.
        waitUntil("the bell badge to clear", () -> text(dash, R.id.tvNotifBadge) == null);
        ApiService api = RetrofitClient.getClient(dash).create(ApiService.class);
        // The server is queried directly, so the read state is checked on the server and not only
        // on screen.
        for (Notification n : api.getNotifications(1).execute().body().getNotifications()) assertTrue(n.isRead());

        // Another device cancels a reservation and fills the cart; a pull reloads page and badges.
        assertTrue(api.cancelReservation(401).execute().isSuccessful());
        // Both changes go through a separate API client, so the screen can show them only after a
        // reload.
        assertTrue(api.addToCart(new CartAddRequest("9780134685991", 1)).execute().isSuccessful());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) find(dash.getWindow().getDecorView(), v -> v instanceof SwipeRefreshLayout);
        // The private mListener field of SwipeRefreshLayout is read by reflection, and onRefresh
        // is called directly in place of a pull gesture. A change to that field name in the
        // library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Cancelling 401 takes the reserved count from 2 to 1; the added book takes the cart badge
        // from 1 to 2.
        waitUntil("the reserved count to drop", () -> "1".equals(text(dash, R.id.tvReservedCount)));
        waitUntil("the cart badge to rise", () -> "2".equals(cartBadge(dash)));
        assertFalse(screenTexts(dash).contains("A Brief History of Time"));

        // performIdentifierAction runs the drawer's selection handler as a tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_fines, 0);
        follow(dash, OverdueFinesActivity.class);
    }

    /** Each drawer screen's own handler: every item opens its screen (or stays, where it is that screen). */
    @Test
    public void everyDrawerScreenOpensTheRightScreens() {
        DashboardActivity dash = signIn("juan", "Password123!");
        // OPEN_POST_TITLE makes the forum open that post, so follow can capture
        // DiscussionDetailsActivity as one of the screens to test.
        Intent forumWithPost = new Intent(context(), DiscussionForumActivity.class)
                .putExtra("OPEN_POST_TITLE", "Review: Noli Me Tangere");
        DiscussionForumActivity forum = launch(DiscussionForumActivity.class, forumWithPost);
        Activity[] screens = {dash, forum, follow(forum, DiscussionDetailsActivity.class),
                launch(BorrowerAccountActivity.class), launch(OpacActivity.class),
                launch(EBookSharingActivity.class), launch(MyCartActivity.class),
                launch(TransactionsActivity.class, new Intent(context(), TransactionsActivity.class).putExtra("FILTER", "RESERVATION")),
                launch(BorrowedBooksActivity.class), launch(LostDamageReportsActivity.class),
                launch(OverdueFinesActivity.class), launch(RecommendationsActivity.class),
                launch(NotificationsActivity.class),
                launch(ReportIncidentActivity.class, new Intent(context(), ReportIncidentActivity.class)
                        .putExtra("TRANSACTION_ID", 501).putExtra("BOOK_TITLE", "Clean Code")),
                launch(BookDetailsActivity.class, new Intent(context(), BookDetailsActivity.class)
                        .putExtra("BOOK_ISBN", "9780134685991").putExtra("BOOK_TITLE", "Effective Java"))};
        // Items that open nothing here because the screen closes back to that place or belongs to it.
        List<String> stays = Arrays.asList("NotificationsActivity nav_dashboard",
                "DiscussionDetailsActivity nav_forum", "ReportIncidentActivity nav_reports");
        // Each screen is tested against every drawer item.
        for (Activity screen : screens) {
            shadowOf(Looper.getMainLooper()).idle();
            // Intents started during launch are drained first, so only intents started by a drawer
            // item are inspected.
            while (shadowOf(screen).getNextStartedActivity() != null) { /* drain */ }
            NavigationView nav = screen.findViewById(R.id.nav_view);
            for (int k = 0; k < ITEMS.length; k++) {
                nav.getMenu().performIdentifierAction(ITEMS[k], 0);
                shadowOf(Looper.getMainLooper()).idle();
                Intent i = shadowOf(screen).getNextStartedActivity();
                // This key has the form "ActivitySimpleName itemEntryName", the same form as the
                // entries in stays.
                String what = screen.getClass().getSimpleName() + " " + screen.getResources().getResourceEntryName(ITEMS[k]);
                if (i == null) {
                    // No launch is allowed only when the item targets the current screen, or when
                    // the pair is listed in stays.
                    assertTrue(what + " opened nothing", TARGETS[k] == screen.getClass() || stays.contains(what));
                    continue;
                }
                assertEquals(what, TARGETS[k].getName(), i.getComponent().getClassName());
                String filter = i.getStringExtra("FILTER");
                // The reservations item must send RESERVATION; the borrowed item may send BORROWED
                // or nothing; every other item must send no filter.
                if (ITEMS[k] == R.id.nav_my_reservations) assertEquals(what, "RESERVATION", filter);
                else if (ITEMS[k] == R.id.nav_borrowed_books) assertTrue(what, filter == null || filter.equals("BORROWED"));
                else assertNull(what, filter);
            }
        }
    }

    /** Badge counts from menu-badges: 0 hides, above 99 shows "99+". */
    @Test
    public void menuBadgesShowCountsAndCapAt99() {
        DashboardActivity dash = signIn("juan", "Password123!");
        NavigationView nav = dash.findViewById(R.id.nav_view);
        SharedPreferences prefs = dash.getSharedPreferences("UserPrefs", 0);
        // The badges, the first notification poll (a stored last-notification id above 0) and the
        // cart badge are awaited. The handcrafted response applied next then lands after the
        // initial loads.
        waitUntil("the badges and first poll", () -> "1".equals(badge(nav, R.id.nav_fines))
                && prefs.getInt(LiveUpdateManager.PREF_LAST_NOTIFICATION_ID, 0) > 0 && "1".equals(cartBadge(dash)));
        // Traced values: overdueBooks 2 shows "2", readyForPickup 150 shows "99+", unpaidFines 0
        // hides the badge, and cartCount 100 shows "99+".
        MenuBadgeResponse body = new Gson().fromJson("{\"success\":true,\"overdueBooks\":2,\"readyForPickup\":150,"
                + "\"unpaidFines\":0,\"cartCount\":100}", MenuBadgeResponse.class);
        MenuBadgeHelper.apply(dash, body);
        assertEquals("2", badge(nav, R.id.nav_borrowed_books));
        assertEquals("99+", badge(nav, R.id.nav_my_reservations));
        assertNull(badge(nav, R.id.nav_fines));
        assertEquals("99+", cartBadge(dash));
        // 99 is shown as "99", so the cap applies only above 99.
        MenuBadgeHelper.apply(dash, new Gson().fromJson("{\"success\":true,\"cartCount\":99}", MenuBadgeResponse.class));
        assertEquals("99", cartBadge(dash));
    }

    // helpers

    private static String text(Activity a, int id) {
        TextView t = a.findViewById(id);
        // null for INVISIBLE or GONE lets callers treat null as hidden.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** The drawer item's badge text, or null while hidden. */
    private static String badge(NavigationView nav, int item) {
        // Each drawer item's badge is its action view, which must be a TextView.
        TextView t = (TextView) nav.getMenu().findItem(item).getActionView();
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static String cartBadge(Activity a) {
        // The top-bar cart badge has no id here and is located by its view tag.
        TextView t = a.getWindow().getDecorView().findViewWithTag("topbar_cart_badge");
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private Intent nextStarted(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /**
     * Depth-first pre-order search; the root itself can match, the first hit wins, and null means
     * no view matched.
     */
    private static View find(View v, java.util.function.Predicate<View> test) {
        if (test.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), test);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
