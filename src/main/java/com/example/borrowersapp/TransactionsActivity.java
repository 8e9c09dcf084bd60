/*
 * Shows the borrower's borrowed books and reservations on one list screen, each split into an
 * Active and a History sub-tab. Two fields, currentFilter and showHistoryTab, hold the tab state.
 * Drawer items, toggle taps and the FILTER intent extra set them, then updateHeaderUI redraws the
 * header and fetchData reloads. fetchData clears the merged cache, fills it through
 * processTransaction from one or two server calls, and when every call has answered runs filter.
 * filter picks the rows for the current tab, hands them to the adapter and sets the count and
 * empty state. Tab counts come from separate calls, and unread notifications are polled until the
 * screen is destroyed.
 */
package com.example.borrowersapp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import retrofit2.Call;

public class TransactionsActivity extends BaseActivity {

    private RecyclerView rvTransactions;
    private TransactionAdapter adapter;
    /**
     * Merged result of the latest fetch, with each entry's type set by processTransaction. filter
     * reads it to build the adapter list without changing it, and fetchData clears it before each
     * reload.
     */
    private final List<Transaction> allTransactions = new ArrayList<>();
    /**
     * Read from the UserPrefs store in onCreate, falling back to 0 when no id is saved. It is sent
     * with the reservation, history and notification calls; the borrowed-books call takes no id.
     */
    private int borrowerId;
    
    // UI Components
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView tvHeaderTitle, tvHeaderSubtitle, tvHeaderCount, tvHeaderTitleLarge;
    private TextView tvEmptyTransactions;
    private View progressLoading;
    private ImageView ivHeaderIcon;
    
    // Header/Toggle Components
    private View btnNotificationsFrame;
    private View layoutReservationToggle;
    private TextView tvToggleActive, tvToggleHistory;
    private android.widget.Button btnEmptyAction;

    /**
     * Set by the report dialog's photo request just before the picker is launched, then invoked
     * with the chosen images. Each new request replaces the previous one.
     */
    private Consumer<List<Uri>> photoCallback;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. A cancelled pick or an empty selection leaves the callback
     * uncalled.
     */
    private final ActivityResultLauncher<String> pickReportPhotos =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
                if (photoCallback != null && uris != null && !uris.isEmpty()) {
                    photoCallback.accept(uris);
                }
            });

    // Tab counts — updated from server responses
    private int activeTabCount = -1; // -1 means not yet loaded
    /**
     * Same convention as activeTabCount: it stays -1 until a history count arrives, which keeps
     * updateToggleUI from printing a number.
     */
    private int historyTabCount = -1;

    /**
     * Built while the activity is constructed on the main thread, so the polling runnable posted
     * to it runs on the main looper and may touch views.
     */
    private final android.os.Handler pollingHandler = new android.os.Handler();
    private Runnable pollingRunnable;
    /**
     * Top-level tab, only ever BORROWED or RESERVATION. RETURNED and OVERDUE appear only as item
     * types.
     */
    private Transaction.Status currentFilter = Transaction.Status.BORROWED;
    /**
     * Sub-tab within currentFilter, where true selects History. It decides which endpoints
     * fetchData calls, which items filter keeps, and the header and empty-state wording.
     */
    private boolean showHistoryTab = false; // Controls Active/History toggle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);
        // RESERVATION opens reservations, HISTORY opens the borrowed History sub-tab, and any
        // other value opens borrowed Active. With no extra, the field defaults (borrowed, Active)
        // stay.
        String filterExtra = getIntent().getStringExtra("FILTER");
        if (filterExtra != null) {
            if ("RESERVATION".equals(filterExtra)) {
                currentFilter = Transaction.Status.RESERVATION;
            } else if ("HISTORY".equals(filterExtra)) {
                // Open borrowed tab but auto-switch to History sub-tab
                currentFilter = Transaction.Status.BORROWED;
                showHistoryTab = true;
            } else {
                currentFilter = Transaction.Status.BORROWED;
            }
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        tvHeaderTitle = findViewById(R.id.tvHeaderTitle);
        tvHeaderTitleLarge = findViewById(R.id.tvHeaderTitleLarge);
        tvHeaderSubtitle = findViewById(R.id.tvHeaderSubtitle);
        tvHeaderCount = findViewById(R.id.tvHeaderCount);
        tvEmptyTransactions = findViewById(R.id.tvEmptyTransactions);
        progressLoading = findViewById(R.id.progressLoading);
        ivHeaderIcon = findViewById(R.id.ivHeaderIcon);
        
        // Header/toggle components
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        layoutReservationToggle = findViewById(R.id.layoutReservationToggle);
        tvToggleActive = findViewById(R.id.tvToggleActive);
        btnEmptyAction = findViewById(R.id.btnEmptyAction);
        if (btnEmptyAction != null) {
            // This button is only made visible on the Active sub-tabs' empty states, by
            // updateCountAndEmptyState.
            btnEmptyAction.setOnClickListener(v -> {
                // "Browse Library" -> go to OpacActivity
                startActivity(new android.content.Intent(TransactionsActivity.this, OpacActivity.class));
            });
        }
        tvToggleHistory = findViewById(R.id.tvToggleHistory);

        // Setup Toggle Click Listeners
        if (tvToggleActive != null) {
            // Each toggle sets the sub-tab, redraws the header and toggle, then refetches. A
            // refetch is needed because borrowed History uses a different endpoint than borrowed
            // Active.
            tvToggleActive.setOnClickListener(v -> {
                showHistoryTab = false;
                updateHeaderUI();
                fetchData();
            });
        }
        if (tvToggleHistory != null) {
            tvToggleHistory.setOnClickListener(v -> {
                showHistoryTab = true;
                updateHeaderUI();
                fetchData();
            });
        }

        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> {
                if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
            });
        }

        if (btnNotificationsFrame != null) {
            // The badge updater is handed to the helper as a callback taking an unread count, so
            // the popup can refresh the same badge the poller sets.
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(item -> {
                // Every drawer selection is consumed and closes the drawer, including logout and
                // items that open another screen.
                handleNavigation(item.getItemId(), item.getTitle().toString());
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            });
            // Called only when the drawer exists, since updateHeaderUI returns early without it.
            // It also checks the drawer item that matches the starting tab.
            updateHeaderUI(); 

            // Setup Drawer Internal Header interactions
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
                if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        rvTransactions = findViewById(R.id.rvTransactions);
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is filled only by filter. Its second argument routes cancel
        // taps through a confirmation dialog before any server call.
        adapter = new TransactionAdapter(new ArrayList<>(), this::confirmCancelReservation);
        // The dialog gets fetchData as its refresh action and a photo request. That request stores
        // the dialog's callback, then launches the multi-image picker for any image type.
        adapter.setOnReportListener(t -> ReportIncidentDialog.show(this, t, this::fetchData,
                callback -> { this.photoCallback = callback; pickReportPhotos.launch("image/*"); }));
        rvTransactions.setAdapter(adapter);

        // First load is not quiet, so skeleton cards show until the data arrives.
        fetchData();

        // Modern back handling
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    // Disabling this callback before re-dispatching lets the next handler in line
                    // take the press, instead of the dispatcher calling this method again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // Started last, after every view it updates has been looked up.
        startNotificationPolling();
    }

    /** Background refresh — keeps cached list visible so there is no flash of skeletons/empty state. */
    @Override
    protected void onLiveUpdate() {
        // When nothing is cached yet, a full load with skeletons runs instead, so a first refresh
        // still shows a loading state.
        fetchData(!allTransactions.isEmpty());
    }

    private void fetchData() {
        fetchData(false);
    }

    /**
     * quiet only controls whether the visible list is wiped and replaced by three skeleton cards.
     * The cache is cleared either way, and a quiet load keeps the adapter's old rows on screen
     * until filter replaces them.
     */
    private void fetchData(boolean quiet) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);

        // Silent background fetch to get tab counts — won't affect the main list
        fetchTabCounts(apiService);

        // Cleared before the requests so the duplicate check in processTransaction only compares
        // against this fetch's results.
        allTransactions.clear();
        if (!quiet) {
            adapter.updateList(new ArrayList<>());
            if (tvEmptyTransactions != null) tvEmptyTransactions.setVisibility(View.GONE);
            // Full screen loading — show skeleton
            SkeletonUtil.showInList(rvTransactions, R.layout.item_skeleton_card, 3);
        }

        // If Borrowed + History sub-tab → call history API
        if (currentFilter == Transaction.Status.BORROWED && showHistoryTab) {
            // Borrowed History needs only the history endpoint, so it skips the counter and
            // applies the filter directly. This also happens on failure, so the skeleton is
            // removed and the empty state shown.
            apiService.getBorrowingHistory(borrowerId).enqueue(new retrofit2.Callback<List<Transaction>>() {
                @Override
                public void onResponse(Call<List<Transaction>> call, retrofit2.Response<List<Transaction>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        for (Transaction t : response.body()) {
                            processTransaction(t);
                        }
                    }
                    runOnUiThread(() -> applyCurrentFilter());
                }
                @Override
                public void onFailure(Call<List<Transaction>> call, Throwable t) {
                    runOnUiThread(() -> applyCurrentFilter());
                }
            });
            return;
        }

        // Counts the two outstanding calls. Each callback decrements it on success and on failure,
        // and the one that reaches zero applies the filter. Example: reservations fail and
        // borrowed books succeed, so the count goes 2, 1, 0 and the borrowed rows still appear.
        AtomicInteger callsPending = new AtomicInteger(2);

        // Fetch Borrowed/Active Books (includes BORROWED and OVERDUE)
        apiService.getBorrowedBooks().enqueue(new retrofit2.Callback<BorrowedBooksResponse>() {
            @Override
            public void onResponse(Call<BorrowedBooksResponse> call, retrofit2.Response<BorrowedBooksResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Transaction> transactions = response.body().getBorrowedBooks();
                    // A successful body whose list is null adds nothing but still counts as
                    // answered.
                    if (transactions != null) {
                        for (Transaction t : transactions) {
                            processTransaction(t);
                        }
                    }
                }
                decrementCalls(callsPending);
            }
            @Override
            public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) { 
                decrementCalls(callsPending); 
            }
        });

        // Fetch Reservations (active and history states)
        apiService.getMyReservations(borrowerId).enqueue(new retrofit2.Callback<List<Transaction>>() {
            @Override
            public void onResponse(Call<List<Transaction>> call, retrofit2.Response<List<Transaction>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Transaction> transactions = response.body();
                    for (Transaction t : transactions) {
                        processTransaction(t);
                    }
                }
                decrementCalls(callsPending);
            }
            @Override
            public void onFailure(Call<List<Transaction>> call, Throwable t) {
                decrementCalls(callsPending);
            }
        });
    }

    /**
     * Synchronized so the two requests' callbacks never add to the shared list at the same time.
     */
    private synchronized void processTransaction(Transaction t) {
        // Matched case-insensitively; a null status becomes empty and falls through to
        // RESERVATION.
        String statusText = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
        
        // Derive the type from the status text
        if (statusText.contains("returned")) {
            t.setType(Transaction.Status.RETURNED);
        } else if (statusText.contains("overdue")) {
            t.setType(Transaction.Status.OVERDUE);
        } else if (statusText.equals("borrowed")) {
            t.setType(Transaction.Status.BORROWED);
        } else {
            // Default anything else from reservations list to RESERVATION type
            // (Pending, Ready, Waitlist, Rejected, Cancelled, Expired, Claimed)
            t.setType(Transaction.Status.RESERVATION);
        }
        
        // Final deduplication check (thread-safe)
        for (Transaction existing : allTransactions) {
            // A row is skipped only when one with the same type and the same non-zero id is
            // already held. Rows with id 0 are always appended, and one id under two types is kept
            // twice.
            if (existing.getType() == t.getType() && existing.getTransactionId() == t.getTransactionId() && t.getTransactionId() != 0) {
                return;
            }
        }
        allTransactions.add(t);
    }

    private void decrementCalls(AtomicInteger callsPending) {
        // The callback that brings the counter to zero schedules the filter on the UI thread,
        // since filtering updates views.
        if (callsPending.decrementAndGet() <= 0) {
            runOnUiThread(this::applyCurrentFilter);
        }
    }

    private void applyCurrentFilter() {
        filter(currentFilter);
    }

    /**
     * Rebuilds the adapter list from the cache for the current tab and sub-tab, then updates the
     * header count and empty state. It also removes any skeleton cards first.
     */
    private void filter(Transaction.Status status) {
        SkeletonUtil.hideInList(rvTransactions);
        currentFilter = status;
        List<Transaction> filteredList = new ArrayList<>();
        
        for (Transaction t : allTransactions) {
            // Borrowed tab: History keeps only RETURNED rows; Active keeps BORROWED and OVERDUE
            // rows.
            if (status == Transaction.Status.BORROWED) {
                if (showHistoryTab) {
                    // History sub-tab — only show RETURNED
                    if (t.getType() == Transaction.Status.RETURNED) {
                        filteredList.add(t);
                    }
                } else {
                    // Active sub-tab — show both BORROWED and OVERDUE
                    if (t.getType() == Transaction.Status.BORROWED || t.getType() == Transaction.Status.OVERDUE) {
                        filteredList.add(t);
                    }
                }
            } else {
                // For other types (RESERVATION, RETURNED), apply Active vs History logic if viewing RESERVATION
                if (t.getType() == status) {
                    String st = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
                    // A reservation counts as active while its status mentions pending, ready or
                    // waitlist, and as final otherwise. A row is kept when its finality equals
                    // showHistoryTab. Example: Ready for pickup is active, so it shows on Active;
                    // Cancelled is final, so it shows on History.
                    boolean isFinalState = !(st.contains("pending") || st.contains("ready") || st.contains("waitlist"));

                    if (isFinalState == showHistoryTab) {
                        filteredList.add(t);
                    }
                }
            }
        }

        // Copy total = transactions-table copies. For the "My Borrowed Books"
        // header we collapse order-mates (same copy + due date) into a single
        // entry with an attached copy count.
        int copyTotal = filteredList.size();
        // copyTotal is taken before grouping, so the header counts copies, not cards. Example:
        // three rows for one copy with the same due value become one card, but the header reads 3
        // Books.
        if (status == Transaction.Status.BORROWED && !showHistoryTab) {
            filteredList = groupBorrowedTogether(filteredList);
        }

        adapter.updateList(filteredList);
        // The copy count drives both the header and the empty state. Grouping never turns a
        // non-empty list into an empty one, so the empty state stays correct.
        updateCountAndEmptyState(copyTotal, copyTotal);
    }

    /**
     * Collapses order-mate borrowed copies (same physical copy + same due date)
     * into one display card, recording how many were borrowed together on the
     * transaction. Preserves the relative order of the first occurrence.
     */
    private List<Transaction> groupBorrowedTogether(List<Transaction> list) {
        // The LinkedHashMap keeps keys in first-seen order for the output, while the HashMap only
        // counts rows per key.
        java.util.Map<String, Transaction> firstByKey = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> countByKey = new java.util.HashMap<>();

        for (Transaction t : list) {
            // The due part of the key is the first ten characters of getDate2. A shorter value is
            // used whole, and null becomes the text null, so null-dated rows of one copy id group
            // together.
            String due = (t.getDate2() != null && t.getDate2().length() >= 10)
                    ? t.getDate2().substring(0, 10) : String.valueOf(t.getDate2());
            // Example: two rows with copy id 7 whose due values share their first ten characters
            // give one key with count 2. The first row is returned with group count 2 and the
            // second is dropped.
            String key = t.getCopyId() + "|" + due;

            if (!firstByKey.containsKey(key)) {
                firstByKey.put(key, t);
            }
            Integer n = countByKey.get(key);
            countByKey.put(key, n == null ? 1 : n + 1);
        }

        List<Transaction> grouped = new ArrayList<>();
        for (java.util.Map.Entry<String, Transaction> e : firstByKey.entrySet()) {
            // Every kept row gets a count, 1 when nothing was merged into it. The count is set on
            // the first row's own object, which is the one placed in the result.
            e.getValue().setGroupCopyCount(countByKey.get(e.getKey()));
            grouped.add(e.getValue());
        }
        return grouped;
    }

    /**
     * Chooses the header noun and the empty text and icon from the same four cases: reservation
     * history, active reservations, borrowed history, and otherwise borrowed Active. count drives
     * the header and totalCount drives the empty state.
     */
    private void updateCountAndEmptyState(int count, int totalCount) {
        boolean isReservations = (currentFilter == Transaction.Status.RESERVATION);
        boolean isReservationHistory = isReservations && showHistoryTab;
        boolean isBorrowedHistory = (currentFilter == Transaction.Status.BORROWED && showHistoryTab);

        if (tvHeaderCount != null) {
            String noun;
            if (isReservationHistory) {
                noun = count == 1 ? "Past Reservation" : "Past Reservations";
            } else if (isReservations) {
                noun = count == 1 ? "Reservation" : "Reservations";
            } else if (isBorrowedHistory) {
                noun = count == 1 ? "Record" : "Records";
            } else {
                noun = count == 1 ? "Book" : "Books";
            }
            // Singular only for exactly 1, so zero reads 0 Books.
            tvHeaderCount.setText(count + " " + noun);
        }

        if (tvEmptyTransactions != null && rvTransactions != null) {
            if (totalCount == 0) {
                // Distinct, friendly empty states per tab (text + icon).
                String emptyText;
                int emptyIcon;
                if (isReservationHistory) {
                    emptyText = "No reservation history yet\nRejected, cancelled, or expired reservations will appear here.";
                    emptyIcon = R.drawable.ic_history;
                } else if (isReservations) {
                    emptyText = "No active reservations\nBooks you reserve from the library will appear here.";
                    emptyIcon = R.drawable.ic_reserved;
                } else if (isBorrowedHistory) {
                    emptyText = "No borrowing history yet\nBooks you've returned will show up here.";
                    emptyIcon = R.drawable.ic_history;
                } else {
                    emptyText = "No borrowed books yet\nBooks you borrow from the library will appear here.";
                    emptyIcon = R.drawable.ic_book;
                }
                tvEmptyTransactions.setText(emptyText);
                // History tabs have nothing actionable — show the action only on
                // the active tabs.
                if (btnEmptyAction != null) {
                    boolean isHistory = isReservationHistory || isBorrowedHistory;
                    btnEmptyAction.setVisibility(isHistory ? View.GONE : View.VISIBLE);
                }

                // The icon is placed in the top drawable slot, so it sits above the text.
                tvEmptyTransactions.setCompoundDrawablesWithIntrinsicBounds(0, emptyIcon, 0, 0);

                // The list is hidden and the progress view cross-fades into the empty message; the
                // branch with rows fades in the list instead.
                rvTransactions.setVisibility(View.GONE);

                TransitionUtil.crossFadeIn(progressLoading, tvEmptyTransactions);
            } else {
                tvEmptyTransactions.setVisibility(View.GONE);
                // Hide the action button whenever the list has entries.
                if (btnEmptyAction != null) btnEmptyAction.setVisibility(View.GONE);

                TransitionUtil.crossFadeIn(progressLoading, rvTransactions);
            }
        }
    }

    /**
     * Only the positive button calls cancelReservation. The negative button has no listener and
     * just dismisses the dialog.
     */
    private void confirmCancelReservation(Transaction transaction) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Cancel Reservation")
                .setMessage("Cancel your reservation for \"" + transaction.getTitle() + "\"?")
                .setPositiveButton("Yes, Cancel", (dialog, which) -> cancelReservation(transaction))
                .setNegativeButton("Keep Reservation", null)
                .show();
    }

    private void cancelReservation(Transaction transaction) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        // Success needs an HTTP success, a body and the body's own success flag, and then the list
        // reloads with skeletons. Otherwise the body's message is shown, or one extracted from the
        // error response with a fallback text.
        apiService.cancelReservation(transaction.getTransactionId()).enqueue(new retrofit2.Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, retrofit2.Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Reservation cancelled.");
                    fetchData();
                } else {
                    String msg = response.body() != null ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Could not cancel this reservation.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), msg);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Network or conversion failures show the throwable's message after an Error
                // prefix.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    private void startNotificationPolling() {
        // The runnable reschedules itself after starting a fetch, without waiting for the previous
        // fetch to answer.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(TransactionsActivity.this, borrowerId, count -> {
                    updateNotifBadge(count);
                });
                // 30000 ms gives a 30-second polling interval; the first run is posted at once and
                // onDestroy removes pending runs.
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        // The badge is looked up on each call. A count above zero shows the number; zero or less
        // hides it with INVISIBLE, which keeps its layout space.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollingHandler != null && pollingRunnable != null) {
            // Removing pending runs stops the self-rescheduling loop, so it no longer fires
            // against a destroyed activity.
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    private void updateHeaderUI() {
        // Sets the titles, icon and checked drawer item for three cases: reservations, borrowed
        // History and borrowed Active, then refreshes the toggle. The reservation title does not
        // change with the sub-tab; only the subtitle does.
        if (navigationView == null) return;

        // Show toggle for both tabs
        if (layoutReservationToggle != null) {
            layoutReservationToggle.setVisibility(View.VISIBLE);
        }

        if (currentFilter == Transaction.Status.RESERVATION) {
            navigationView.setCheckedItem(R.id.nav_my_reservations);
            if (tvHeaderTitle != null) tvHeaderTitle.setText("Book Reservation");
            if (tvHeaderTitleLarge != null) tvHeaderTitleLarge.setText("Book Reservation");
            if (ivHeaderIcon != null) ivHeaderIcon.setImageResource(R.drawable.ic_assignment);
        } else {
            navigationView.setCheckedItem(R.id.nav_borrowed_books);
            if (showHistoryTab) {
                // Borrowed → History sub-tab
                if (tvHeaderTitle != null) tvHeaderTitle.setText("Borrowing History");
                if (tvHeaderTitleLarge != null) tvHeaderTitleLarge.setText("Borrowing History");
                if (ivHeaderIcon != null) ivHeaderIcon.setImageResource(R.drawable.ic_history);
            } else {
                // Borrowed → Active sub-tab
                if (tvHeaderTitle != null) tvHeaderTitle.setText("Borrowed Books");
                if (tvHeaderTitleLarge != null) tvHeaderTitleLarge.setText("My Borrowed Books");
                if (ivHeaderIcon != null) ivHeaderIcon.setImageResource(R.drawable.ic_book);
            }
        }

        updateToggleUI();
    }

    private void updateToggleUI() {
        // Labels include a count only once it is 0 or more, so -1 leaves the plain word.
        if (tvToggleActive == null || tvToggleHistory == null) return;

        // Update toggle labels with counts once they are loaded
        tvToggleActive.setText(activeTabCount >= 0 ? "Active (" + activeTabCount + ")" : "Active");
        tvToggleHistory.setText(historyTabCount >= 0 ? "History (" + historyTabCount + ")" : "History");

        int activeColor = android.graphics.Color.parseColor("#004D9E");
        int inactiveColor = android.graphics.Color.parseColor("#64748B");

        // The selected sub-tab gets the outlined chip and the active colour, and the other loses
        // its background.
        if (showHistoryTab) {
            // History tab ACTIVE
            tvToggleActive.setBackground(null);
            tvToggleActive.setTextColor(inactiveColor);
            tvToggleHistory.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleHistory.setTextColor(activeColor);
        } else {
            // Active tab ACTIVE
            tvToggleHistory.setBackground(null);
            tvToggleHistory.setTextColor(inactiveColor);
            tvToggleActive.setBackgroundResource(R.drawable.bg_chip_outline_blue);
            tvToggleActive.setTextColor(activeColor);
        }

        // Update subtitle based on context
        if (tvHeaderSubtitle == null) return;
        if (currentFilter == Transaction.Status.RESERVATION) {
            tvHeaderSubtitle.setText(showHistoryTab
                    ? "View reservations that are no longer active — rejected, cancelled, expired, or claimed."
                    : "View all your active book reservations.");
        } else {
            tvHeaderSubtitle.setText(showHistoryTab
                    ? "View books you've already returned."
                    : "View all your currently borrowed books.");
        }
    }

    private void handleNavigation(int itemId, String title) {
        // Borrowed and reservation items switch tab in place, reset to Active and refetch. Other
        // known items open their screen and finish this one, and an unmatched id does nothing.
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (itemId == R.id.nav_borrowed_books) {
            currentFilter = Transaction.Status.BORROWED;
            showHistoryTab = false; // Default to Active when switching to Borrowed from drawer
            updateHeaderUI();
            fetchData();
        } else if (itemId == R.id.nav_my_reservations) {
            currentFilter = Transaction.Status.RESERVATION;
            showHistoryTab = false; // Default to Active when switching to Reservations from drawer
            updateHeaderUI();
            fetchData();
        } else {
            // Standard navigation to other activities
            Class<?> targetClass = null;
            if (itemId == R.id.nav_dashboard) targetClass = DashboardActivity.class;
            else if (itemId == R.id.nav_reports) targetClass = LostDamageReportsActivity.class;
            else if (itemId == R.id.nav_fines) targetClass = OverdueFinesActivity.class;
            else if (itemId == R.id.nav_recommendations) targetClass = RecommendationsActivity.class;
            else if (itemId == R.id.nav_account) targetClass = BorrowerAccountActivity.class;
            else if (itemId == R.id.nav_opac) targetClass = OpacActivity.class;
            else if (itemId == R.id.nav_ebook) targetClass = EBookSharingActivity.class;
            else if (itemId == R.id.nav_forum) targetClass = DiscussionForumActivity.class;
            else if (itemId == R.id.nav_cart) targetClass = MyCartActivity.class;

            if (targetClass != null) {
                startActivity(new android.content.Intent(this, targetClass));
                // Finishing here keeps drawer navigation from stacking this screen under the new
                // one.
                finish();
            }
        }
    }

    /** Fetches both active and history counts from server for tab labels. */
    private void fetchTabCounts(ApiService apiService) {
        // Uses the same active rule as filter: pending, ready or waitlist count as Active, and
        // every other reservation counts as History. Counts change only on success, so a failure
        // keeps the previous values.
        if (currentFilter == Transaction.Status.RESERVATION) {
            apiService.getMyReservations(borrowerId).enqueue(new retrofit2.Callback<List<Transaction>>() {
                @Override
                public void onResponse(Call<List<Transaction>> call, retrofit2.Response<List<Transaction>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        int active = 0, history = 0;
                        for (Transaction t : response.body()) {
                            String st = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
                            boolean isActive = st.contains("pending") || st.contains("ready") || st.contains("waitlist");
                            if (isActive) active++; else history++;
                        }
                        activeTabCount = active;
                        historyTabCount = history;
                        runOnUiThread(() -> updateToggleUI());
                    }
                }
                @Override
                public void onFailure(Call<List<Transaction>> call, Throwable t) {}
            });
        } else {
            // Borrowed tab: count active (BORROWED/OVERDUE) and history (RETURNED)
            apiService.getBorrowedBooks().enqueue(new retrofit2.Callback<BorrowedBooksResponse>() {
                @Override
                public void onResponse(Call<BorrowedBooksResponse> call, retrofit2.Response<BorrowedBooksResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().getBorrowedBooks() != null) {
                        int active = 0;
                        for (Transaction t : response.body().getBorrowedBooks()) {
                            String st = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
                            if (st.equals("borrowed") || st.contains("overdue")) active++;
                        }
                        activeTabCount = active;
                        runOnUiThread(() -> updateToggleUI());
                    }
                }
                @Override
                public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {}
            });
            // The History count arrives independently of the active count, and each one refreshes
            // the toggle as soon as it lands.
            apiService.getBorrowingHistory(borrowerId).enqueue(new retrofit2.Callback<List<Transaction>>() {
                @Override
                public void onResponse(Call<List<Transaction>> call, retrofit2.Response<List<Transaction>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        int returned = 0;
                        for (Transaction t : response.body()) {
                            String st = t.getStatusText() != null ? t.getStatusText().toLowerCase() : "";
                            if (st.contains("returned")) returned++;
                        }
                        historyTabCount = returned;
                        runOnUiThread(() -> updateToggleUI());
                    }
                }
                @Override
                public void onFailure(Call<List<Transaction>> call, Throwable t) {}
            });
        }
    }
}
