/*
 * Drives the borrower's home screen: it reads the signed-in borrower's name, ID code and numeric
 * ID from the "UserPrefs" store, wires the navigation drawer and shortcut cards, and fills the
 * page from four Retrofit requests. Three of those requests (borrowed books, reservations, fines)
 * share one pending counter, one reserved-quantity map and two one-slot arrays. The stat cards are
 * written once, after the last of the three replies arrives. Recommendations load on their own. A
 * main-thread handler polls notifications every 30 seconds to keep the badge current until the
 * activity is destroyed.
 */
package com.example.borrowersapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All network replies, UI updates and polling run against views looked up once in onCreate and
 * setupDashboardShortcuts. Every later method null-checks those views instead of assuming the
 * layout holds them.
 */
public class DashboardActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private LinearLayout tableRowContainer;
    private TextView tvBorrowedCount, tvReservedCount, tvFinesAmount;
    /**
     * Read from preferences with a default of 0 and passed as-is to the notification, reservation
     * and fine requests.
     */
    private int borrowerId;
    /**
     * Bound to the main looper so the polling runnable, and the badge update it triggers, run on
     * the UI thread.
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    private Runnable pollingRunnable;
    /**
     * Set on the first loadDashboardData run so placeholders are drawn only once; later refreshes
     * from onLiveUpdate replace content in place.
     */
    private boolean dashboardDrawn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        ImageView btnMenu = findViewById(R.id.btnMenu);
        View notificationsFrame = findViewById(R.id.btnNotificationsFrame);
        View profileDropdown = findViewById(R.id.profileDropdown);

        tableRowContainer = findViewById(R.id.tableRowContainer);
        TextView tvWelcomeBack = findViewById(R.id.tvWelcomeBack);
        TextView tvUniqueId = findViewById(R.id.tvUniqueId);
        TextView tvProfileName = findViewById(R.id.tvProfileName);
        tvBorrowedCount = findViewById(R.id.tvBorrowedCount);
        tvReservedCount = findViewById(R.id.tvReservedCount);
        tvFinesAmount = findViewById(R.id.tvFinesAmount);

        // Name, ID code and borrower ID come from a private preferences file; the defaults "User",
        // "N/A" and 0 apply when the keys are absent.
        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        String fullName = sharedPref.getString("USER_NAME", "User");
        String idCode = sharedPref.getString("UNIQUE_ID", "N/A");
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);

        // The permission check runs before the push sync, so an on-screen prompt or hint dialog
        // can appear as the dashboard first opens.
        askNotificationPermissionOnce();
        PushRegistration.sync(this);

        if (tvWelcomeBack != null)
            tvWelcomeBack.setText("Welcome Back,");
        if (tvProfileName != null)
            tvProfileName.setText(fullName);
        if (tvUniqueId != null)
            tvUniqueId.setText(String.format(Locale.getDefault(), "Unique ID: %s", idCode));

        setupNavigationDrawer(fullName);

        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> {
                if (drawerLayout != null)
                    drawerLayout.openDrawer(GravityCompat.START);
            });
        }

        if (notificationsFrame != null) {
            // updateNotifBadge is handed in as the callback, so the badge refreshes with whatever
            // unread count the helper reports after showing the list.
            notificationsFrame.setOnClickListener(
                    v -> NotificationHelper.showNotifications(
                            this, v, borrowerId, this::updateNotifBadge));
        }

        if (profileDropdown != null) {
            profileDropdown.setOnClickListener(
                    v -> startActivity(new Intent(this, BorrowerAccountActivity.class)));
        }

        // Back first closes an open drawer. Only when the drawer is closed does it fall through to
        // the default back behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    // The callback disables itself before re-dispatching; while still enabled,
                    // onBackPressed would call this same handler again and loop.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
        // This must run before loadDashboardData, because it assigns reservationRowContainer,
        // tvDashNoReservations and the recommendations adapter that the load path fills.
        setupDashboardShortcuts();
        loadDashboardData();
        startNotificationPolling();
    }

    /**
     * The runnable is posted at once and then re-posts itself every 30 000 ms, so the first count
     * arrives immediately. The reference is kept in a field so onDestroy can cancel it.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(
                        DashboardActivity.this, borrowerId,
                        count -> updateNotifBadge(count));
                // Passing "this" re-queues the same runnable instance, which is what
                // removeCallbacks in onDestroy matches on.
                pollingHandler.postDelayed(this, 30_000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * The badge view is looked up on each call, and a layout without it makes the call a no-op.
     */
    private void updateNotifBadge(int unreadCount) {
        TextView tvBadge = findViewById(R.id.tvNotifBadge);
        if (tvBadge == null)
            return;
        if (unreadCount > 0) {
            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setText(String.valueOf(unreadCount));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout, so the bell frame
            // does not shift when the count drops to zero.
            tvBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops the 30-second chain; without it the handler would
        // keep re-posting for a destroyed activity.
        if (pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    private void setupNavigationDrawer(String fullName) {
        // The header is only touched when one exists; index 0 is the first header view the
        // NavigationView holds.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View headerView = navigationView.getHeaderView(0);
            TextView navUserName = headerView.findViewById(R.id.tvUserName);
            TextView navAvatar = headerView.findViewById(R.id.tvAvatar);
            if (navUserName != null)
                navUserName.setText(fullName);
            if (navAvatar != null && !fullName.isEmpty())
                navAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null)
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }

        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.nav_dashboard);
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                drawerLayout.closeDrawer(GravityCompat.START);
                // Returning true only for the dashboard item keeps it shown as selected. Other
                // items open a new screen and leave the highlight on the dashboard.
                return item.getItemId() == R.id.nav_dashboard;
            });
        }
    }

    /**
     * A live update re-runs the full load. Because dashboardDrawn is already true, no skeletons
     * reappear and the existing values stay until replies arrive.
     */
    @Override
    protected void onLiveUpdate() {
        loadDashboardData();
    }

    /**
     * Does nothing when AppNotifier already reports notifications as allowed. Otherwise it either
     * makes a one-time system permission request or shows a settings hint at most once per day.
     */
    private void askNotificationPermissionOnce() {
        if (AppNotifier.canNotify(this))
            return;

        SharedPreferences appPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        // The runtime POST_NOTIFICATIONS prompt exists only from API 33 (Tiramisu); on older
        // releases this is false and the code goes straight to the daily hint.
        boolean needsRuntimePrompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;

        if (needsRuntimePrompt &&
                !appPrefs.getBoolean("ASKED_NOTIFICATION_PERMISSION", false)) {
            // The flag is stored before the request is made, so the system dialog is offered once
            // per install even if the user dismisses it. The method returns so the hint dialog
            // does not stack on top of it.
            appPrefs.edit().putBoolean("ASKED_NOTIFICATION_PERMISSION", true).apply();
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS }, 701);
            return;
        }

        long now = System.currentTimeMillis();
        // dayMs is 86 400 000. A hint last shown 23 hours ago returns early; one shown 25 hours
        // ago, or never (stored 0), shows the dialog and records the current time.
        long dayMs = 24L * 60 * 60 * 1000;
        if (now - appPrefs.getLong("NOTIFICATION_HINT_AT", 0L) < dayMs)
            return;
        appPrefs.edit().putLong("NOTIFICATION_HINT_AT", now).apply();

        new AlertDialog.Builder(this)
                .setTitle("Turn on phone notifications")
                .setMessage("Notifications are off for this app, so due dates, " +
                        "reservation updates and fines won't reach your phone. " +
                        "Turn them on in the settings to get them even when the app is closed.")
                .setPositiveButton("Open settings", (d, w) -> AppNotifier.openSettings(this))
                .setNegativeButton("Not now", null)
                .show();
    }

    /**
     * Starts four independent requests. The borrowed-book table, the reservation list and the
     * recommendation strip each redraw from their own reply, while the three stat cards wait for
     * the borrowed, reservation and fine replies together.
     */
    private void loadDashboardData() {
        // On first load only, two skeleton rows go into each list and the stat values show a dash
        // until real numbers arrive.
        if (!dashboardDrawn) {
            dashboardDrawn = true;
            SkeletonUtil.showInContainer(tableRowContainer, R.layout.item_skeleton_table_row, 2);
            SkeletonUtil.showInContainer(reservationRowContainer, R.layout.item_skeleton_row, 2);
            if (tvDashNoReservations != null)
                tvDashNoReservations.setVisibility(View.GONE);
            for (TextView stat : new TextView[]{tvBorrowedCount, tvReservedCount, tvFinesAmount}) {
                if (stat != null)
                    stat.setText("—");
            }
        }

        loadRecommendations();

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);

        // The one-element arrays let the anonymous callbacks write results that the other
        // callbacks read. The counter starts at 3, one for each request that reports through
        // checkAllCallsDone.
        final int[] borrowed = { 0 };
        final double[] totalFines = { 0.0 };
        final AtomicInteger callsPending = new AtomicInteger(3);
        // Reserved quantities are keyed by transaction ID, so an entry reported by both the
        // borrowed-books and the reservations request counts once. For example, ID 7 with quantity
        // 2 in both replies sums to 2, not 4.
        final Map<Integer, Integer> countedReservedIds = new ConcurrentHashMap<>();

        apiService.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
            @Override
            public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                if (tableRowContainer != null)
                    tableRowContainer.removeAllViews();

                // LinkedHashMap keeps rows in the order their first transaction appears, and
                // rowCount tallies how many transactions collapse into each row.
                Map<String, Transaction> rowFirst = new LinkedHashMap<>();
                Map<String, Integer> rowCount = new HashMap<>();
                if (response.isSuccessful() && response.body() != null) {
                    List<Transaction> transactionList = response.body().getBorrowedBooks();
                    if (transactionList != null) {
                        for (Transaction t : transactionList) {
                            String status = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";

                            // The status is lower-cased before matching, so "Reserved" and
                            // "Reservation" both contain "reserve". Those, and returned items, are
                            // kept out of the table; only the reserve ones add to the reserved
                            // total.
                            if (status.contains("reserve") || status.contains("returned")) {
                                if (status.contains("reserve")) {
                                    countedReservedIds.put(t.getTransactionId(), t.getQuantity());
                                }
                            } else {
                                // The borrowed count is per transaction, not per displayed row.
                                // Two identical entries count 2 but render as one row.
                                borrowed[0]++;

                                // Identical copy/date/status entries are shown as one row with a count
                                String rowKey = t.getCopyId() + "|" + t.getDate1() + "|" + t.getDate2() + "|"
                                        + (t.getStatusText() != null ? t.getStatusText() : "");
                                // The first transaction seen for a key supplies the row's title
                                // and dates. For example, two entries with the same copy, dates
                                // and status become one row titled with " x2".
                                if (!rowFirst.containsKey(rowKey))
                                    rowFirst.put(rowKey, t);
                                Integer c = rowCount.get(rowKey);
                                rowCount.put(rowKey, c == null ? 1 : c + 1);
                            }
                        }
                    }
                }
                // Rows are drawn only after the whole list is grouped, because each row needs its
                // final copy count.
                for (Map.Entry<String, Transaction> e : rowFirst.entrySet()) {
                    addBorrowedBookRow(e.getValue(), rowCount.get(e.getKey()));
                }

                // Each callback reports the shared totals as they stand after its own update. The
                // callback that drops the counter to zero therefore carries every result written
                // before it.
                checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
            }

            @Override
            public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                if (tableRowContainer != null)
                    tableRowContainer.removeAllViews();
                // On failure the skeleton rows are cleared and the borrowed count stays 0, but the
                // counter is still decremented so the stats are not left waiting.
                checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
            }
        });

        apiService.getMyReservations(borrowerId).enqueue(new Callback<List<Transaction>>() {
            @Override
            public void onResponse(Call<List<Transaction>> call, Response<List<Transaction>> response) {
                List<Transaction> active = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null) {
                    for (Transaction t : response.body()) {
                        String status = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
                        // Only reservations whose status contains "pending" or "ready" count
                        // toward the total and appear in the list; other statuses are ignored.
                        if (status.contains("pending") || status.contains("ready")) {
                            countedReservedIds.put(t.getTransactionId(), t.getQuantity());
                            active.add(t);
                        }
                    }
                }
                renderReservations(active);

                checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
            }

            @Override
            public void onFailure(Call<List<Transaction>> call, Throwable t) {
                if (reservationRowContainer != null)
                    reservationRowContainer.removeAllViews();
                checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
            }
        });

        apiService.getFines(borrowerId).enqueue(new Callback<FineResponse>() {
            @Override
            public void onResponse(Call<FineResponse> call, Response<FineResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Fines keep the 0.0 start value when the reply fails or has no body.
                    totalFines[0] = response.body().getTotalOutstanding();
                }

                checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
            }

            @Override
            public void onFailure(Call<FineResponse> call, Throwable t) {
                checkAllCallsDone(callsPending, borrowed[0], sumQuantities(countedReservedIds), totalFines[0]);
            }
        });
    }

    /**
     * These views and the adapter are assigned in setupDashboardShortcuts, not onCreate, and stay
     * null when the layout lacks the matching ID.
     */
    private LinearLayout reservationRowContainer;
    private TextView tvDashNoReservations;
    private View cardDashRecommendations;
    private TextView tvDashRecommendationsTitle;
    private RecommendationCardAdapter recommendationsAdapter;

    /**
     * Stat cards and buttons route through handleNavigation so they open the same screens, with
     * the same filter extras, as the drawer items.
     */
    private void setupDashboardShortcuts() {
        View statBorrowed = findViewById(R.id.cardStatBorrowed);
        View statReserved = findViewById(R.id.cardStatReserved);
        View statFines = findViewById(R.id.cardStatFines);

        if (statBorrowed != null) {
            statBorrowed.setOnClickListener(v -> handleNavigation(R.id.nav_borrowed_books));
        }
        if (statReserved != null) {
            statReserved.setOnClickListener(v -> handleNavigation(R.id.nav_my_reservations));
        }
        if (statFines != null) {
            statFines.setOnClickListener(v -> handleNavigation(R.id.nav_fines));
        }

        reservationRowContainer = findViewById(R.id.reservationRowContainer);
        tvDashNoReservations = findViewById(R.id.tvDashNoReservations);
        View btnExplore = findViewById(R.id.btnDashExplore);
        if (btnExplore != null) {
            btnExplore.setOnClickListener(v -> startActivity(new Intent(this, OpacActivity.class)));
        }

        View btnDashCart = findViewById(R.id.btnDashCart);
        if (btnDashCart != null) {
            btnDashCart.setOnClickListener(v -> handleNavigation(R.id.nav_cart));
        }

        View btnViewReservations = findViewById(R.id.btnDashViewReservations);
        if (btnViewReservations != null) {
            btnViewReservations.setOnClickListener(v -> handleNavigation(R.id.nav_my_reservations));
        }

        cardDashRecommendations = findViewById(R.id.cardDashRecommendations);
        tvDashRecommendationsTitle = findViewById(R.id.tvDashRecommendationsTitle);
        View btnViewRec = findViewById(R.id.btnDashViewRecommendations);
        if (btnViewRec != null) {
            btnViewRec.setOnClickListener(v -> handleNavigation(R.id.nav_recommendations));
        }
        RecyclerView rvRec = findViewById(R.id.rvDashRecommendations);
        if (rvRec != null) {
            recommendationsAdapter = new RecommendationCardAdapter();
            rvRec.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            rvRec.setAdapter(recommendationsAdapter);
            // The adapter shows its loading state until loadRecommendations submits books or hides
            // the whole card.
            recommendationsAdapter.showLoading();
        }
    }

    /**
     * Replaces the reservation list from the filtered replies. The "no reservations" label is
     * shown only when the list is empty.
     */
    private void renderReservations(List<Transaction> active) {

        if (reservationRowContainer == null)
            return;

        reservationRowContainer.removeAllViews();
        if (tvDashNoReservations != null)
            tvDashNoReservations.setVisibility(active.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (Transaction t : active) {
            View row = inflater.inflate(R.layout.item_dashboard_reservation_row, reservationRowContainer, false);
            TextView tvTitle = row.findViewById(R.id.tvResTitle);
            TextView tvPickup = row.findViewById(R.id.tvResPickup);
            TextView tvCountdown = row.findViewById(R.id.tvResCountdown);
            TextView tvStatus = row.findViewById(R.id.tvResStatus);
            ImageView ivCover = row.findViewById(R.id.ivResCover);

            String title = t.getTitle() != null ? t.getTitle() : "Unknown Book";
            // A quantity above 1 is appended to the title, for example "Title  ×3"; a missing
            // title shows "Unknown Book".
            if (t.getQuantity() > 1)
                title += "  ×" + t.getQuantity();
            tvTitle.setText(title);
            tvPickup.setText("Pickup: " + (t.getDate2() != null ? t.getDate2() : "-"));

            String status = t.getStatusText() != null ? t.getStatusText() : "Pending";
            // Any status containing "ready" gets the green badge and the pickup countdown; every
            // other status, including the "Pending" default, gets the amber badge.
            boolean isReady = status.toLowerCase(Locale.ROOT).contains("ready");
            tvStatus.setText(status);
            tvStatus.setBackgroundResource(isReady ? R.drawable.bg_badge_soft_green : R.drawable.bg_badge_soft_amber);
            tvStatus.setTextColor(Color.parseColor(isReady ? "#167044" : "#8A5A00"));

            String countdown = t.getPickupCountdown();
            // The countdown is filled only for ready reservations with a non-empty value.
            if (isReady && countdown != null && !countdown.isEmpty()) {
                tvCountdown.setText("⏰ " + countdown);
                tvCountdown.setVisibility(View.VISIBLE);
            }

            String coverUrl = t.getCoverUrl();
            if (coverUrl != null && !coverUrl.isEmpty()) {
                // Padding and tint are cleared before loading so the cover fills the frame
                // untinted. Picasso shows the book icon while loading and if the load fails.
                ivCover.setPadding(0, 0, 0, 0);
                ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivCover.setImageTintList(null);
                Picasso.get().load(coverUrl)
                        .placeholder(R.drawable.ic_book).error(R.drawable.ic_book).into(ivCover);
            }

            row.setOnClickListener(v -> handleNavigation(R.id.nav_my_reservations));
            reservationRowContainer.addView(row);
        }
    }

    /**
     * Runs independently of the stats counter. An empty or failed reply hides the recommendations
     * card instead of leaving the loading state.
     */
    private void loadRecommendations() {
        ApiService api = RetrofitClient
                .getClient(this).create(ApiService.class);
        api.getDashboardRecommendations()
                .enqueue(new Callback<DashboardRecommendationsResponse>() {
                    @Override
                    public void onResponse(Call<DashboardRecommendationsResponse> call,
                            Response<DashboardRecommendationsResponse> response) {
                        DashboardRecommendationsResponse body = response.body();
                        List<Book> books = (body != null && body.getBooks() != null)
                                ? body.getBooks()
                                : new ArrayList<>();

                        if (cardDashRecommendations != null) {
                            cardDashRecommendations.setVisibility(books.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                        // The early return leaves the title and adapter untouched when there is
                        // nothing to show. A non-empty list can only come from a non-null body, so
                        // the body reads below have one to read.
                        if (books.isEmpty() || recommendationsAdapter == null)
                            return;

                        if (tvDashRecommendationsTitle != null && body.getTitle() != null) {
                            tvDashRecommendationsTitle.setText(body.getTitle());
                        }

                        // Reasons are paired with books by position and keyed by ISBN. Books past
                        // the end of the reason list, or without an ISBN, get no reason.
                        Map<String, String> reasons = new HashMap<>();
                        List<String> reasonList = body.getReasons();
                        for (int i = 0; i < books.size(); i++) {
                            if (reasonList != null && i < reasonList.size() && books.get(i).getIsbn() != null) {
                                reasons.put(books.get(i).getIsbn(), reasonList.get(i));
                            }
                        }
                        recommendationsAdapter.submit(books, reasons);
                    }

                    @Override
                    public void onFailure(Call<DashboardRecommendationsResponse> call,
                            Throwable t) {
                        if (cardDashRecommendations != null) {
                            cardDashRecommendations.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Each of the three requests calls this once, so the counter goes 3, 2, 1, 0, and only the
     * call reaching zero updates the stat cards, on the UI thread.
     */
    private void checkAllCallsDone(AtomicInteger callsPending,
            int borrowed, int reserved, double fines) {
        if (callsPending.decrementAndGet() <= 0) {
            runOnUiThread(() -> updateDashboardStats(borrowed, reserved, fines));
        }
    }

    /**
     * Adds the quantities of all counted reservations; for example {7: 2, 9: 1} gives 3, and an
     * empty map gives 0.
     */
    private int sumQuantities(Map<Integer, Integer> idToQuantity) {
        int sum = 0;

        for (int qty : idToQuantity.values())
            sum += qty;
        return sum;
    }

    private void addBorrowedBookRow(Transaction transaction, int copies) {
        if (tableRowContainer == null)
            return;
        LayoutInflater inflater = LayoutInflater.from(this);
        View rowView = inflater.inflate(R.layout.item_dashboard_borrowed_row, tableRowContainer, false);

        TextView tvRowTitle = rowView.findViewById(R.id.tvRowTitle);
        TextView tvRowBorrowDate = rowView.findViewById(R.id.tvRowBorrowDate);
        TextView tvRowDueDate = rowView.findViewById(R.id.tvRowDueDate);
        TextView tvRowStatus = rowView.findViewById(R.id.tvRowStatus);

        // copies comes from the grouping count, so a single transaction shows the plain title and
        // a group of two shows " x2".
        tvRowTitle.setText(copies > 1 ? transaction.getTitle() + " x" + copies : transaction.getTitle());
        tvRowBorrowDate.setText(transaction.getDate1());
        tvRowDueDate.setText(transaction.getDate2());

        // Badge priority is overdue, then due today, then borrowed. An overdue status wins even
        // when the due value is also today.
        boolean isOverdue = transaction.getStatusText() != null &&
                transaction.getStatusText().toLowerCase(Locale.ROOT).contains("overdue");

        if (isOverdue) {
            tvRowStatus.setText("Overdue");
            tvRowStatus.setBackgroundResource(R.drawable.bg_overdue_badge);
            tvRowStatus.setTextColor(Color.parseColor("#B91C1C"));
        } else if (isDueToday(transaction.getDate2())) {
            tvRowStatus.setText("Due Today");
            tvRowStatus.setBackgroundResource(R.drawable.bg_badge_soft_amber);
            tvRowStatus.setTextColor(Color.parseColor("#8A5A00"));
        } else {
            tvRowStatus.setText("Borrowed");
            tvRowStatus.setBackgroundResource(R.drawable.bg_badge_green);
            tvRowStatus.setTextColor(Color.WHITE);
        }

        tableRowContainer.addView(rowView);
    }

    /**
     * Compares the first ten characters of the due value with today's date in the device's default
     * time zone; values shorter than ten characters never count as due today.
     */
    private boolean isDueToday(String dueDateStr) {
        if (dueDateStr == null || dueDateStr.length() < 10)
            return false;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        return dueDateStr.startsWith(today);
    }

    /**
     * Logout asks for confirmation through LogoutHelper. The dashboard ID does nothing, since this
     * screen is already shown, and any unmatched ID starts no activity.
     */
    private void handleNavigation(int id) {
        if (id == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (id != R.id.nav_dashboard) {
            Class<?> targetActivity = null;
            String filterValue = null;

            if (id == R.id.nav_account)
                targetActivity = BorrowerAccountActivity.class;
            else if (id == R.id.nav_opac)
                targetActivity = OpacActivity.class;
            else if (id == R.id.nav_ebook)
                targetActivity = EBookSharingActivity.class;
            else if (id == R.id.nav_forum)
                targetActivity = DiscussionForumActivity.class;
            else if (id == R.id.nav_borrowed_books) {
                // Borrowed books and reservations share one activity and are told apart by the
                // "FILTER" extra, "BORROWED" or "RESERVATION".
                targetActivity = TransactionsActivity.class;
                filterValue = "BORROWED";
            } else if (id == R.id.nav_my_reservations) {
                targetActivity = TransactionsActivity.class;
                filterValue = "RESERVATION";
            } else if (id == R.id.nav_reports)
                targetActivity = LostDamageReportsActivity.class;
            else if (id == R.id.nav_fines)
                targetActivity = OverdueFinesActivity.class;
            else if (id == R.id.nav_recommendations)
                targetActivity = RecommendationsActivity.class;
            else if (id == R.id.nav_cart)
                targetActivity = MyCartActivity.class;

            if (targetActivity != null) {
                Intent intent = new Intent(this, targetActivity);
                if (filterValue != null)
                    intent.putExtra("FILTER", filterValue);
                startActivity(intent);
            }
        }
    }

    /**
     * A value of -1 leaves its card unchanged. The fines amount is shown with two decimals in the
     * default locale, so 12.5 becomes "₱12.50".
     */
    private void updateDashboardStats(int borrowed, int reserved, double fines) {
        if (borrowed != -1 && tvBorrowedCount != null)
            tvBorrowedCount.setText(String.valueOf(borrowed));
        if (reserved != -1 && tvReservedCount != null)
            tvReservedCount.setText(String.valueOf(reserved));
        if (fines != -1.0 && tvFinesAmount != null) {
            tvFinesAmount.setText(String.format(Locale.getDefault(), "₱%.2f", fines));
        }
    }
}
