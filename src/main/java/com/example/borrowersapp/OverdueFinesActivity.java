/*
 * Loads the signed-in borrower's fines with one request and fills the totals, an overdue list and
 * a payment history list, each row opening FineDetailsSheet. loadFines runs on create and again on
 * every live update; the loaded flag decides whether skeleton rows appear and whether a failure
 * may clear the lists. The screen also drives the shared drawer and the header bell: a handler
 * fetches the unread count every 30 s, and the bell popup reports counts to the same
 * updateNotifBadge. Moving to another screen from the drawer finishes this one.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The borrower's fines: the outstanding total, the overdue books whose fine is still growing, and
 * the fine records with their payments. A row opens FineDetailsSheet.
 */
public class OverdueFinesActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View btnNotificationsFrame;

    /**
     * Bound in onCreate after setContentView; every later method assumes they are set.
     */
    private TextView tvTotalOutstanding, tvTotalPaid;
    private TextView tvOverdueHeading, tvHistoryHeading;
    private LinearLayout llOverdueFines, llFineHistory;
    private TextView tvOverdueEmpty, tvHistoryEmpty;
    /**
     * Read once in onCreate and used by the fines request, the polling and the bell popup.
     */
    private int borrowerId;

    /** False until the first answer arrives; only then are skeleton rows shown. */
    private boolean loaded = false;

    /**
     * Created during construction on the main thread, so the polling runnable runs there.
     */
    private Handler pollingHandler = new Handler();
    /**
     * Set in startNotificationPolling and removed in onDestroy.
     */
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overdue_fines);

        // The signed-in borrower's id and name come from this private preferences file.
        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // 0 when no borrower is stored; requests are still sent with that id.
        borrowerId = prefs.getInt("BORROWER_ID", 0);
        // The "User" default keeps the avatar letter available when no name is stored.
        String fullName = prefs.getString("USER_NAME", "User");

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        btnMenu.setOnClickListener(v -> {
            if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
        });

        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v -> {
                // The tapped frame anchors the popup, and counts it reports update the badge.
                NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge);
            });
        }

        // The returned value tells the view whether to show the item as selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Only this screen's item stays checked; the others open another screen.
            return item.getItemId() == R.id.nav_fines;
        });

        // Marks the Fines item as the current screen.
        navigationView.setCheckedItem(R.id.nav_fines);

        // The header and each view in it are checked for null before use.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
            TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);
            if (tvNavUserName != null) tvNavUserName.setText(fullName);
            if (tvNavAvatar != null && !fullName.isEmpty()) {
                // First character, upper-cased with Locale.ROOT: a name starting with "j" shows
                // "J". An empty stored name is skipped.
                tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
            }
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }

        tvTotalOutstanding = findViewById(R.id.tvTotalOutstanding);
        tvTotalPaid = findViewById(R.id.tvTotalPaid);
        tvOverdueHeading = findViewById(R.id.tvOverdueHeading);
        tvHistoryHeading = findViewById(R.id.tvHistoryHeading);
        llOverdueFines = findViewById(R.id.llOverdueFines);
        llFineHistory = findViewById(R.id.llFineHistory);
        tvOverdueEmpty = findViewById(R.id.tvOverdueEmpty);
        tvHistoryEmpty = findViewById(R.id.tvHistoryEmpty);

        // First load; loaded is still false, so skeleton rows appear.
        loadFines();

        // Back first closes an open drawer; only a second press leaves the screen.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (drawerLayout != null
                                && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            // Disabled first, so the re-dispatch runs the default back action.
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    }
                }
        );
        // Starts after the rest of the screen is set up.
        startNotificationPolling();
    }

    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // The fetch is asynchronous; the next run is scheduled whether or not it succeeds.
                NotificationHelper.fetchNotifications(OverdueFinesActivity.this, borrowerId, unreadCount -> updateNotifBadge(unreadCount));
                // Every 30 s until onDestroy removes it.
                pollingHandler.postDelayed(this, 30000);
            }
        };
        // post rather than postDelayed, so the first count is fetched at once.
        pollingHandler.post(pollingRunnable);
    }

    @Override
    protected void onLiveUpdate() {
        // Repeats the load; with loaded true, the rows stay until the new answer replaces them.
        loadFines();
    }

    private void loadFines() {
        // Skeletons only before the first answer; later refreshes keep the rows until the new
        // ones arrive.
        if (!loaded) {
            SkeletonUtil.showInContainer(llOverdueFines, R.layout.item_skeleton_row, 2);
            SkeletonUtil.showInContainer(llFineHistory, R.layout.item_skeleton_row, 2);
        }

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getFines(borrowerId).enqueue(new Callback<FineResponse>() {
            @Override
            public void onResponse(@NonNull Call<FineResponse> call, @NonNull Response<FineResponse> response) {
                // A reply that reaches a finishing activity is dropped.
                if (isFinishing()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // Set before rows are drawn, so from now on failures leave the shown rows in
                    // place.
                    loaded = true;
                    showFines(response.body());
                } else {
                    // Clears only skeletons; the snackbar carries the server's message or the
                    // fallback.
                    clearSkeletons();
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Failed to load fines."));
                }
            }

            @Override
            public void onFailure(@NonNull Call<FineResponse> call, @NonNull Throwable t) {
                if (isFinishing()) return;
                clearSkeletons();
                // A network failure shows a fixed message instead of a server reason.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load fines.");
            }
        });
    }

    /** Removes skeleton rows when nothing has loaded yet; loaded rows stay. */
    private void clearSkeletons() {
        if (loaded) return;
        llOverdueFines.removeAllViews();
        llFineHistory.removeAllViews();
    }

    private void showFines(FineResponse body) {
        // The totals are shown as sent, not summed from the lists.
        tvTotalOutstanding.setText(FineDetailsSheet.peso(body.getTotalOutstanding()));
        // Both totals come straight from the reply.
        tvTotalPaid.setText("Total paid: " + FineDetailsSheet.peso(body.getTotalPaid()));

        llOverdueFines.removeAllViews();
        List<FineResponse.OverdueFine> overdue = body.getOverdueBooks();
        // A null list counts as zero, so the heading reads "(0)" and the empty text shows.
        int overdueCount = overdue != null ? overdue.size() : 0;
        if (overdue != null) {
            for (FineResponse.OverdueFine fine : overdue) {
                // Example: 1 gives "1 day overdue", 3 gives "3 days overdue".
                int days = fine.getDaysOverdue();
                String detail = "Due " + FineDetailsSheet.day(fine.getDueDate()) + " \u2022 "
                        + days + (days == 1 ? " day" : " days") + " overdue";
                // Where no late fine applies the book is still listed, without an amount.
                String amount = fine.fineApplies() ? FineDetailsSheet.peso(fine.getFineAmount()) : "No fine";
                // Every overdue row gets the same "Overdue" badge; only the amount column varies.
                addRow(llOverdueFines, fine.getBook(), detail, amount, "Overdue",
                        Color.parseColor("#B42318"), R.drawable.bg_badge_soft_red,
                        v -> FineDetailsSheet.show(this, fine));
            }
        }
        tvOverdueHeading.setText("Overdue Books (" + overdueCount + ")");
        tvOverdueEmpty.setVisibility(overdueCount == 0 ? View.VISIBLE : View.GONE);

        llFineHistory.removeAllViews();
        List<FineResponse.FinePayment> history = body.getPaymentHistory();
        int historyCount = history != null ? history.size() : 0;
        if (history != null) {
            for (FineResponse.FinePayment fine : history) {
                // The return date is preferred; the due date is only shown for an unreturned book.
                String detail = fine.getReturnDate() != null
                        ? "Returned " + FineDetailsSheet.day(fine.getReturnDate())
                        : "Due " + FineDetailsSheet.day(fine.getDueDate());
                // A blank penalty type adds nothing, so no stray bullet appears.
                if (fine.getPenaltyType() != null && !fine.getPenaltyType().trim().isEmpty()) {
                    detail += " \u2022 " + fine.getPenaltyType().trim();
                }
                // Same order as the sheet: waived beats paid.
                String status;
                int color, background;
                if (fine.isWaived()) {
                    status = "Waived"; color = Color.parseColor("#475569"); background = R.drawable.bg_date_box;
                } else if (fine.isPaid()) {
                    status = "Paid"; color = Color.parseColor("#167044"); background = R.drawable.bg_badge_soft_green;
                } else if (fine.getAmountPaid() > 0) {
                    status = "Partially paid"; color = Color.parseColor("#8A5A00"); background = R.drawable.bg_badge_soft_amber;
                } else {
                    status = "Unpaid"; color = Color.parseColor("#B42318"); background = R.drawable.bg_badge_soft_red;
                }
                // The amount column always shows the total fine, whatever the status.
                addRow(llFineHistory, fine.getBook(), detail, FineDetailsSheet.peso(fine.getTotalFine()), status,
                        color, background, v -> FineDetailsSheet.show(this, fine));
            }
        }
        tvHistoryHeading.setText("Payment History (" + historyCount + ")");
        tvHistoryEmpty.setVisibility(historyCount == 0 ? View.VISIBLE : View.GONE);
    }

    private void addRow(LinearLayout container, Transaction.Book book, String detail, String amount,
                        String status, int statusColor, int statusBackground, View.OnClickListener onClick) {
        // Inflated against the container without attaching, so it gets the container's layout
        // params and is added once below.
        View row = LayoutInflater.from(this).inflate(R.layout.item_fine_row, container, false);
        ((TextView) row.findViewById(R.id.tvFineTitle))
                .setText(book != null && book.getTitle() != null ? book.getTitle() : "Unknown book");
        ((TextView) row.findViewById(R.id.tvFineDetail)).setText(detail);
        ((TextView) row.findViewById(R.id.tvFineAmount)).setText(amount);
        TextView tvStatus = row.findViewById(R.id.tvFineStatus);
        tvStatus.setText(status);
        tvStatus.setTextColor(statusColor);
        tvStatus.setBackgroundResource(statusBackground);
        // A missing book passes a null cover URL.
        FineCover.load((ImageView) row.findViewById(R.id.ivFineCover), book != null ? book.getCoverUrl() : null);
        row.setOnClickListener(onClick);
        container.addView(row);
    }

    private void updateNotifBadge(int unreadCount) {
        // Looked up on each call; a layout without the badge just gets no update.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                // INVISIBLE keeps the badge's space, so the header does not shift.
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 30 s loop so it does not keep this destroyed activity referenced.
        if (pollingHandler != null && pollingRunnable != null) {
            // Both are checked because onDestroy could run before polling was set up.
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    private void handleNavigation(int itemId) {
        if (itemId == R.id.nav_logout) {
            // Logout goes through a confirmation; this screen is not finished here.
            LogoutHelper.confirmAndLogout(this);
            return;
        }
        if (itemId == R.id.nav_fines) {
            // Already on this screen; the listener only closes the drawer.
            return;
        }
        // An id that matches no branch leaves targetClass null, so nothing opens and the screen
        // stays.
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
        } else if (itemId == R.id.nav_reports) {
            targetClass = LostDamageReportsActivity.class;
        } else if (itemId == R.id.nav_recommendations) {
            targetClass = RecommendationsActivity.class;
        } else if (itemId == R.id.nav_cart) {
            targetClass = MyCartActivity.class;
        }
        if (targetClass != null) {
            Intent intent = new Intent(this, targetClass);
            // Only the two transaction entries pass FILTER, with the values NotificationHelper
            // also uses.
            if (filterType != null) intent.putExtra("FILTER", filterType);
            startActivity(intent);
            // Finishing keeps drawer navigation from stacking screens on the back stack.
            finish();
        }
    }
}
