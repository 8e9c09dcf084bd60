/*
 * Lists forum posts in a RecyclerView, with a local text search and a like toggle that round-trips
 * to the server. It keeps two lists: allPosts, a private copy of the last full list, and postList,
 * the rows shown. filter always rebuilds postList from allPosts, so searching never loses posts.
 * Tapping a card or its comment button opens the thread in DiscussionDetailsActivity with the post
 * as an extra. Likes are sent one at a time per post, guarded by a flag stored on the ForumPost,
 * and the heart and count change only from the server's answer.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscussionAdapter extends RecyclerView.Adapter<DiscussionAdapter.DiscussionViewHolder> {

    /**
     * Starts as the caller's list by reference; after filter it is a new list built here.
     */
    private List<ForumPost> postList;
    /**
     * A copy, so later changes to the caller's list do not alter search results.
     */
    private List<ForumPost> allPosts = new ArrayList<>();

    /**
     * postList must be non-null, since copying a null list throws.
     */
    public DiscussionAdapter(List<ForumPost> postList) {
        this.allPosts = new ArrayList<>(postList);
        this.postList = postList;
    }

    /**
     * Replaces both lists, which also drops any active filter until filter is called again.
     */
    public void updateList(List<ForumPost> newList) {
        this.allPosts = new ArrayList<>(newList);
        this.postList = newList;
        notifyDataSetChanged();
    }

    public void filter(String query) {
        // Matching is a case-insensitive substring test on the title, author and body; Locale.ROOT
        // keeps lowercasing the same on every device language. For example, "  Dune " becomes
        // "dune" and matches a title "DUNE Club". Null fields count as empty.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            // A fresh copy keeps postList from sharing allPosts.
            postList = new ArrayList<>(allPosts);
        } else {
            List<ForumPost> filtered = new ArrayList<>();
            for (ForumPost p : allPosts) {
                String title = p.getTitle() != null ? p.getTitle().toLowerCase(Locale.ROOT) : "";
                String author = p.getAuthorName() != null ? p.getAuthorName().toLowerCase(Locale.ROOT) : "";
                String body = p.getBody() != null ? p.getBody().toLowerCase(Locale.ROOT) : "";
                if (title.contains(q) || author.contains(q) || body.contains(q)) {
                    filtered.add(p);
                }
            }
            postList = filtered;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DiscussionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discussion, parent, false);
        return new DiscussionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DiscussionViewHolder holder, int position) {
        ForumPost post = postList.get(position);

        holder.tvTitle.setText(post.getTitle());

        // Relative-time format shared with the notification list.
        String timeAgo = NotificationHelper.formatRelativeTime(post.getCreatedAt());
        holder.tvAuthorTime.setText("by " + post.getAuthorName() + " • " + timeAgo);
        holder.tvAuthorAvatar.setText(AvatarUtil.initial(post.getAuthorName()));
        AvatarUtil.bindPhoto(holder.ivAuthorAvatarPhoto, post.getAuthorPhotoUrl());

        // Book chip for the book the post is tied to.
        DiscussionBookViews.bindChip(holder.itemView, post.getBook());

        holder.tvContent.setText(post.getBody());

        holder.tvReplies.setText(String.valueOf(post.getCommentCount()));

        // Card body and the comment button both open the thread for reading.
        View.OnClickListener openDetail = v -> {
            Intent intent = new Intent(v.getContext(), DiscussionDetailsActivity.class);
            intent.putExtra("DISCUSSION_DATA", post);
            v.getContext().startActivity(intent);
        };
        holder.itemView.setOnClickListener(openDetail);
        holder.btnComment.setOnClickListener(openDetail);

        bindLikeButton(holder, post);
    }

    private void bindLikeButton(@NonNull DiscussionViewHolder holder, @NonNull ForumPost post) {
        // Runs on every bind because holders are recycled; the new listener captures this row's
        // post.
        renderLikeState(holder, post);
        holder.btnLike.setOnClickListener(v -> toggleLike(holder, post));
    }

    private void renderLikeState(@NonNull DiscussionViewHolder holder, @NonNull ForumPost post) {
        holder.tvLikeCount.setText(String.valueOf(post.getLikeCount()));
        // A liked post draws a filled heart and colored count, otherwise an outline in grey; the
        // icon and the count share the tint.
        int tint = Color.parseColor(post.isLiked() ? "#E11D48" : "#64748B");
        holder.ivLike.setImageResource(post.isLiked()
                ? R.drawable.ic_heart_filled
                : R.drawable.ic_heart_outline);
        holder.ivLike.setImageTintList(ColorStateList.valueOf(tint));
        holder.tvLikeCount.setTextColor(tint);
        // Screen readers announce the action a tap will perform.
        holder.btnLike.setContentDescription(post.isLiked() ? "Unlike discussion" : "Like discussion");
    }

    private void toggleLike(@NonNull DiscussionViewHolder holder, @NonNull ForumPost post) {
        // Taps are ignored while this post has a request pending. The flag lives on the post, so
        // it holds even if the row is rebound.
        if (post.isLikeRequestInFlight()) return;

        // The state before the call picks the endpoint: a liked post is unliked, otherwise it is
        // liked.
        boolean wasLiked = post.isLiked();
        post.setLikeRequestInFlight(true);
        holder.btnLike.setEnabled(false);
        holder.ivLike.setAlpha(0.5f);

        ApiService api = RetrofitClient.getClient(holder.itemView.getContext()).create(ApiService.class);
        Call<ForumLikeResponse> request = wasLiked
                ? api.unlikeForumPost(post.getForumPostId())
                : api.likeForumPost(post.getForumPostId());

        request.enqueue(new Callback<ForumLikeResponse>() {
            @Override
            public void onResponse(Call<ForumLikeResponse> call, Response<ForumLikeResponse> response) {
                // The busy state is cleared first so the button is usable again on every outcome.
                post.setLikeRequestInFlight(false);
                holder.btnLike.setEnabled(true);
                holder.ivLike.setAlpha(1f);

                // The server's values replace the local ones. For example, a row showing liked
                // with 4 likes becomes unliked with 3 if the reply says so.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    post.setLikeState(response.body().isLiked(), response.body().getLikeCount());
                    renderLikeState(holder, post);
                } else {
                    // On failure the post is left unchanged, so the row keeps showing its state
                    // from before the tap.
                    SnackbarUtil.showError(holder.itemView,
                            ApiErrorUtil.extractMessage(response, "Could not update your like."));
                }
            }

            @Override
            public void onFailure(Call<ForumLikeResponse> call, Throwable t) {
                post.setLikeRequestInFlight(false);
                holder.btnLike.setEnabled(true);
                holder.ivLike.setAlpha(1f);
                SnackbarUtil.showError(holder.itemView, "Error: " + t.getMessage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, which shrinks under an active filter.
        return postList.size();
    }

    /**
     * Looks up the child views of item_discussion once per inflated row.
     */
    public static class DiscussionViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthorTime, tvContent, tvTag, tvReplies;
        LinearLayout btnComment;
        TextView tvAuthorAvatar;
        ImageView ivAuthorAvatarPhoto;
        LinearLayout btnLike;
        ImageView ivLike;
        TextView tvLikeCount;

        public DiscussionViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvAuthorTime = itemView.findViewById(R.id.tvAuthorTime);
            tvContent = itemView.findViewById(R.id.tvContent);
            tvTag = itemView.findViewById(R.id.tvTag);
            tvReplies = itemView.findViewById(R.id.tvReplies);
            btnComment = itemView.findViewById(R.id.btnComment);
            tvAuthorAvatar = itemView.findViewById(R.id.tvAuthorAvatar);
            ivAuthorAvatarPhoto = itemView.findViewById(R.id.ivAuthorAvatarPhoto);
            btnLike = itemView.findViewById(R.id.btnLike);
            ivLike = itemView.findViewById(R.id.ivLike);
            tvLikeCount = itemView.findViewById(R.id.tvLikeCount);
        }
    }
}
