/*
 * Shows the signed-in borrower's lost/damage incident reports, split between a Pending tab and a
 * History tab, and lets the borrower withdraw a report. loadReports fetches the whole list into
 * allReports. applyFilter then picks the subset matching showHistoryTab, pushes it into the
 * adapter, toggles the empty state and refreshes the tab labels through updateToggleUI. Cancelling
 * goes through a confirmation dialog, then an API call, then a fresh load so both tabs reflect the
 * new status. Separately, a Handler repeats a notification fetch every 30 seconds to keep the
 * toolbar badge current until onDestroy removes it.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LostDamageReportsActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View btnNotificationsFrame;

    private RecyclerView rvReports;
    private View emptyState;
    private ReportAdapter adapter;
    /**
     * Read from UserPrefs in onCreate; it is 0 when no borrower id was stored, and that 0 is still
     * sent to the reports and notification calls.
     */
    private int borrowerId;

    /**
     * Runs the notification polling loop; pollingRunnable reposts itself on this handler, so the
     * loop only stops when onDestroy removes it.
     */
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;

    /**
     * Full, unfiltered list from the last successful load; tab counts come from it and each tab
     * view is a filtered copy, so switching tabs never hits the network.
     */
    private List<Report> allReports = new ArrayList<>();
    private TextView tvToggleActive, tvToggleHistory;
    /**
     * false shows PENDING reports, true shows every other status; the screen starts on the Pending
     * tab.
     */
    private boolean showHistoryTab = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_damage_reports);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        btnMenu.setOnClickListener(v -> {
            if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
        });

        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v -> {
                // Passes updateNotifBadge so the helper can hand a new unread count back to this
                // screen's badge.
                NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge);
            });
        }

        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId(), item.getTitle().toString());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for this screen's own entry keeps it checked; other entries
            // navigate away in handleNavigation and are not marked selected.
            return item.getItemId() == R.id.nav_reports;
        });

        navigationView.setCheckedItem(R.id.nav_reports);

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }

        rvReports = findViewById(R.id.rvReports);
        emptyState = findViewById(R.id.emptyReportsState);

        View btnEmptyReports = findViewById(R.id.btnReportsEmptyAction);
        if (btnEmptyReports != null) {
            btnEmptyReports.setOnClickListener(v -> {
                Intent intent = new Intent(this, TransactionsActivity.class);
                // Opens TransactionsActivity with FILTER set to BORROWED, the same extra the
                // drawer's Borrowed Books entry sends.
                intent.putExtra("FILTER", "BORROWED");
                startActivity(intent);
            });
        }

        rvReports.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; its cancel action routes to confirmCancelReport, so every
        // withdrawal asks for confirmation first.
        adapter = new ReportAdapter(new ArrayList<>(), this::confirmCancelReport);
        rvReports.setAdapter(adapter);

        tvToggleActive = findViewById(R.id.tvReportToggleActive);
        tvToggleHistory = findViewById(R.id.tvReportToggleHistory);

        // Tab taps only flip the flag and refilter the cached list; no request is made.
        if (tvToggleActive != null) tvToggleActive.setOnClickListener(v -> { showHistoryTab = false; applyFilter(); });
        if (tvToggleHistory != null) tvToggleHistory.setOnClickListener(v -> { showHistoryTab = true; applyFilter(); });

        // The first load runs while allReports is empty, so skeleton placeholders show until the
        // response arrives.
        loadReports();

        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (drawerLayout != null
                                && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            // Disabling this callback before re-dispatching lets the back press
                            // fall through to the default handling; left enabled, the dispatch
                            // would come straight back here.
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    }
                }
        );
        startNotificationPolling();
    }

    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run fetches the unread count and then schedules itself 30000 ms later, so
                // the badge refreshes every 30 seconds while the activity lives.
                NotificationHelper.fetchNotifications(LostDamageReportsActivity.this, borrowerId, unreadCount -> updateNotifBadge(unreadCount));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        // Posting without delay makes the first fetch happen at once rather than after 30 seconds.
        pollingHandler.post(pollingRunnable);
    }

    @Override
    protected void onLiveUpdate() {
        // Reloads the report list whenever this hook fires, keeping both tabs in step with the
        // server.
        loadReports();
    }

    private void loadReports() {
        // Skeleton rows appear only when nothing is cached; reloads after a cancel or live update
        // keep the current rows visible instead of flashing placeholders.
        if (allReports.isEmpty()) {
            if (emptyState != null) emptyState.setVisibility(View.GONE);

            SkeletonUtil.showInList(rvReports, R.layout.item_skeleton_card, 3);
        }

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getIncidentReports(borrowerId).enqueue(new Callback<List<Report>>() {
            @Override
            public void onResponse(@NonNull Call<List<Report>> call, @NonNull Response<List<Report>> response) {
                // A non-2xx response or empty body is treated as no reports, so the lists clear
                // and the empty state shows rather than keeping stale data.
                allReports = (response.isSuccessful() && response.body() != null)
                        ? response.body() : new ArrayList<>();
                applyFilter();
            }

            @Override
            public void onFailure(@NonNull Call<List<Report>> call, @NonNull Throwable t) {

                // On a network failure allReports keeps its previous contents; only the skeleton
                // is removed and an error is shown.
                SkeletonUtil.hideInList(rvReports);
                SnackbarUtil.showError(findViewById(android.R.id.content),
                        "Failed to load reports.");
            }
        });
    }

    private void confirmCancelReport(Report report) {
        // Fallbacks keep the message readable when fields are missing; a null type and title give
        // "Your incident report for "this book" will be withdrawn...".
        String title = report.getTitle() != null ? report.getTitle() : "this book";
        String type = report.getReportType() != null ? report.getReportType().toLowerCase() : "incident";

        new MaterialAlertDialogBuilder(this)
                .setTitle("Cancel this report?")
                .setMessage("Your " + type + " report for \"" + title + "\" will be withdrawn " +
                        "and the librarian will be notified. You can report the book again later if needed.")
                .setNegativeButton("Keep Report", null)
                .setPositiveButton("Yes, Cancel", (dialog, which) -> cancelReport(report))
                .show();
    }

    private void cancelReport(Report report) {
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.cancelIncidentReport(report.getIncidentId()).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Report cancelled.");
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Could not cancel the report."));
                }
                // Reloads after both success and a server error, so the list shows whatever status
                // the server now holds; a network failure does not reload.
                loadReports();
            }
            @Override
            public void onFailure(@NonNull Call<ApiResponse> call, @NonNull Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Connection error: " + t.getMessage());
            }
        });
    }

    private void applyFilter() {

        // The skeleton is hidden here because both the load-success path and tab switches run
        // through this method.
        SkeletonUtil.hideInList(rvReports);

        List<Report> filtered = new ArrayList<>();
        for (Report r : allReports) {
            // Anything not PENDING counts as history, including a null status; with two PENDING
            // reports and one of any other status, Pending lists two and History one.
            boolean isHistory = (r.getStatus() != Report.Status.PENDING);
            if (isHistory == showHistoryTab) {
                filtered.add(r);
            }
        }
        adapter.updateList(filtered);

        // When either view is missing from the layout this block is skipped, and the list stays
        // visible even when empty.
        if (emptyState != null && rvReports != null) {
            boolean isEmpty = filtered.isEmpty();
            emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            rvReports.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }

        updateToggleUI();
    }

    private void updateToggleUI() {
        if (tvToggleActive == null || tvToggleHistory == null) return;

        // Counts come from allReports, not the filtered list, so both labels show totals on either
        // tab; 2 pending and 5 others give "Pending (2)" and "History (5)".
        int activeCount = 0, historyCount = 0;
        for (Report r : allReports) {
            if (r.getStatus() == Report.Status.PENDING) activeCount++;
            else historyCount++;
        }

        tvToggleActive.setText("Pending (" + activeCount + ")");
        tvToggleHistory.setText("History (" + historyCount + ")");

        int blueText  = Color.parseColor("#004D9E");
        int grayText  = Color.parseColor("#64748B");

        // Exactly one chip gets the blue outline and blue text; the other has its background
        // cleared and gray text.
        if (showHistoryTab) {
            tvToggleActive.setBackground(null);
            tvToggleActive.setTextColor(grayText);

            tvToggleHistory.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleHistory.setTextColor(blueText);
        } else {
            tvToggleHistory.setBackground(null);
            tvToggleHistory.setTextColor(grayText);

            tvToggleActive.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleActive.setTextColor(blueText);
        }
    }

    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout when the count
                // is zero or negative.
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback breaks the 30-second loop; otherwise the handler would keep
        // rescheduling it after the activity is destroyed.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    private void handleNavigation(int itemId, String title) {
        // Logout returns early without finishing this screen; confirmAndLogout handles what
        // follows.
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
            return;
        }
        // Selecting the current screen's entry does nothing.
        if (itemId == R.id.nav_reports) {
            return;
        }
        // An id matching none of the branches leaves targetClass null, so nothing happens.
        Class<?> targetClass = null;
        String filterType = null;
        if (itemId == R.id.nav_dashboard) {
            targetClass = DashboardActivity.class;
        } else if (itemId == R.id.nav_borrowed_books) {
            targetClass = TransactionsActivity.class;
            filterType = "BORROWED";
        } else if (itemId == R.id.nav_my_reservations) {
            targetClass = TransactionsActivity.class;
            filterType = "RESERVATION";
        } else if (itemId == R.id.nav_account) {
            targetClass = BorrowerAccountActivity.class;
        } else if (itemId == R.id.nav_opac) {
            targetClass = OpacActivity.class;
        } else if (itemId == R.id.nav_ebook) {
            targetClass = EBookSharingActivity.class;
        } else if (itemId == R.id.nav_forum) {
            targetClass = DiscussionForumActivity.class;
        } else if (itemId == R.id.nav_fines) {
            targetClass = OverdueFinesActivity.class;
        } else if (itemId == R.id.nav_recommendations) {
            targetClass = RecommendationsActivity.class;
        } else if (itemId == R.id.nav_cart) {
            targetClass = MyCartActivity.class;
        }
        if (targetClass != null) {
            Intent intent = new Intent(this, targetClass);
            if (filterType != null) intent.putExtra("FILTER", filterType);
            startActivity(intent);
            // finish() replaces this screen instead of stacking it, so pressing back from the new
            // screen does not return here.
            finish();
        }
    }
}
