/*
 * Shows one forum discussion, received as a serialized ForumPost under DISCUSSION_DATA, and closes
 * at once when it is absent. onCreate binds the post's text, author avatar, supporting book,
 * shared link and like state, then passes the post's comment list to ReplyAdapter. The composer
 * posts either a top-level comment or a reply to the comment picked in the list (held in
 * replyingToComment), after a confirm dialog, and adds the comment the server returns to the
 * in-memory post before refreshing. Likes go through the API with an in-flight flag kept on the
 * post, and a handler loop refreshes the notification badge every 30 seconds until onDestroy.
 */
package com.example.borrowersapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscussionDetailsActivity extends BaseActivity {

    private LinearLayout btnDetailLike;
    private ImageView ivDetailLike;
    private TextView tvDetailLikeLabel;
    private TextView tvDetailLikeCount;
    private View rowReplyingTo;
    private TextView tvReplyingTo;
    private ImageView btnCancelReplyingTo;
    /**
     * Comment the composer is replying to; null means the next submission is a top-level comment
     * on the post.
     */
    private ForumComment replyingToComment;

    private ForumPost post;
    private TextView tvTitle, tvAuthorTime, tvContent, tvAvatar;
    private TextView tvRepliesHeader, tvNoReplies;
    private RecyclerView rvReplies;
    private ReplyAdapter adapter;
    /**
     * Taken from post.getComments() and handed to ReplyAdapter, which redraws it on refresh.
     */
    private List<ForumComment> replyList;
    private EditText etReply;
    private ImageView btnSendReply;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Read from UserPrefs at start, 0 when nothing is stored, and passed to every notification
     * call.
     */
    private int borrowerId;
    private View btnNotificationsFrame;
    /**
     * The no-argument Handler uses the looper of the thread that creates the activity, so polling
     * runs on the main thread.
     */
    private final Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_details);

        // Get the post passed in the intent
        post = (ForumPost) getIntent().getSerializableExtra("DISCUSSION_DATA");

        // Without the post nothing on the screen can be bound, so the activity closes before any
        // view is looked up.
        if (post == null) {
            finish();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        tvTitle = findViewById(R.id.tvDetailTitle);
        tvAuthorTime = findViewById(R.id.tvDetailAuthorTime);
        tvContent = findViewById(R.id.tvDetailContent);
        tvAvatar   = findViewById(R.id.tvDetailAvatar);
        tvRepliesHeader = findViewById(R.id.tvRepliesHeader);
        tvNoReplies = findViewById(R.id.tvNoReplies);
        rvReplies = findViewById(R.id.rvReplies);
        etReply = findViewById(R.id.etReply);
        btnSendReply = findViewById(R.id.btnSendReply);
        btnDetailLike = findViewById(R.id.btnDetailLike);
        ivDetailLike = findViewById(R.id.ivDetailLike);
        tvDetailLikeLabel = findViewById(R.id.tvDetailLikeLabel);
        tvDetailLikeCount = findViewById(R.id.tvDetailLikeCount);
        rowReplyingTo = findViewById(R.id.rowReplyingTo);
        tvReplyingTo = findViewById(R.id.tvReplyingTo);
        btnCancelReplyingTo = findViewById(R.id.btnCancelReplyingTo);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);

        View btnClosePost = findViewById(R.id.btnClosePost);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        if (btnClosePost != null) {
            btnClosePost.setOnClickListener(v -> finish());
        }

        tvTitle.setText(post.getTitle());
        // Author line reads "by <name> • <relative time>", with the time text built by
        // NotificationHelper from createdAt.
        tvAuthorTime.setText("by " + post.getAuthorName() + " • " + NotificationHelper.formatRelativeTime(post.getCreatedAt()));
        tvContent.setText(post.getBody());
        tvAvatar.setText(AvatarUtil.initial(post.getAuthorName()));
        AvatarUtil.bindPhoto(findViewById(R.id.ivDetailAvatarPhoto), post.getAuthorPhotoUrl());

        // Bind supporting book for this discussion (shown when the discussion references a book).
        DiscussionBookViews.bindCard(findViewById(android.R.id.content), post.getBook(), true);

        // A discussion carrying a shared resource link shows a tappable row that opens
        // the link in the device browser.
        bindSharedResource(post.getResourceUrl());

        // The like button shows the post's current liked flag and count before any tap.
        renderLikeState();
        btnDetailLike.setOnClickListener(v -> toggleLike());

        replyList = post.getComments();

        // Choosing reply on a comment in the list calls startReplyingToComment with that comment.
        adapter = new ReplyAdapter(replyList, this::startReplyingToComment);
        rvReplies.setLayoutManager(new LinearLayoutManager(this));
        rvReplies.setAdapter(adapter);

        updateReplyCount();

        btnCancelReplyingTo.setOnClickListener(v -> clearReplyingToComment());

        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(
                            DiscussionDetailsActivity.this, v, borrowerId,
                            this::updateNotifBadge));
        }

        // Marks the forum entry as the current screen in the drawer.
        navigationView.setCheckedItem(R.id.nav_forum);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId(), item.getTitle().toString());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for the forum item keeps it marked as selected; the other items
            // open another screen, and the drawer closes either way.
            return item.getItemId() == R.id.nav_forum;
        });

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        btnSendReply.setOnClickListener(v -> {
            // Text is trimmed, so whitespace-only input counts as empty and shows an error instead
            // of the dialog; the trimmed text is what gets submitted.
            String text = etReply.getText().toString().trim();
            if (!text.isEmpty()) {
                // Title and message depend on whether a reply target is set at the moment of the
                // tap.
                ConfirmDialog.show(this,
                        replyingToComment != null ? "Post this reply?" : "Post this comment?",
                        replyingToComment != null
                                ? "Your reply to " + replyingToComment.getAuthorName()
                                + " will be posted for everyone to see."
                                : "Your comment will be posted in this discussion for everyone to see.",
                        "Post",
                        () -> submitReply(text));
            } else {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Please type a reply");
            }
        });

        startNotificationPolling();
    }

    /**
     * Remembers the target comment, shows the "Replying to" row and focuses the input; a later
     * call replaces the target.
     */
    private void startReplyingToComment(ForumComment comment) {
        replyingToComment = comment;
        tvReplyingTo.setText("Replying to " + comment.getAuthorName());
        rowReplyingTo.setVisibility(View.VISIBLE);
        etReply.requestFocus();
    }

    private void clearReplyingToComment() {
        replyingToComment = null;
        rowReplyingTo.setVisibility(View.GONE);
    }

    private void submitReply(String body) {
        // The send button stays disabled while the request runs, which blocks duplicate
        // submissions; both callback paths enable it again.
        btnSendReply.setEnabled(false);
        btnSendReply.setAlpha(0.5f);

        Integer parentCommentId = replyingToComment != null ? replyingToComment.getForumCommentId() : null;
        // The target is captured now, so the result is attached to the comment chosen at submit
        // time even if the user cancels or picks another comment while the request is pending.
        ForumComment targetParent = replyingToComment;

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        ForumCommentRequest request = new ForumCommentRequest(body, parentCommentId);

        apiService.submitForumComment(post.getForumPostId(), request).enqueue(new Callback<ForumCommentResponse>() {
            @Override
            public void onResponse(Call<ForumCommentResponse> call, Response<ForumCommentResponse> response) {
                btnSendReply.setEnabled(true);
                btnSendReply.setAlpha(1f);

                // A post counts as done only when HTTP succeeds, the body reports success and
                // carries the new comment; otherwise an error taken from the response is shown and
                // the typed text is kept.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getComment() != null) {
                    // Replies go under their parent comment; top-level comments go onto the post
                    // itself.
                    if (targetParent != null) {
                        targetParent.addReply(response.body().getComment());
                    } else {
                        post.addComment(response.body().getComment());
                    }

                    adapter.refresh();
                    // After success the reply target is cleared even if it changed during the
                    // request, the input is emptied and the header count is recomputed.
                    clearReplyingToComment();
                    etReply.setText("");
                    updateReplyCount();
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Reply posted successfully");
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Could not post your reply."));
                }
            }

            @Override
            public void onFailure(Call<ForumCommentResponse> call, Throwable t) {
                btnSendReply.setEnabled(true);
                btnSendReply.setAlpha(1f);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    // Shows the post's shared resource link (if any) and opens it in the device browser.
    private void bindSharedResource(String resourceUrl) {
        View row = findViewById(R.id.rowDetailResource);
        TextView tvUrl = findViewById(R.id.tvDetailResourceUrl);
        // Layouts without the resource row skip the binding entirely.
        if (row == null || tvUrl == null) return;

        if (resourceUrl == null || resourceUrl.trim().isEmpty()) {
            row.setVisibility(View.GONE);
            return;
        }
        String url = resourceUrl.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        final String target = url;
        tvUrl.setText(target);
        row.setVisibility(View.VISIBLE);
        row.setOnClickListener(v -> {
            try {
                // ACTION_VIEW lets the system choose an app for the link; when none can handle it,
                // the exception is caught and a snackbar is shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            } catch (ActivityNotFoundException e) {
                SnackbarUtil.showError(findViewById(android.R.id.content),
                        "No app found to open this link.");
            }
        });
    }

    private void renderLikeState() {
        boolean isLiked = post.isLiked();
        int likeCount = post.getLikeCount();
        // One tint for liked and another for not liked, shared by the heart icon and the label.
        int likeColor = Color.parseColor(isLiked ? "#E11D48" : "#64748B");

        ivDetailLike.setImageResource(isLiked ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        ivDetailLike.setImageTintList(ColorStateList.valueOf(likeColor));
        tvDetailLikeLabel.setText(isLiked ? "Liked" : "Like");
        tvDetailLikeLabel.setTextColor(likeColor);
        // Plural wording: 1 gives "1 Like", while 0 and 2 give "0 Likes" and "2 Likes".
        tvDetailLikeCount.setText(likeCount + (likeCount == 1 ? " Like" : " Likes"));
        btnDetailLike.setContentDescription(isLiked ? "Unlike discussion" : "Like discussion");
    }

    private void toggleLike() {
        // The in-flight flag lives on the post, so a tap while a request is pending is ignored.
        if (post.isLikeRequestInFlight()) {
            return;
        }

        // Direction comes from the current state: a liked post sends unlike, otherwise like.
        boolean shouldLike = !post.isLiked();
        post.setLikeRequestInFlight(true);
        btnDetailLike.setEnabled(false);
        ivDetailLike.setAlpha(0.5f);

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        Call<ForumLikeResponse> call = shouldLike
                ? apiService.likeForumPost(post.getForumPostId())
                : apiService.unlikeForumPost(post.getForumPostId());

        call.enqueue(new Callback<ForumLikeResponse>() {
            @Override
            public void onResponse(Call<ForumLikeResponse> call, Response<ForumLikeResponse> response) {
                post.setLikeRequestInFlight(false);
                btnDetailLike.setEnabled(true);
                ivDetailLike.setAlpha(1f);

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Nothing changes before the response; liked state and count are taken from
                    // the server's reply, so the screen shows the server's count.
                    post.setLikeState(response.body().isLiked(), response.body().getLikeCount());
                    renderLikeState();
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Could not update your like."));
                }
            }

            @Override
            public void onFailure(Call<ForumLikeResponse> call, Throwable t) {
                post.setLikeRequestInFlight(false);
                btnDetailLike.setEnabled(true);
                ivDetailLike.setAlpha(1f);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    private void updateReplyCount() {
        // The header reads "Replies" at zero and "Replies (n)" otherwise, and the empty-state text
        // is visible only at zero.
        int count = post.getCommentCount();
        if (tvRepliesHeader != null)
            tvRepliesHeader.setText(count == 0 ? "Replies" : "Replies (" + count + ")");
        if (tvNoReplies != null)
            tvNoReplies.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Every destination except logout starts its activity and then finishes this one; the forum
     * item only finishes this screen.
     */
    private void handleNavigation(int itemId, String title) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (itemId == R.id.nav_dashboard) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
        } else if (itemId == R.id.nav_account) {
            startActivity(new Intent(this, BorrowerAccountActivity.class));
            finish();
        } else if (itemId == R.id.nav_opac) {
            startActivity(new Intent(this, OpacActivity.class));
            finish();
        } else if (itemId == R.id.nav_ebook) {
            startActivity(new Intent(this, EBookSharingActivity.class));
            finish();
        } else if (itemId == R.id.nav_cart) {
            startActivity(new Intent(this, MyCartActivity.class));
            finish();
        } else if (itemId == R.id.nav_my_reservations) {
            // Reservations reuse TransactionsActivity with FILTER set to RESERVATION; borrowed
            // books open it without a filter.
            Intent intent = new Intent(this, TransactionsActivity.class);
            intent.putExtra("FILTER", "RESERVATION");
            startActivity(intent);
            finish();
        } else if (itemId == R.id.nav_borrowed_books) {
            startActivity(new Intent(this, TransactionsActivity.class));
            finish();
        } else if (itemId == R.id.nav_reports) {
            startActivity(new Intent(this, LostDamageReportsActivity.class));
            finish();
        } else if (itemId == R.id.nav_fines) {
            startActivity(new Intent(this, OverdueFinesActivity.class));
            finish();
        } else if (itemId == R.id.nav_recommendations) {
            startActivity(new Intent(this, RecommendationsActivity.class));
            finish();
        } else if (itemId == R.id.nav_forum) {
            finish();
        }
    }

    /**
     * The first run is posted at once, and each run posts itself again 30000 ms later, so the
     * badge refreshes every 30 seconds while the loop is scheduled.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(DiscussionDetailsActivity.this, borrowerId, count -> {
                    updateNotifBadge(count);
                });
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int count) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (count > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(count));
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout when the count
                // is 0 or less.
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callbacks ends the self-rescheduling loop; without this the handler would
        // keep fetching after the activity is destroyed.
        if (pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does normal back
        // handling run.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRefreshRequested() {
        // A refresh rebuilds the activity, which re-reads the post from the same intent extra.
        recreate();
    }
}
