/*
 * Shows a borrower's notifications as a list of cards fetched from the server, inside a screen
 * with a navigation drawer. onCreate wires the views, reads the borrower id and name from the
 * "UserPrefs" preferences, sets up the drawer and back handling, and then calls loadNotifications.
 * loadNotifications fills an empty container with skeleton rows and requests the list for
 * borrowerId. On success it passes the list to populateList and updates the unread count, badge
 * and mark-all link; on failure it removes the skeleton and shows an error. The mark-all link,
 * each card's mark button, the notifications button and onLiveUpdate all reload the list from the
 * server. showingSkeleton records whether the container holds placeholders, so clearSkeleton
 * removes only those.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private LinearLayout llContainer;
    private TextView tvUnreadSummary, tvMarkAllRead;
    /**
     * Stays -1 until read from preferences; if no BORROWER_ID is stored, -1 is sent unchanged to
     * getNotifications.
     */
    private int borrowerId = -1;
    /**
     * True only while the container holds the skeleton rows added by loadNotifications;
     * populateList and clearSkeleton reset it.
     */
    private boolean showingSkeleton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        llContainer = findViewById(R.id.llNotificationsContainer);
        tvUnreadSummary = findViewById(R.id.tvUnreadSummary);
        tvMarkAllRead = findViewById(R.id.tvMarkAllRead);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        View btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        // The link may be absent from the layout. A successful response reloads the list so that
        // the cards, badge and count match the server. A failed or unsuccessful call is ignored
        // and leaves the list as it was.
        if (tvMarkAllRead != null) {
            tvMarkAllRead.setOnClickListener(v -> {
                ApiService api = RetrofitClient.getClient().create(ApiService.class);
                api.markAllAsRead().enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (response.isSuccessful()) {
                            loadNotifications();
                            SnackbarUtil.showSuccess(findViewById(android.R.id.content), "All notifications marked as read");
                        }
                    }
                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {}
                });
            });
        }

        // The name falls back to "User" when none is stored, and the drawer header shows that
        // fallback.
        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = sharedPref.getInt("BORROWER_ID", -1);
        String fullName = sharedPref.getString("USER_NAME", "User");

        // Runs after fullName is read, because the drawer header is filled from it.
        setupNavigationDrawer(fullName);

        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        }
        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v -> loadNotifications());
        }

        // Back first closes an open drawer. Otherwise the callback disables itself before
        // dispatching back again, so the default handling runs instead of re-entering this
        // callback.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // The first load runs last, after the container, the summary views and borrowerId have all
        // been set, because loadNotifications reads them.
        loadNotifications();
    }

    private void setupNavigationDrawer(String fullName) {
        // The header is filled only when one exists. The avatar is the name's first character
        // upper-cased with Locale.ROOT, so "maria" gives "M". An empty name leaves the avatar text
        // unchanged.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View headerView = navigationView.getHeaderView(0);
            TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
            TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);
            if (tvNavUserName != null) tvNavUserName.setText(fullName);
            if (tvNavAvatar != null && !fullName.isEmpty()) {
                tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
            }
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }

        if (navigationView != null) {
            // Every item selection is handled, then the drawer is closed; returning true marks the
            // item as selected.
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            });
        }
    }

    /**
     * Logout is delegated to LogoutHelper, and dashboard simply finishes this screen. Both
     * Borrowed Books and My Reservations open TransactionsActivity, with a FILTER extra of
     * "BORROWED" or "RESERVATION" respectively. An id that matches no branch does nothing.
     */
    private void handleNavigation(int itemId) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (itemId == R.id.nav_dashboard) {
            finish();
        } else {
            Class<?> activityClass = null;
            String filter = null;

            if (itemId == R.id.nav_account) activityClass = BorrowerAccountActivity.class;
            else if (itemId == R.id.nav_opac) activityClass = OpacActivity.class;
            else if (itemId == R.id.nav_ebook) activityClass = EBookSharingActivity.class;
            else if (itemId == R.id.nav_forum) activityClass = DiscussionForumActivity.class;
            else if (itemId == R.id.nav_borrowed_books) {
                activityClass = TransactionsActivity.class;
                filter = "BORROWED";
            }
            else if (itemId == R.id.nav_my_reservations) {
                activityClass = TransactionsActivity.class;
                filter = "RESERVATION";
            }
            else if (itemId == R.id.nav_reports) activityClass = LostDamageReportsActivity.class;
            else if (itemId == R.id.nav_fines) activityClass = OverdueFinesActivity.class;
            else if (itemId == R.id.nav_recommendations) activityClass = RecommendationsActivity.class;
            else if (itemId == R.id.nav_cart) activityClass = MyCartActivity.class;

            if (activityClass != null) {
                Intent intent = new Intent(this, activityClass);
                if (filter != null) {
                    intent.putExtra("FILTER", filter);
                }
                startActivity(intent);
                // After starting the target, this screen finishes so it does not stay in the back
                // stack.
                if (itemId != R.id.nav_dashboard) finish();
            }
        }
    }

    /**
     * Refreshes the whole list whenever the base class signals a live update.
     */
    @Override
    protected void onLiveUpdate() {
        loadNotifications();
    }

    private void loadNotifications() {
        // Skeleton rows appear only when the container is empty, as on the first load or after a
        // failure cleared the skeleton. A refresh over an existing list keeps the old cards
        // visible until the response replaces them.
        if (llContainer != null && llContainer.getChildCount() == 0) {
            SkeletonUtil.showInContainer(llContainer, R.layout.item_skeleton_row, 6);
            showingSkeleton = true;
        }
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        apiService.getNotifications(borrowerId).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                // The unread count comes from the returned list. For example, five items with two
                // unread give a badge of "2", a summary of "2 unread" and a visible mark-all link;
                // zero unread hides the link.
                if (response.isSuccessful() && response.body() != null) {
                    List<Notification> notifs = response.body().getNotifications();
                    populateList(notifs);
                    int unreadCount = 0;
                    for (Notification n : notifs) if (!n.isRead()) unreadCount++;
                    updateNotifBadge(unreadCount);
                    if (tvUnreadSummary != null) tvUnreadSummary.setText(unreadCount + " unread");
                    if (tvMarkAllRead != null) tvMarkAllRead.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                } else {
                    clearSkeleton();
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load notifications");
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                clearSkeleton();
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load notifications");
            }
        });
    }

    /**
     * The badge is looked up on each call. A count of zero makes it INVISIBLE rather than GONE, so
     * it keeps its space in the layout.
     */
    private void updateNotifBadge(int unreadCount) {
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

    /**
     * Children are removed only when they are skeleton rows, which protects a real list from being
     * wiped by a failed refresh.
     */
    private void clearSkeleton() {
        if (showingSkeleton && llContainer != null) llContainer.removeAllViews();
        showingSkeleton = false;
    }

    /**
     * Rebuilds the container from scratch. removeAllViews drops any placeholders, so
     * showingSkeleton is cleared first. An empty list produces a single empty-state view and no
     * cards.
     */
    private void populateList(List<Notification> notifs) {
        showingSkeleton = false;
        llContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        if (notifs.isEmpty()) {
            View emptyState = inflater.inflate(R.layout.item_notifications_empty, llContainer, false);
            llContainer.addView(emptyState);
            return;
        }

        for (Notification n : notifs) {
            View item = inflater.inflate(R.layout.item_notification_full, llContainer, false);
            // The cast depends on the root view of item_notification_full being a
            // MaterialCardView.
            MaterialCardView card = (MaterialCardView) item;

            TextView tvTitle = item.findViewById(R.id.tvNotifTitle);
            TextView tvDesc = item.findViewById(R.id.tvNotifDesc);
            TextView tvTime = item.findViewById(R.id.tvNotifTime);
            TextView tvNew = item.findViewById(R.id.tvNewBadge);
            TextView tvRead = item.findViewById(R.id.tvReadBadge);
            MaterialButton btnMark = item.findViewById(R.id.btnMarkRead);

            // The title and relative time are derived by NotificationHelper from the notification;
            // the description is its raw message.
            tvTitle.setText(NotificationHelper.resolveTitle(n));
            tvDesc.setText(n.getMessage());
            tvTime.setText(NotificationHelper.formatRelativeTime(n.getCreatedAt()));

            // Tapping an unread card sends markAsRead without waiting for the result. It then
            // navigates at once through NotificationHelper. The card's styling and the unread
            // count are not updated by this path.
            item.setOnClickListener(v -> {
                if (!n.isRead()) {
                    ApiService api = RetrofitClient.getClient().create(ApiService.class);
                    api.markAsRead(n.getId()).enqueue(new Callback<ApiResponse>() {
                        @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {}
                        @Override public void onFailure(Call<ApiResponse> call, Throwable t) {}
                    });
                }
                NotificationHelper.navigateToSource(this, n);
            });

            // Unread cards get the NEW badge, a mark button, and a tinted background and stroke.
            // Read cards get the READ badge and a white background.
            if (!n.isRead()) {
                tvNew.setVisibility(View.VISIBLE);
                tvRead.setVisibility(View.GONE);
                btnMark.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(Color.parseColor("#EBF4FE"));
                card.setStrokeColor(Color.parseColor("#0D6EFD"));
            } else {
                tvNew.setVisibility(View.GONE);
                tvRead.setVisibility(View.VISIBLE);
                btnMark.setVisibility(View.GONE);
                card.setCardBackgroundColor(Color.WHITE);
                card.setStrokeColor(Color.parseColor("#E2E8F0"));
            }

            // On success the card switches to the read style at once, and then the full list is
            // reloaded, which rebuilds every card from server data. A failure leaves the card
            // unread with no message.
            btnMark.setOnClickListener(v -> {
                ApiService api = RetrofitClient.getClient().create(ApiService.class);
                Call<ApiResponse> markCall = api.markAsRead(n.getId());
                MaterialCardView cardCopy = card;
                markCall.enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (response.isSuccessful()) {
                            tvNew.setVisibility(View.GONE);
                            tvRead.setVisibility(View.VISIBLE);
                            btnMark.setVisibility(View.GONE);
                            cardCopy.setCardBackgroundColor(Color.WHITE);
                            cardCopy.setStrokeColor(Color.parseColor("#E2E8F0"));
                            loadNotifications();
                            SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Marked as read");
                        }
                    }
                    @Override public void onFailure(Call<ApiResponse> call, Throwable t) {}
                });
            });

            // Cards are appended in the order the server returned them.
            llContainer.addView(item);
        }
    }
}
