/*
 * Shows the signed-in borrower's borrowed books in a list filled by one network call, inside a
 * navigation drawer with a notification badge. onCreate wires the views and hands the transactions
 * list to the adapter. It reads the name and borrower id from the "UserPrefs" preferences, then
 * starts loadBorrowedBooks and a main-thread polling loop. Each load outcome clears and refills
 * that same list in place, then calls notifyDataSetChanged and updateEmptyState. The polling
 * runnable reposts itself until onDestroy removes it, and onRefreshRequested reloads the list.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BorrowedBooksActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RecyclerView rvBorrowedBooks;
    private TextView tvEmptyBorrowedBooks;
    private TextView tvBorrowedCountBadge;
    /**
     * Final and only ever cleared and refilled, never reassigned, so the instance given to the
     * adapter in onCreate is the one every load updates.
     */
    private final List<Transaction> transactions = new ArrayList<>();
    private BorrowedBookAdapter adapter;
    /**
     * Read from preferences in onCreate, and 0 when the key is absent; both the polling fetch and
     * the notifications popup use it.
     */
    private int borrowerId;

    /**
     * Bound to the main looper, so the polling runnable and the badge updates it triggers run on
     * the UI thread.
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    private Runnable pollingRunnable;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrowed_books);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        View btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        rvBorrowedBooks = findViewById(R.id.rvBorrowedBooks);
        tvEmptyBorrowedBooks = findViewById(R.id.tvEmptyBorrowedBooks);
        tvBorrowedCountBadge = findViewById(R.id.tvBorrowedCountBadge);
        rvBorrowedBooks.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BorrowedBookAdapter(this, transactions);
        rvBorrowedBooks.setAdapter(adapter);
        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        String fullName = sharedPref.getString("USER_NAME", "User");
        // Read before loadBorrowedBooks and startNotificationPolling, whose first fetch uses it.
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);
        setupNavigationDrawer(fullName);
        if (btnMenu != null) btnMenu.setOnClickListener(v -> { if(drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START); });
        
        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                NotificationHelper.showNotifications(BorrowedBooksActivity.this, v, borrowerId, this::updateNotifBadge));
        }
        
        // Closes an open drawer first. Otherwise the callback disables itself and re-dispatches
        // the back event so the default handling runs; while still enabled it would receive that
        // same event again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); }
            }
        });
        // Runs after the adapter is attached and borrowerId is set, because the callbacks notify
        // the adapter and polling needs the id.
        loadBorrowedBooks();
        startNotificationPolling();
    }

    // Refreshes the unread notification badge every 30 seconds until the activity is destroyed.
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override public void run() {
                NotificationHelper.fetchNotifications(BorrowedBooksActivity.this, borrowerId, count -> updateNotifBadge(count));
                // Reschedules right after fetchNotifications is called, without waiting for its
                // callback, so fetches start every 30 seconds whatever the response time.
                pollingHandler.postDelayed(this, 30_000);
            }
        };
        // The first run is posted with no delay, so the badge fills in at once and not 30 seconds
        // later.
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        // Looked up on each call instead of being cached in a field.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge == null) return;
        if (unreadCount > 0) {
            tvNotifBadge.setVisibility(View.VISIBLE);
            tvNotifBadge.setText(String.valueOf(unreadCount));
        } else {
            // INVISIBLE rather than GONE keeps the badge's layout space, so the bell frame does
            // not shift as the count hits zero.
            tvNotifBadge.setVisibility(View.INVISIBLE);
        }
    }

    private void setupNavigationDrawer(String fullName) {
        // Header views are only touched when a header exists, since getHeaderView(0) needs at
        // least one.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View headerView = navigationView.getHeaderView(0);
            TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
            TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);
            if (tvNavUserName != null) tvNavUserName.setText(fullName);
            // The isEmpty check keeps charAt(0) from throwing on an empty stored name. The default
            // "User" gives the avatar "U".
            if (tvNavAvatar != null && !fullName.isEmpty()) tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }
        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.nav_borrowed_books);
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                drawerLayout.closeDrawer(GravityCompat.START);
                // Only this screen's item reports true and so shows as selected. Selecting it
                // still goes through handleNavigation, which opens TransactionsActivity with the
                // BORROWED filter and finishes this activity.
                return item.getItemId() == R.id.nav_borrowed_books;
            });
        }
    }

    private void handleNavigation(int itemId) {
        // Logout returns early, before any intent is built, and leaves this activity running.
        if (itemId == R.id.nav_logout) { LogoutHelper.confirmAndLogout(this); return; }
        Class<?> activityClass = null; String filter = null;
        if (itemId == R.id.nav_dashboard) activityClass = DashboardActivity.class;
        else if (itemId == R.id.nav_account) activityClass = BorrowerAccountActivity.class;
        else if (itemId == R.id.nav_opac) activityClass = OpacActivity.class;
        else if (itemId == R.id.nav_ebook) activityClass = EBookSharingActivity.class;
        else if (itemId == R.id.nav_forum) activityClass = DiscussionForumActivity.class;
        else if (itemId == R.id.nav_borrowed_books) { activityClass = TransactionsActivity.class; filter = "BORROWED"; }
        else if (itemId == R.id.nav_my_reservations) { activityClass = TransactionsActivity.class; filter = "RESERVATION"; }
        else if (itemId == R.id.nav_reports) activityClass = LostDamageReportsActivity.class;
        else if (itemId == R.id.nav_fines) activityClass = OverdueFinesActivity.class;
        else if (itemId == R.id.nav_recommendations) activityClass = RecommendationsActivity.class;
        else if (itemId == R.id.nav_cart) activityClass = MyCartActivity.class;
        // An id not listed above leaves activityClass null, so nothing starts and this activity
        // stays open.
        if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            if (filter != null) intent.putExtra("FILTER", filter);
            // finish() keeps this screen off the back stack, so Back from the new screen does not
            // return here.
            startActivity(intent); finish();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable ends the self-reposting loop. Otherwise it would keep
        // polling after the activity is gone.
        if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
    }

    private void loadBorrowedBooks() {
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        Call<BorrowedBooksResponse> call = apiService.getBorrowedBooks();
        call.enqueue(new Callback<BorrowedBooksResponse>() {
            @Override
            public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                // A successful response whose body holds a null list is treated the same as an
                // empty list.
                if (response.isSuccessful() && response.body() != null) {
                    List<Transaction> borrowedBooks = response.body().getBorrowedBooks();
                    transactions.clear();
                    if (borrowedBooks != null) transactions.addAll(borrowedBooks);
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else {
                    Log.e("BORROWED_BOOKS", "API ERROR: HTTP " + response.code());
                    // string() can throw on reading the body, so it is wrapped and only printed.
                    if (response.errorBody() != null) try { Log.e("BORROWED_BOOKS", response.errorBody().string()); } catch (Exception e) { e.printStackTrace(); }
                    // Failed HTTP responses, like network failures below, clear the list so no
                    // earlier results stay visible.
                    transactions.clear();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                Log.e("BORROWED_BOOKS", "REQUEST FAILED", t);
                transactions.clear();
                adapter.notifyDataSetChanged();
                updateEmptyState();
            }
        });
    }

    private void updateEmptyState() {
        if (tvBorrowedCountBadge != null) {
            int count = transactions.size();
            // Singular only for exactly one: 1 gives "1 Book", while 0 and 3 give "0 Books" and "3
            // Books".
            tvBorrowedCountBadge.setText(count + (count == 1 ? " Book" : " Books"));
        }
        // Exactly one of the list and the empty-state text is visible after each load.
        if (transactions.isEmpty()) {
            rvBorrowedBooks.setVisibility(View.GONE);
            tvEmptyBorrowedBooks.setVisibility(View.VISIBLE);
        } else {
            rvBorrowedBooks.setVisibility(View.VISIBLE);
            tvEmptyBorrowedBooks.setVisibility(View.GONE);
        }
    }
    /**
     * A refresh from the base class repeats the same load, which replaces the list's contents.
     */
    @Override protected void onRefreshRequested() { loadBorrowedBooks(); }
}
