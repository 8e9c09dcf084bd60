/*
 * Shows the borrower's reservation cart from the backend and lets them select items to reserve
 * together for one pickup date and time, or remove them. The shared cartItems list holds each
 * item's book, quantity and selected flag; the adapter, bottom bar, summary and stat strip all
 * read it, and the network callbacks rewrite it. Reserving runs in a fixed order:
 * revalidateAvailability refreshes the cart, checkBorrowingLimitThenReserve joins three lookups,
 * showBatchReserveDialog gathers the date and time, and submitBatchReservation sends one request
 * per item, finishing in onBatchReservationComplete. Removal fans out one delete per item and
 * settles in onBulkRemoveComplete, each batch guarded by its own in-progress flag. A handler polls
 * unread notifications every 30 seconds until the activity is destroyed.
 */
package com.example.borrowersapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The borrower's reservation cart: lists the cart items, lets the user select
 * them and either reserve the selection in one batch or remove it.
 */
public class MyCartActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RecyclerView rvCart;
    private TextView tvSummary, tvSelectedCount, btnEditCart;
    private MaterialButton btnReserveSelected, btnRemoveSelected;
    private ImageView cbSelectAll;
    /**
     * Views found in onCreate; several may be absent from the layout, which is why most of them
     * are null-checked before use.
     */
    private View emptyCartState, bottomCartBar, btnNotificationsFrame;

    private CartAdapter adapter;
    /**
     * Shared list behind every view in this screen. loadCart swaps in a new list on each response
     * and passes it to the adapter again; remove and reserve callbacks delete entries from it in
     * place.
     */
    private List<CartItem> cartItems = new ArrayList<>();
    /**
     * Read from UserPrefs in onCreate and 0 when nothing is stored; used for notification calls
     * and for the reservation list in the quota check.
     */
    private int borrowerId;
    // True while the batch delete calls run, so a second bulk remove can't be
    // started before the first finishes.
    private boolean removalInProgress = false;

    // True while selected cart items are being submitted as reservations.
    private boolean reservationInProgress = false;

    // Edit mode reveals Remove (and hides Reserve). Done returns to reserve mode.
    private boolean editMode = false;

    // ── Notification Polling ──
    private final Handler pollingHandler = new Handler();
    /**
     * Self-reposting task built in startNotificationPolling, kept so onDestroy can take it off
     * pollingHandler.
     */
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cart);

        SharedPreferences sp = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        // Defaults to 0 when no borrower id has been stored.
        borrowerId = sp.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        rvCart = findViewById(R.id.rvCart);
        tvSummary = findViewById(R.id.tvSummary);
        emptyCartState = findViewById(R.id.emptyCartState);
        bottomCartBar = findViewById(R.id.bottomCartBar);
        cbSelectAll = findViewById(R.id.cbSelectAll);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);
        btnReserveSelected = findViewById(R.id.btnReserveSelected);
        btnRemoveSelected = findViewById(R.id.btnRemoveSelected);
        btnEditCart = findViewById(R.id.btnEditCart);
        View btnBrowseBooks = findViewById(R.id.btnBrowseBooks);

        // Null-checked because the view may be missing; the cart finishes after opening the
        // catalogue, so Back does not return here.
        if (btnBrowseBooks != null) {
            btnBrowseBooks.setOnClickListener(v -> {
                startActivity(new Intent(this, OpacActivity.class));
                finish();
            });
        }

        if (btnNotificationsFrame != null) {
            // updateNotifBadge is handed to the helper so the badge can be refreshed from the
            // panel.
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        // Marks the cart entry as the current screen in the drawer.
        navigationView.setCheckedItem(R.id.nav_cart);
        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for the cart entry keeps it highlighted; any other entry starts
            // another screen and finishes this one.
            return item.getItemId() == R.id.nav_cart;
        });

        // Start notification polling
        startNotificationPolling();

        // Setup RecyclerView
        adapter = new CartAdapter(
                cartItems,
                this::onRemoveItem,
                this::onSelectionChanged,
                this::onQuantityChanged
        );
        // The adapter gets the shared cartItems list and three callbacks: a per-row remove that
        // asks for confirmation, a selection toggle that refreshes the bottom bar, and a quantity
        // change that is sent to the backend.
        rvCart.setLayoutManager(new LinearLayoutManager(this));
        rvCart.setAdapter(adapter);

        // Select All / Deselect All
        cbSelectAll.setOnClickListener(v -> {
            // Example: with 2 of 3 selected the tap selects all three, with 3 of 3 it clears them;
            // with an empty cart isAllSelected is false, so the loop just runs over no items.
            boolean newState = !isAllSelected();
            for (CartItem item : cartItems) item.setSelected(newState);
            // Items were changed in place, so the rows are redrawn before the bar and select-all
            // icon are recomputed.
            adapter.updateItems(cartItems);
            updateSelectionUI();
        });

        // Reserve Selected
        btnReserveSelected.setOnClickListener(v -> {
            List<CartItem> selected = getSelectedItems();
            if (selected.isEmpty()) {
                SnackbarUtil.showInfo(findViewById(android.R.id.content), "Select at least one book to reserve.");
                return;
            }
            // This guard sits after the empty check, so a tap during a submission with items
            // selected is ignored without a message.
            if (reservationInProgress) return;
            // Re-check availability and the borrowing limit before opening the
            // batch reservation dialog.
            revalidateAvailability(selected);
        });

        // Edit / Done switches between the Reserve and Remove actions.
        if (btnEditCart != null) {
            btnEditCart.setOnClickListener(v -> {
                // Toggling only swaps which action button updateSelectionUI shows; current
                // selections are kept.
                editMode = !editMode;
                btnEditCart.setText(editMode ? "Done" : "Edit");
                updateSelectionUI();
            });
        }

        // Remove Selected
        if (btnRemoveSelected != null) {
            btnRemoveSelected.setOnClickListener(v -> {
                List<CartItem> selected = getSelectedItems();
                if (selected.isEmpty()) {
                    SnackbarUtil.showInfo(findViewById(android.R.id.content), "Select at least one book to remove.");
                    return;
                }
                // Removal waits for the dialog; bulkRemoveItems also ignores a new batch while one
                // is running.
                showRemoveConfirmDialog(selected);
            });
        }

        // First fetch; the adapter is already attached so the skeleton and results render into
        // rvCart.
        loadCart();
    }

    // ─── Load Cart from Backend ─────────────────────────────────────

    private void loadCart() {
        // Show the skeleton only while nothing is displayed yet.
        if (cartItems.isEmpty()) {
            // Hides the empty state under the placeholders; updateSummary decides its final
            // visibility once the call returns.
            if (emptyCartState != null) emptyCartState.setVisibility(View.GONE);
            // Two placeholder cards stay in the list until hideInList runs in either callback.
            SkeletonUtil.showInList(rvCart, R.layout.item_skeleton_card, 2);
        }
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getCart().enqueue(new Callback<CartListResponse>() {
            @Override
            public void onResponse(Call<CartListResponse> call, Response<CartListResponse> response) {
                SkeletonUtil.hideInList(rvCart);
                // A new list replaces the old one, so an unsuccessful response or null body leaves
                // the cart empty, and every reload drops current selections along with local-only
                // changes.
                cartItems = new ArrayList<>();
                if (response.isSuccessful() && response.body() != null
                        && response.body().getItems() != null) {
                    for (CartEntry entry : response.body().getItems()) {
                        cartItems.add(new CartItem(entry.getReservationCartId(), entry.getBook(), entry.getQuantity()));
                    }
                }
                // The adapter must be given the new list because cartItems now points to a
                // different object.
                adapter.updateItems(cartItems);
                updateSummary();
                // Sets the header cart badge from the count just loaded.
                BaseActivity.setCartBadge(getWindow().getDecorView(), cartItems.size());
                // The stat strip is refreshed only after a response, not after a network failure.
                loadCartNumbers();
            }
            @Override
            public void onFailure(Call<CartListResponse> call, Throwable t) {
                // On failure cartItems keeps whatever it held before the call.
                SkeletonUtil.hideInList(rvCart);
                SnackbarUtil.showError(findViewById(android.R.id.content),
                        "Failed to load your cart.");
                // Re-runs the empty-state and selection logic against the kept list, which also
                // hides the skeleton's empty-state suppression.
                updateSummary();
            }
        });
    }

    // ─── Remove Item from Backend ───────────────────────────────────

    private void onRemoveItem(CartItem item) {
        // A single-row removal goes through the bulk path with a one-item list, so it shares the
        // in-progress guard and the result messages.
        new AlertDialog.Builder(this)
                .setTitle("Remove from reservation cart?")
                .setMessage("\"" + item.getBook().getTitle() + "\" will be removed from your cart.")
                .setPositiveButton("Remove", (d, w) ->
                        bulkRemoveItems(java.util.Collections.singletonList(item)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void onSelectionChanged(CartItem item) {
        // The item argument is not used; the bar is recomputed from the whole list.
        updateSelectionUI();
    }

    private void onQuantityChanged(CartItem item) {
        // Persist the new quantity to the backend.
        int newQty = item.getQuantity();

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        // Sent against the cart row id, not the book's ISBN.
        api.updateCartItem(item.getReservationCartId(), new CartUpdateRequest(newQty)).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // A non-2xx status, a missing body or success=false all count as rejected.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            com.example.borrowersapp.ApiErrorUtil.extractMessage(response,
                                    "Could not update quantity."));
                    loadCart(); // Reload to revert
                }
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
                // A network failure also reloads from the server so the row shows the stored
                // quantity again.
                loadCart();
            }
        });
    }

    // ─── Selection UI ───────────────────────────────────────────────

    private List<CartItem> getSelectedItems() {
        // Kept in list order, so batches are sent in the order items appear in the cart.
        List<CartItem> selected = new ArrayList<>();
        for (CartItem item : cartItems) {
            if (item.isSelected()) selected.add(item);
        }
        return selected;
    }

    private boolean isAllSelected() {
        // An empty cart never counts as all selected.
        return !cartItems.isEmpty() && getSelectedItems().size() == cartItems.size();
    }

    private void updateSummary() {
        int count = cartItems.size();
        // Example: 1 gives "1 in cart", 0 gives "0 in cart", 3 gives "3 in cart".
        tvSummary.setText(count == 1 ? "1 in cart" : count + " in cart");

        // Keep the slim "In cart" stat strip in sync with the cart size.
        TextView stripInCart = findViewById(R.id.tvCartInCart);
        if (stripInCart != null) stripInCart.setText(String.valueOf(count));

        boolean empty = count == 0;
        // Either view may be missing from the layout, so guard before touching them.
        if (emptyCartState != null && rvCart != null) {
            emptyCartState.setVisibility(empty ? View.VISIBLE : View.GONE);
            rvCart.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        // Called last so the bottom bar reflects the new size too.
        updateSelectionUI();
    }

    private void updateSelectionUI() {
        List<CartItem> items = cartItems;
        List<CartItem> selected = getSelectedItems();

        if (bottomCartBar != null) {
            // The bar is hidden for an empty cart, in either mode.
            bottomCartBar.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }

        if (tvSelectedCount != null) {
            tvSelectedCount.setText(selected.size() + " selected");
        }

        if (cbSelectAll != null) {
            // Same rule as isAllSelected, applied to the list already built here.
            boolean allSelected = !items.isEmpty() && selected.size() == items.size();
            cbSelectAll.setImageResource(allSelected
                    ? R.drawable.bg_checkbox_checked : R.drawable.bg_checkbox_unchecked);
        }

        // During editing the action changes to Remove, so Reserve is hidden.
        if (btnReserveSelected != null) {
            btnReserveSelected.setVisibility(editMode ? View.GONE : View.VISIBLE);
            // Disabled while a submission runs or nothing is selected; the alpha follows only the
            // selection, so during a submission it stays fully opaque.
            btnReserveSelected.setEnabled(!selected.isEmpty() && !reservationInProgress);
            btnReserveSelected.setAlpha(selected.isEmpty() ? 0.5f : 1f);
        }
        if (btnRemoveSelected != null) {
            btnRemoveSelected.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Same rule for removal, tied to removalInProgress instead.
            btnRemoveSelected.setEnabled(!selected.isEmpty() && !removalInProgress);
            btnRemoveSelected.setAlpha(selected.isEmpty() ? 0.5f : 1f);
        }
    }

    // ─── Remove Selected ────────────────────────────────────────────

    private void showRemoveConfirmDialog(List<CartItem> selectedItems) {
        int count = selectedItems.size();
        // Example: one item gives "Remove 1 item?", four give "Remove 4 items?".
        new AlertDialog.Builder(this)
                .setTitle(count == 1 ? "Remove 1 item?" : "Remove " + count + " items?")
                .setMessage("Removed items cannot be recovered.")
                .setPositiveButton("Remove", (d, w) -> bulkRemoveItems(selectedItems))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void bulkRemoveItems(List<CartItem> selectedItems) {
        // A second call while a batch runs does nothing; the flag is cleared in
        // onBulkRemoveComplete.
        if (removalInProgress) return;
        removalInProgress = true;
        // Redraws the bar so Remove is disabled at once.
        updateSelectionUI();

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        final int total = selectedItems.size();
        // One-element arrays let each anonymous callback update counters shared by the whole
        // batch.
        final int[] remaining = {total};
        final int[] successCount = {0};
        // Only the first failure message is kept for the summary snackbar.
        final String[] firstError = {null};

        // Callers always pass at least one item; with none, no request is sent and
        // onBulkRemoveComplete is never reached.
        for (CartItem item : selectedItems) {
            api.removeCartItem(item.getReservationCartId()).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    if (response.isSuccessful() && response.body() != null
                            && response.body().isSuccess()) {
                        successCount[0]++;
                        // Dropped from the shared list as soon as the server confirms it.
                        cartItems.remove(item);
                    } else if (firstError[0] == null) {
                        // Message is taken from the error response, with a title-specific
                        // fallback.
                        firstError[0] = com.example.borrowersapp.ApiErrorUtil.extractMessage(
                                response, "Could not remove \"" + item.getBook().getTitle() + "\".");
                    }
                    finishOne();
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    if (firstError[0] == null) firstError[0] = "Error: " + t.getMessage();
                    finishOne();
                }

                private void finishOne() {
                    remaining[0]--;
                    // Reached once per request, success or failure; the completion runs when the
                    // last one reports back.
                    if (remaining[0] <= 0) {
                        // runOnUiThread ensures the completion updates views on the main thread.
                        runOnUiThread(() -> onBulkRemoveComplete(total, successCount[0], firstError[0]));
                    }
                }
            });
        }
    }

    // Called once every remove request has finished in bulkRemoveItems().
    private void onBulkRemoveComplete(int total, int successCount, String firstError) {
        // Cleared before updateSummary so the Remove button can be enabled again.
        removalInProgress = false;
        // After a fully successful removal leave edit mode.
        if (successCount == total && btnEditCart != null) {
            editMode = false;
            btnEditCart.setText("Edit");
        }

        // Redraws from the shared list, which now lacks every item the server removed.
        adapter.updateItems(cartItems);
        updateSummary();

        // Example: 3 of 3 shows a success message, 2 of 3 shows "2 of 3 removed." plus the first
        // error, 0 of 3 shows only the error.
        if (successCount == total) {
            SnackbarUtil.showSuccess(findViewById(android.R.id.content),
                    total == 1 ? "1 item removed." : successCount + " items removed.");
        } else if (successCount > 0) {
            SnackbarUtil.showError(findViewById(android.R.id.content),
                    successCount + " of " + total + " removed. "
                            + (firstError != null ? firstError : "Some items could not be removed."));
        } else {
            SnackbarUtil.showError(findViewById(android.R.id.content),
                    firstError != null ? firstError : "Could not remove items. Please try again.");
        }
    }

    // ─── Reservation Validation & Submission ────────────────────────

    // Re-checks live availability and quota before opening the reservation modal,
    // so a book that became unavailable after it was added to the cart is caught
    // before a date/time is even chosen.
    private void revalidateAvailability(List<CartItem> selectedSnapshot) {
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);

        // First refresh cart availability so selected items can be checked client-side.
        api.getCart().enqueue(new Callback<CartListResponse>() {
            @Override
            public void onResponse(Call<CartListResponse> call, Response<CartListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getItems() != null) {
                    // Updates books and quantities in place and may deselect items, which is why
                    // the selection is read again below.
                    applyFreshAvailability(response.body().getItems());
                }

                // Read from the live list after reconciling, so anything deselected as unavailable
                // drops out.
                List<CartItem> stillSelected = getSelectedItems();
                if (stillSelected.isEmpty()) {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            "The books you selected are no longer available. Please review your cart.");
                    return;
                }
                // The quota check gets the reconciled items, with quantities possibly capped.
                checkBorrowingLimitThenReserve(stillSelected);
            }

            @Override
            public void onFailure(Call<CartListResponse> call, Throwable t) {
                // If the live check fails, fall back to the selection as it was.
                checkBorrowingLimitThenReserve(selectedSnapshot);
            }
        });
    }

    // Checks borrowing capacity for a batch reservation: the sum of every selected
    // quantity is treated as one request, so the whole batch is blocked if it would
    // exceed the limit.
    private void checkBorrowingLimitThenReserve(List<CartItem> selectedItems) {
        // Example: quantities 2, 1 and 1 ask for 4 slots in total.
        int totalRequestedQty = 0;
        for (CartItem it : selectedItems) totalRequestedQty += it.getQuantity();
        final int qtyToReserve = totalRequestedQty;
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);

        // These stay 0 if their request fails; with no policy and no server remaining value the
        // allowance works out to 0 and any batch is blocked.
        final int[] maxAllowed = {0};
        final int[] borrowedCount = {0};
        final int[] reservedCount = {0};
        // Remaining allowance reported by the backend; -1 when it isn't returned,
        // in which case the client-side estimate is used instead.
        final int[] serverRemaining = {-1};

        // Join counter for the three lookups below; the decision runs only when the third one
        // reports back.
        final int[] pending = {3};
        Runnable finishOne = new Runnable() {
            @Override
            public void run() {
                pending[0]--;
                // Earlier completions just count down.
                if (pending[0] > 0) return;
                // Example without a server value: limit 5, 2 borrowed and 1 reserved leave 2
                // slots, so a request of 3 is blocked and 2 passes; a server value of 0 blocks any
                // request of at least 1.
                int availableSlots = serverRemaining[0] >= 0
                        ? serverRemaining[0]
                        : Math.max(0, maxAllowed[0] - (borrowedCount[0] + reservedCount[0]));
                if (qtyToReserve > availableSlots) {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            "You have already reached your borrowing limit.");
                } else {
                    // The dialog gets the list passed here, either the revalidated selection or
                    // the earlier snapshot.
                    showBatchReserveDialog(selectedItems);
                }
            }
        };

        api.getBorrowingPolicy().enqueue(new Callback<BorrowingPolicyResponse>() {
            @Override public void onResponse(Call<BorrowingPolicyResponse> c, Response<BorrowingPolicyResponse> r) {
                // Policy values are used only when the body itself reports success.
                if (r.isSuccessful() && r.body() != null && r.body().isSuccess()) {
                    maxAllowed[0] = r.body().getMaximumBooks();
                    // Apply library-managed reservation hours to the pickup time options.
                    ReservationTimeUtil.applyPolicy(r.body());
                    // Null means the server gave no remaining count, and only then is the client
                    // estimate used.
                    if (r.body().getRemainingAllowed() != null) {
                        serverRemaining[0] = r.body().getRemainingAllowed();
                    }
                }
                finishOne.run();
            }
            @Override public void onFailure(Call<BorrowingPolicyResponse> c, Throwable t) {
                finishOne.run();
            }
        });

        api.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
            @Override public void onResponse(Call<BorrowedBooksResponse> c, Response<BorrowedBooksResponse> r) {
                if (r.isSuccessful() && r.body() != null && r.body().getBorrowedBooks() != null) {
                    // Each borrowed record takes one slot, whatever its quantity.
                    borrowedCount[0] = r.body().getBorrowedBooks().size();
                }
                finishOne.run();
            }
            @Override public void onFailure(Call<BorrowedBooksResponse> c, Throwable t) {
                finishOne.run();
            }
        });

        api.getMyReservations(borrowerId).enqueue(new Callback<List<Transaction>>() {
            @Override public void onResponse(Call<List<Transaction>> c, Response<List<Transaction>> r) {
                if (r.isSuccessful() && r.body() != null) {
                    int activeQty = 0;
                    for (Transaction tx : r.body()) {
                        // Status match is a case-insensitive substring test, so any status
                        // containing pending or ready counts and all others are ignored.
                        String status = tx.getStatusText() != null ? tx.getStatusText().toLowerCase() : "";
                        if (status.contains("pending") || status.contains("ready")) {
                            // Active reservations count by quantity, unlike borrowed books.
                            activeQty += tx.getQuantity();
                        }
                    }
                    reservedCount[0] = activeQty;
                }
                finishOne.run();
            }
            @Override public void onFailure(Call<List<Transaction>> c, Throwable t) {
                finishOne.run();
            }
        });
    }

    // Reconciles the freshly fetched cart against what is currently displayed.
    // Items that have run out of copies are deselected and their quantity set to
    // zero so they cannot be submitted; other quantities are capped to the
    // current availability.
    private void applyFreshAvailability(List<CartEntry> freshEntries) {
        // Indexed by cart row id so each displayed item finds its fresh entry in one lookup; a
        // repeated id keeps the last entry.
        java.util.Map<Integer, CartEntry> freshById = new java.util.HashMap<>();
        for (CartEntry e : freshEntries) freshById.put(e.getReservationCartId(), e);

        List<String> nowUnavailable = new ArrayList<>();
        List<String> reduced = new ArrayList<>();

        for (CartItem item : cartItems) {
            CartEntry fresh = freshById.get(item.getReservationCartId());
            // Items missing from the fresh list, or with no book, keep their old data untouched.
            if (fresh == null || fresh.getBook() == null) continue;

            // Always refresh the book snapshot so the card shows current data.
            item.setBook(fresh.getBook());
            // A negative count is treated as 0.
            int available = Math.max(fresh.getBook().getAvailableCopies(), 0);

            if (available <= 0) {
                // Only selected items are named in the message, but every item with no copies is
                // deselected and set to quantity 0.
                if (item.isSelected()) nowUnavailable.add(item.getBook().getTitle());
                item.setSelected(false);
                item.setQuantity(0);
                continue;
            }

            // Example: quantity 3 with 2 copies left becomes 2; quantity 1 with 2 left stays 1.
            if (item.getQuantity() > available) {
                if (item.isSelected()) reduced.add(item.getBook().getTitle());
                item.setQuantity(available);
            }
        }

        adapter.updateItems(cartItems);
        updateSummary();

        // Unavailable books take priority; reductions are not reported in the same pass.
        if (!nowUnavailable.isEmpty()) {
            SnackbarUtil.showError(findViewById(android.R.id.content),
                    "No longer available: " + TextUtils.join(", ", nowUnavailable));
        } else if (!reduced.isEmpty()) {
            SnackbarUtil.showInfo(findViewById(android.R.id.content),
                    "Availability changed for: " + TextUtils.join(", ", reduced)
                            + ". Quantities were adjusted.");
        }
    }

    // Modal for reserving every selected book at once: the borrower picks one
    // pickup date and time that applies to the whole selection.
    private void showBatchReserveDialog(List<CartItem> selectedItems) {
        // Inflated without a parent because the AlertDialog hosts the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_batch_reserve, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        if (dialog.getWindow() != null) {
            // A transparent window lets the layout's own background shape show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        RelativeLayout btnSelectDate = dialogView.findViewById(R.id.btnBatchSelectDate);
        TextView tvSelectedDate = dialogView.findViewById(R.id.tvBatchSelectedDate);
        Spinner spinnerPickupTime = dialogView.findViewById(R.id.spinnerBatchPickupTime);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnBatchCancel);
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnBatchConfirm);

        // Same format is sent as pickupDate and used for the availability lookup.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Holds local time; only year, month and day are overwritten from the picker.
        Calendar calendar = Calendar.getInstance();
        // The calendar alone can't tell whether a date was picked, so Confirm checks this flag.
        final boolean[] dateSelected = {false};

        // Populate the pickup time spinner with the library's pickup time options.
        List<String> pickupTimes = ReservationTimeUtil.pickupTimeOptions(this);
        WebSelectAdapter timeAdapter = new WebSelectAdapter(this, spinnerPickupTime,
                pickupTimes, true, R.layout.spinner_item);
        spinnerPickupTime.setAdapter(timeAdapter);
        WebSelectAdapter.openBelow(spinnerPickupTime,
                (View) spinnerPickupTime.getParent());
        // Position 0 is treated as no time chosen by the Confirm check.
        spinnerPickupTime.setSelection(0);

        btnSelectDate.setOnClickListener(v -> {
            // A day is selectable only if all three validators accept it.
            CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder()
                    .setValidator(CompositeDateValidator.allOf(
                            java.util.Arrays.asList(
                                    ReservationTimeUtil.earliestPickupDateValidator(),
                                    ReservationTimeUtil.latestPickupDateValidator(),
                                    new BookDetailsActivity.NotSundayDateValidator())));
            MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Select Pickup Date")
                    .setCalendarConstraints(constraintsBuilder.build())
                    .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                    .build();
            datePicker.addOnPositiveButtonClickListener(selection -> {
                // The picker returns midnight UTC, so the fields are read in UTC; reading them in
                // a zone west of UTC would land on the previous day.
                Calendar selectedCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                selectedCal.setTimeInMillis(selection);
                calendar.set(Calendar.YEAR, selectedCal.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, selectedCal.get(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, selectedCal.get(Calendar.DAY_OF_MONTH));
                dateSelected[0] = true;
                // The chosen date is shown in the same yyyy-MM-dd form that is sent.
                tvSelectedDate.setText(dateFormat.format(calendar.getTime()));
                tvSelectedDate.setTextColor(android.graphics.Color.parseColor("#0F172A"));
                // Check every selected book's availability once a concrete date is known.
                loadBatchAvailability(dialogView, selectedItems,
                        dateFormat.format(calendar.getTime()));
            });
            // Tag identifies the picker fragment in the fragment manager.
            datePicker.show(getSupportFragmentManager(), "BATCH_PICKUP_DATE_PICKER");
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnConfirm.setOnClickListener(v -> {
            // The date is checked before the time, so only one error shows at a time.
            if (!dateSelected[0]) {
                SnackbarUtil.showError(dialogView, "Please select a pickup date.");
                return;
            }
            if (spinnerPickupTime.getSelectedItemPosition() == 0) {
                SnackbarUtil.showError(dialogView, "Please select a pickup time.");
                return;
            }
            String pickupDate = dateFormat.format(calendar.getTime());
            // The spinner shows 12-hour text; the request carries 24-hour time.
            String pickupTime = convertTo24Hour(spinnerPickupTime.getSelectedItem().toString());
            int count = selectedItems.size();
            // A second confirmation states the date and time before anything is sent.
            ConfirmDialog.show(this,
                    "Reserve " + count + (count == 1 ? " book?" : " books?"),
                    "Pickup on " + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(calendar.getTime()) + " at " + spinnerPickupTime.getSelectedItem() + ". The librarian will review your reservation.",
                    "Reserve", () -> {
                        // The modal closes before submission; results appear as snackbars on the
                        // activity.
                        dialog.dismiss();
                        submitBatchReservation(selectedItems, pickupDate, pickupTime);
                    });
        });

        dialog.show();
    }

    // Shows, for a chosen pickup date, how many copies of each selected book are
    // free — blocking confirmation if any book has zero availability or the date
    // itself is invalid. Uses the bulk availability endpoint so a full cart costs
    // one request, not one per book.
    private void loadBatchAvailability(View dialogView, List<CartItem> selectedItems, String day) {
        TextView tv = dialogView.findViewById(R.id.tvBatchAvailability);
        View confirm = dialogView.findViewById(R.id.btnBatchConfirm);
        // Without the text view no check runs at all.
        if (tv == null) return;

        // Re-enabled for each new date, so a date that blocked earlier does not keep Confirm
        // disabled.
        if (confirm != null) confirm.setEnabled(true);
        tv.setTextColor(android.graphics.Color.parseColor("#64748B"));
        tv.setText("Checking availability...");

        List<String> isbns = new ArrayList<>();
        // One ISBN per selected item, in selection order.
        for (CartItem it : selectedItems) isbns.add(it.getBook().getIsbn());

        RetrofitClient.getClient(this).create(ApiService.class)
                .getAvailabilityMany(isbns, day)
                .enqueue(new Callback<AvailabilityResponse>() {
                    @Override public void onResponse(Call<AvailabilityResponse> call,
                                                     Response<AvailabilityResponse> response) {
                        AvailabilityResponse body = response.body();
                        // A body with success false is treated like a failed call.
                        if (response.isSuccessful() && body != null && body.success
                                && body.items != null) {
                            boolean blocked = false;
                            StringBuilder sb = new StringBuilder();
                            for (CartItem it : selectedItems) {
                                // Linear search by ISBN; an item with no matching result adds no
                                // line and does not block.
                                for (AvailabilityResponse.Item a : body.items) {
                                    if (a.isbn != null && a.isbn.equals(it.getBook().getIsbn())) {
                                        if (sb.length() > 0) sb.append("\n");
                                        // Date errors from the server are shown as sent and block
                                        // confirmation.
                                        if (a.dateError != null) {
                                            sb.append(a.dateError);
                                            blocked = true;
                                        } else if (a.available < 1) {
                                            sb.append(it.getBook().getTitle())
                                                    .append(": no copy available on this date.");
                                            blocked = true;
                                        } else {
                                            // Example: quantity 3 with 2 available becomes 2
                                            // before submission; the cart rows are not redrawn
                                            // here.
                                            if (it.getQuantity() > a.available) {
                                                it.setQuantity(a.available);
                                            }
                                            sb.append(it.getBook().getTitle()).append(": ")
                                                    .append(a.available).append(" available (")
                                                    .append(a.borrowed).append(" borrowed, ")
                                                    .append(a.reserved).append(" reserved)");
                                        }
                                        break;
                                    }
                                }
                            }
                            tv.setTextColor(android.graphics.Color.parseColor(
                                    blocked ? "#DC2626" : "#334155"));
                            tv.setText(sb.toString());
                            // Any blocked book disables Confirm for this date.
                            if (confirm != null) confirm.setEnabled(!blocked);
                        } else {
                            // A failed check does not block confirmation.
                            tv.setText("Availability could not be checked; the library will "
                                    + "confirm when you reserve.");
                        }
                    }
                    // A network failure leaves Confirm enabled and only shows the notice.
                    @Override public void onFailure(Call<AvailabilityResponse> call, Throwable t) {
                        tv.setText("Availability could not be checked; the library will confirm "
                                + "when you reserve.");
                    }
                });
    }

    /**
     * Example: "02:30 PM" becomes "14:30".
     */
    private String convertTo24Hour(String displayTime) {
        try {
            // Parsing uses the default locale, so the AM/PM text must match it.
            SimpleDateFormat in = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return out.format(in.parse(displayTime));
        } catch (Exception e) {
            // On any parse failure the displayed text is sent unchanged.
            return displayTime;
        }
    }

    // Submits one reservation per selected cart item using the shared pickup date
    // and time. Each item is its own backend call; successes are removed from the
    // cart list and the display is refreshed once the whole batch settles.
    private void submitBatchReservation(List<CartItem> selectedItems, String pickupDate, String pickupTime) {
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        // Set before any request, so updateSelectionUI keeps Reserve disabled until
        // onBatchReservationComplete clears it.
        reservationInProgress = true;
        btnReserveSelected.setEnabled(false);
        // Label is restored in onBatchReservationComplete.
        btnReserveSelected.setText("Submitting...");
        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Submitting reservations...");

        final int total = selectedItems.size();
        final int[] remaining = {total};
        final int[] successCount = {0};
        final String[] firstError = {null};

        for (CartItem item : selectedItems) {
            // Each request carries its own quantity and cart row id with the shared date and time.
            ReservationRequest req = new ReservationRequest(
                    item.getBook().getIsbn(),
                    item.getQuantity(),
                    pickupDate,
                    pickupTime,
                    item.getReservationCartId()
            );

            api.reserveBook(req).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        successCount[0]++;
                        // Success: remove from display
                        cartItems.remove(item);
                    } else if (firstError[0] == null) {
                        // A body's own message is used when a body exists; ApiErrorUtil is used
                        // only when there is none.
                        firstError[0] = response.body() != null ? response.body().getMessage()
                                : com.example.borrowersapp.ApiErrorUtil.extractMessage(response,
                                        "Could not reserve \"" + item.getBook().getTitle() + "\".");
                    }
                    finishOne();
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    if (firstError[0] == null) firstError[0] = "Error: " + t.getMessage();
                    finishOne();
                }

                private void finishOne() {
                    remaining[0]--;
                    // Completion is scheduled once, after the last reservation returns.
                    if (remaining[0] <= 0) {
                        runOnUiThread(() -> onBatchReservationComplete(total, successCount[0], firstError[0]));
                    }
                }
            });
        }
    }

    // Called once every reservation request in submitBatchReservation() has
    // finished, so the button state and totals are only settled when the whole
    // batch is done.
    private void onBatchReservationComplete(int total, int successCount, String firstError) {
        reservationInProgress = false;
        // Only the label is restored here; the enabled state is recomputed by updateSummary
        // through updateSelectionUI.
        btnReserveSelected.setText("Reserve Selected");

        adapter.updateItems(cartItems);
        // Refreshes counts and the empty state from the list with successful items removed.
        updateSummary();

        // Example: 2 of 2 shows "2 reservations submitted successfully.", 1 of 2 shows "1 of 2
        // reserved." plus the first error.
        if (successCount == total) {
            SnackbarUtil.showSuccess(findViewById(android.R.id.content),
                    total == 1 ? "Reservation submitted successfully." : successCount + " reservations submitted successfully.");
        } else if (successCount > 0) {
            SnackbarUtil.showError(findViewById(android.R.id.content),
                    successCount + " of " + total + " reserved. " + (firstError != null ? firstError : "Some books could not be reserved."));
        } else {
            SnackbarUtil.showError(findViewById(android.R.id.content),
                    firstError != null ? firstError : "Could not submit reservations. Please try again.");
        }
    }

    // ─── Notification Polling ──

    private void startNotificationPolling() {
        // Each run fetches the unread count and reposts itself 30 seconds later, so polling
        // continues until onDestroy removes it.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(MyCartActivity.this, borrowerId,
                        unread -> updateNotifBadge(unread));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        // The first fetch runs on the next pass of the handler's looper, without the 30 second
        // wait.
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int count) {
        TextView badge = findViewById(R.id.tvNotifBadge);
        if (badge != null) {
            // A zero or negative count hides the badge but keeps its space, since INVISIBLE is
            // used rather than GONE.
            if (count > 0) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(count));
            } else {
                badge.setVisibility(View.INVISIBLE);
            }
        }
    }

    // ─── Navigation ─────────────────────────────────────────────────

    private void handleNavigation(int id) {
        // Logout is left to LogoutHelper's confirmation and never opens another screen from here.
        if (id == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
            return;
        }
        // Choosing the cart again does nothing.
        if (id != R.id.nav_cart) {
            Class<?> target = null;
            String filter = null;
            if (id == R.id.nav_dashboard) target = DashboardActivity.class;
            else if (id == R.id.nav_opac) target = OpacActivity.class;
            else if (id == R.id.nav_account) target = BorrowerAccountActivity.class;
            else if (id == R.id.nav_ebook) target = EBookSharingActivity.class;
            else if (id == R.id.nav_forum) target = DiscussionForumActivity.class;
            else if (id == R.id.nav_borrowed_books) { target = TransactionsActivity.class; filter = "BORROWED"; }
            else if (id == R.id.nav_my_reservations) { target = TransactionsActivity.class; filter = "RESERVATION"; }
            else if (id == R.id.nav_reports) target = LostDamageReportsActivity.class;
            else if (id == R.id.nav_fines) target = OverdueFinesActivity.class;
            else if (id == R.id.nav_recommendations) target = RecommendationsActivity.class;
            // An id not listed leaves target null, so the drawer only closes.
            if (target != null) {
                Intent intent = new Intent(this, target);
                // Both transaction entries open TransactionsActivity, told apart by the FILTER
                // extra.
                if (filter != null) intent.putExtra("FILTER", filter);
                startActivity(intent);
                finish();
            }
        }
    }

    // ─── Lifecycle ──────────────────────────────────────────────────

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repost loop so the handler no longer runs this activity's task.
        if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer before leaving the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A refresh reloads the whole cart, which also refreshes the stat strip.
     */
    @Override protected void onRefreshRequested() { loadCart(); }

    /** Fills the slim stat strip (limit / borrowed / reserved / slots). */
    private void loadCartNumbers() {
        TextView inCart = findViewById(R.id.tvCartInCart);
        // The count is set right away; the other four fields wait for the policy call.
        if (inCart != null) inCart.setText(String.valueOf(cartItems.size()));

        RetrofitClient.getClient(this).create(ApiService.class).getBorrowingPolicy()
                .enqueue(new Callback<BorrowingPolicyResponse>() {
                    @Override public void onResponse(Call<BorrowingPolicyResponse> c,
                                                     Response<BorrowingPolicyResponse> r) {
                        BorrowingPolicyResponse p = r.body();
                        // Only HTTP success and a body are required; otherwise the fields keep
                        // their previous text.
                        if (!r.isSuccessful() || p == null) return;
                        setText(R.id.tvCartLimit, String.valueOf(p.getMaximumBooks()));
                        setText(R.id.tvCartBorrowed,
                                p.getCurrentlyBorrowed() != null ? String.valueOf(p.getCurrentlyBorrowed()) : "-");
                        setText(R.id.tvCartReserved,
                                p.getActiveReservations() != null ? String.valueOf(p.getActiveReservations()) : "-");
                        setText(R.id.tvCartSlots,
                                p.getRemainingAllowed() != null ? String.valueOf(p.getRemainingAllowed()) : "-");
                    }
                    // A failure leaves the strip's previous values in place.
                    @Override public void onFailure(Call<BorrowingPolicyResponse> c, Throwable t) { }
                });
    }

    /**
     * Sets a view's text only when the view exists in the layout.
     */
    private void setText(int id, String value) {
        TextView tv = findViewById(id);
        if (tv != null) tv.setText(value);
    }
}
