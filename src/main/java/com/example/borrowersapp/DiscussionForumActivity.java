/*
 * Shows the forum's discussions, fetched from the API, with a live search filter, a skeleton
 * placeholder while loading, and separate panels for an empty forum and for a search with no
 * matches. onCreate wires the views and drawer, loads the posts, and starts a notification poll
 * that repeats every 30 seconds until onDestroy. It may also open the new-discussion dialog for a
 * book passed in the intent. The dialog validates its fields and asks for confirmation, then
 * submitPost sends the post and on success reloads the list through loadForum. Each load reapplies
 * the current search text and may open a post named by a notification extra.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

/**
 * Extends BaseActivity, whose refresh hook onRefreshRequested is overridden at the end to reload
 * the list.
 */
public class DiscussionForumActivity extends BaseActivity {

    /**
     * These limits are used in this class only for the counter labels and their color; nothing
     * here cuts text that is longer.
     */
    private static final int MESSAGE_MAX_LENGTH = 5000;
    private static final int TITLE_MAX_LENGTH = 255;

    private RecyclerView rvDiscussions;
    private DiscussionAdapter adapter;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView btnMenu;
    private Button btnStartDiscussion;
    private View btnNotificationsFrame;
    private LinearLayout layoutEmptyState;
    private LinearLayout layoutNoSearchResults;
    private EditText etSearchDiscussions;
    private ImageView btnClearSearch;
    private LinearLayout layoutForumSkeleton;
    /**
     * True when the last successful load returned at least one post. It is kept apart from the
     * adapter count, which reflects the search filter, so an empty forum and an unmatched search
     * can be told apart.
     */
    private boolean hasAnyDiscussions = false;
    /**
     * Lets onResume skip the first resume, since onCreate has already started a load.
     */
    private boolean hasResumedBefore = false;

    /**
     * Drives the notification poll; pollingRunnable is kept in a field so onDestroy can remove it.
     */
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;

    /**
     * Read from the UserPrefs store; it is 0 when no borrower ID has been saved.
     */
    private int borrowerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        SharedPreferences sharedPreferences = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = sharedPreferences.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);
        btnStartDiscussion = findViewById(R.id.btnStartDiscussion);
        rvDiscussions = findViewById(R.id.rvDiscussions);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        layoutForumSkeleton = findViewById(R.id.layoutForumSkeleton);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);
        layoutNoSearchResults = findViewById(R.id.layoutNoSearchResults);
        etSearchDiscussions = findViewById(R.id.etSearchDiscussions);
        btnClearSearch = findViewById(R.id.btnClearSearch);

        adapter = new DiscussionAdapter(new ArrayList<>());
        rvDiscussions.setLayoutManager(new LinearLayoutManager(this));
        rvDiscussions.setAdapter(adapter);

        // null means the dialog opens without an attached book.
        btnStartDiscussion.setOnClickListener(v -> showStartDiscussionDialog(null));

        etSearchDiscussions.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (btnClearSearch != null) {
                    // Shows the clear button only while there is text, then refilters on every
                    // keystroke.
                    btnClearSearch.setVisibility(s != null && s.length() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                applySearchFilter(s != null ? s.toString() : "");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        if (btnClearSearch != null) {
            // Clearing the text fires the watcher above, which hides this button and resets the
            // filter.
            btnClearSearch.setOnClickListener(v -> etSearchDiscussions.setText(""));
        }

        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        navigationView.setCheckedItem(R.id.nav_forum);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                handleNavigation(item.getItemId(), item.getTitle().toString());
                drawerLayout.closeDrawer(GravityCompat.START);
                // Returning true only for the forum item keeps it as the checked entry; every
                // other item leaves this screen or shows a message instead.
                return item.getItemId() == R.id.nav_forum;
            }
        });

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Load and polling start on every create; the onResume flag prevents a second load on the
        // first resume.
        loadForum();
        startNotificationPolling();

        Book discussBook = (Book) getIntent().getSerializableExtra("DISCUSS_BOOK");
        // The savedInstanceState check keeps the dialog from opening again when the activity is
        // recreated, e.g. after rotation.
        if (discussBook != null && savedInstanceState == null) {
            showStartDiscussionDialog(discussBook);
        }
    }

    /**
     * Shows the skeleton and fetches all posts asynchronously, then rebuilds the list from the
     * reply. A reload after posting, resuming or a refresh request therefore shows the server's
     * current set.
     */
    private void loadForum() {
        showSkeleton();
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getForumPosts().enqueue(new Callback<ForumListResponse>() {
            @Override
            public void onResponse(Call<ForumListResponse> call, Response<ForumListResponse> response) {
                hideSkeleton();
                // An unsuccessful response or a missing body is treated as an empty forum rather
                // than as an error.
                List<ForumPost> posts = new ArrayList<>();
                if (response.isSuccessful()
                        && response.body() != null
                        && response.body().getPosts() != null) {
                    posts = response.body().getPosts();
                }
                adapter.updateList(posts);
                // Reapplies whatever is typed in the search box, because updateList gives the
                // adapter a new full list.
                adapter.filter(etSearchDiscussions.getText().toString());
                // Computed from the unfiltered posts, not from the adapter count.
                hasAnyDiscussions = !posts.isEmpty();
                // Runs after hideSkeleton, so it has the final say over which of the list and the
                // two panels are visible.
                updateEmptyStates();
                openPostFromNotificationIfRequested(posts);
            }

            @Override
            public void onFailure(Call<ForumListResponse> call, Throwable t) {
                // A failed call keeps the previous list and hasAnyDiscussions, and it does not
                // update the empty-state panels.
                hideSkeleton();
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load discussions.");
            }
        });
    }

    /**
     * Hides the list and both panels so only the placeholder shows until the call returns.
     */
    private void showSkeleton() {
        if (layoutForumSkeleton != null) {
            layoutForumSkeleton.setVisibility(View.VISIBLE);
        }
        if (rvDiscussions != null) {
            rvDiscussions.setVisibility(View.GONE);
        }
        if (layoutEmptyState != null) {
            layoutEmptyState.setVisibility(View.GONE);
        }
        if (layoutNoSearchResults != null) {
            layoutNoSearchResults.setVisibility(View.GONE);
        }
    }

    private void hideSkeleton() {
        // Passes the placeholder and the list to TransitionUtil.crossFadeIn; after a successful
        // load, updateEmptyStates then sets the final visibility.
        TransitionUtil.crossFadeIn(layoutForumSkeleton, rvDiscussions);
    }

    private void applySearchFilter(String query) {
        adapter.filter(query);
        updateEmptyStates();
    }

    /**
     * Chooses among three views. The empty-forum panel shows only when the forum has no posts and
     * no search is typed. The no-results panel shows only when posts exist, a search is typed and
     * nothing matches. The list shows whenever the filtered adapter has rows. E.g. 3 posts and a
     * query matching none shows only the no-results panel, while no posts with a query typed shows
     * neither panel.
     */
    private void updateEmptyStates() {
        boolean isSearching = etSearchDiscussions != null && etSearchDiscussions.getText().length() > 0;
        boolean hasResults = adapter.getItemCount() > 0;

        if (layoutEmptyState != null) {
            layoutEmptyState.setVisibility(!hasAnyDiscussions && !isSearching ? View.VISIBLE : View.GONE);
        }
        if (layoutNoSearchResults != null) {
            layoutNoSearchResults.setVisibility(hasAnyDiscussions && isSearching && !hasResults ? View.VISIBLE : View.GONE);
        }
        if (rvDiscussions != null) {
            rvDiscussions.setVisibility(hasResults ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the details screen for the first post whose title equals the OPEN_POST_TITLE extra,
     * ignoring case; if no title matches, nothing opens.
     */
    private void openPostFromNotificationIfRequested(List<ForumPost> posts) {
        String targetTitle = getIntent().getStringExtra("OPEN_POST_TITLE");
        if (targetTitle == null) {
            return;
        }
        // The extra is removed before the search so that later reloads, such as on resume, do not
        // open the same post again.
        getIntent().removeExtra("OPEN_POST_TITLE");
        for (ForumPost post : posts) {
            if (targetTitle.equalsIgnoreCase(post.getTitle())) {
                Intent intent = new Intent(this, DiscussionDetailsActivity.class);
                intent.putExtra("DISCUSSION_DATA", post);
                startActivity(intent);
                break;
            }
        }
    }

    // ── Notifications ──
    private void startNotificationPolling() {
        // Runs once right away, then reschedules itself every 30000 ms (30 seconds); the
        // reschedule does not wait for the fetch to finish.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(
                    DiscussionForumActivity.this, borrowerId,
                    count -> updateNotifBadge(count));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Shows the count only when it is positive; INVISIBLE rather than GONE keeps the badge's space
     * in the layout.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling loop; otherwise the runnable would keep reposting itself after the
        // screen is destroyed.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    /**
     * Builds the new-discussion dialog, with a book card when attachedBook is given. That book's
     * ISBN, or null, is captured here and sent with the post.
     */
    private void showStartDiscussionDialog(Book attachedBook) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.dialog_start_discussion, null);
        DiscussionBookViews.bindCard(dialogView, attachedBook, false);
        String attachedIsbn = attachedBook != null ? attachedBook.getIsbn() : null;

        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_BorrowersApp)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            // Clears the window background so only the inflated layout draws; ADJUST_RESIZE lets
            // the dialog shrink when the keyboard opens.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        EditText etDiscussionTitle = dialogView.findViewById(R.id.etDiscussionTitle);
        EditText etDiscussionResourceUrl = dialogView.findViewById(R.id.etDiscussionResourceUrl);
        EditText etDiscussionMessage = dialogView.findViewById(R.id.etDiscussionMessage);
        android.view.View containerResourceUrl = dialogView.findViewById(R.id.containerResourceUrl);
        TextView tvTitleCount = dialogView.findViewById(R.id.tvTitleCount);
        TextView tvMessageCount = dialogView.findViewById(R.id.tvMessageCount);
        Button btnSubmitPost = dialogView.findViewById(R.id.btnSubmitPost);
        Button btnCancelPost = dialogView.findViewById(R.id.btnCancelPost);
        ImageView btnCloseDialog = dialogView.findViewById(R.id.btnCloseDialog);

        setupCharacterCounter(etDiscussionTitle, tvTitleCount, TITLE_MAX_LENGTH);
        setupCharacterCounter(etDiscussionMessage, tvMessageCount, MESSAGE_MAX_LENGTH);

        // The activated state follows focus; for the URL field it is set on its container instead
        // of the field.
        etDiscussionTitle.setOnFocusChangeListener((v, hasFocus) -> etDiscussionTitle.setActivated(hasFocus));
        etDiscussionMessage.setOnFocusChangeListener((v, hasFocus) -> etDiscussionMessage.setActivated(hasFocus));
        etDiscussionResourceUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if (containerResourceUrl != null) {
                containerResourceUrl.setActivated(hasFocus);
            }
        });

        btnSubmitPost.setOnClickListener(v -> {
            String title = etDiscussionTitle.getText().toString().trim();
            String resourceUrl = etDiscussionResourceUrl.getText().toString().trim();
            String message = etDiscussionMessage.getText().toString().trim();

            // Checks run in the order title, message, URL. The first failure sets an error on that
            // field, focuses it and stops.
            if (title.isEmpty()) {
                etDiscussionTitle.setError("Please enter a discussion title.");
                etDiscussionTitle.requestFocus();
                return;
            }
            if (message.isEmpty()) {
                etDiscussionMessage.setError("Please enter a message.");
                etDiscussionMessage.requestFocus();
                return;
            }
            // The URL is optional; only a non-empty value is checked against Patterns.WEB_URL.
            if (!resourceUrl.isEmpty() && !Patterns.WEB_URL.matcher(resourceUrl).matches()) {
                etDiscussionResourceUrl.setError("Please enter a valid URL.");
                etDiscussionResourceUrl.requestFocus();
                return;
            }

            // An empty URL is sent as null, and the post is sent only after the user confirms in
            // ConfirmDialog.
            String resourceLink = resourceUrl.isEmpty() ? null : resourceUrl;
            ConfirmDialog.show(this,
                    "Post this discussion?",
                    "\"" + title + "\" will be posted in the forum right away for everyone to see.",
                    "Post",
                    () -> submitPost(dialog, dialogView, btnSubmitPost, btnCancelPost,
                            title, message, resourceLink, attachedIsbn));
        });

        btnCancelPost.setOnClickListener(v -> dialog.dismiss());
        btnCloseDialog.setOnClickListener(v -> dialog.dismiss());

        dialog.show();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(android.view.Gravity.CENTER);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Applied once the dialog is showing. The width is 90% of the screen width, e.g. 1080
            // px gives 972 px, and the height wraps the content.
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    /**
     * Sets counterView to "length/max" on each text change, so the label stays unset until the
     * first edit; it does nothing when the counter view is missing. The color switches when 20 or
     * fewer characters remain. E.g. a 235-character title against 255 leaves 20 and switches,
     * while 234 characters does not.
     */
    private void setupCharacterCounter(EditText editText, TextView counterView, int maxLength) {
        if (counterView == null) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s != null ? s.length() : 0;
                counterView.setText(length + "/" + maxLength);
                int color = (maxLength - length) <= 20 ? Color.parseColor("#E11D48") : Color.parseColor("#94A3B8");
                counterView.setTextColor(color);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void submitPost(AlertDialog dialog, View dialogView, Button btnSubmitPost, Button btnCancelPost,
                            String title, String message, String resourceUrl, String attachedIsbn) {
        // Both buttons are disabled and the label reads "Posting..." while the request runs, so
        // the post cannot be sent twice and Cancel cannot be pressed mid-call.
        btnSubmitPost.setEnabled(false);
        btnCancelPost.setEnabled(false);
        // Saved so the label can be restored if the post fails.
        String originalText = btnSubmitPost.getText().toString();
        btnSubmitPost.setText("Posting...");

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.submitForumPost(new ForumPostRequest(title, message, resourceUrl, attachedIsbn)).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Success needs both an HTTP success and success true in the body. Anything else
                // restores the buttons and keeps the dialog open with the user's text.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    dialog.dismiss();
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Your discussion is now posted.");
                    loadForum();
                } else {
                    btnSubmitPost.setEnabled(true);
                    btnCancelPost.setEnabled(true);
                    btnSubmitPost.setText(originalText);
                    // Errors are shown on the dialog's view so they appear inside the dialog.
                    SnackbarUtil.showError(dialogView,
                            ApiErrorUtil.extractMessage(response, "Could not submit your post."));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnSubmitPost.setEnabled(true);
                btnCancelPost.setEnabled(true);
                btnSubmitPost.setText(originalText);
                SnackbarUtil.showError(dialogView, "Error: " + t.getMessage());
            }
        });
    }

    /**
     * Each destination item starts its screen and finishes this one, so the forum is not left
     * underneath. Logout goes through LogoutHelper's confirmation, and ids not handled here only
     * show an info message with the item's title.
     */
    private void handleNavigation(int id, String title) {
        if (id == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);

        } else if (id == R.id.nav_dashboard) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        } else if (id == R.id.nav_account) {
            startActivity(new Intent(this, BorrowerAccountActivity.class));
            finish();
        } else if (id == R.id.nav_opac) {
            startActivity(new Intent(this, OpacActivity.class));
            finish();
        } else if (id == R.id.nav_ebook) {
            startActivity(new Intent(this, EBookSharingActivity.class));
            finish();
        } else if (id == R.id.nav_cart) {
            startActivity(new Intent(this, MyCartActivity.class));
            finish();
        } else if (id == R.id.nav_my_reservations) {
            // Opens the same screen as borrowed books, with a FILTER extra that selects
            // reservations.
            Intent intent = new Intent(this, TransactionsActivity.class);
            intent.putExtra("FILTER", "RESERVATION");
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_borrowed_books) {
            startActivity(new Intent(this, TransactionsActivity.class));
            finish();
        } else if (id == R.id.nav_reports) {
            startActivity(new Intent(this, LostDamageReportsActivity.class));
            finish();
        } else if (id == R.id.nav_fines) {
            startActivity(new Intent(this, OverdueFinesActivity.class));
            finish();
        } else if (id == R.id.nav_recommendations) {
            startActivity(new Intent(this, RecommendationsActivity.class));
            finish();
        } else if (id == R.id.nav_forum) {
            // Already here — just close the drawer.
        } else {
            SnackbarUtil.showInfo(findViewById(android.R.id.content), "Opening " + title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the forum entry checked whenever the screen comes back.
        navigationView.setCheckedItem(R.id.nav_forum);
        // Reloads on every later resume, e.g. after returning from a discussion's details.
        if (hasResumedBefore) {
            loadForum();
        }
        hasResumedBefore = true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a further press leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRefreshRequested() {
        loadForum();
    }
}
