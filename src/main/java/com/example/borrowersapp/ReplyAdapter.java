/*
 * Flattens a list of top-level forum comments and their replies into a single list of rows for a
 * RecyclerView. A row is either a comment or a toggle that shows or hides earlier replies.
 * rebuildRows applies a collapse rule to each thread and records whether each row has a nested row
 * below it, which sets the length of the thread line. Expanded thread ids persist across rebuilds,
 * so a toggle tap only edits that set and calls refresh. Like taps call the like or unlike
 * endpoint. The server's answer, not a local guess, sets the new count and state.
 */
package com.example.borrowersapp;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A thread collapses only when it has more replies than this.
     */
    private static final int COLLAPSE_THRESHOLD = 2;
    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_COLLAPSE_TOGGLE = 1;

    public interface OnReplyToCommentListener {
        void onReplyToComment(ForumComment comment);
    }

    /**
     * Comment rows use the first constructor. Toggle rows use the second, where hiddenCount is the
     * number of replies hidden, or -1 for the "Hide replies" toggle of an expanded thread.
     */
    private static class Row {
        final int viewType;
        final ForumComment comment;
        final boolean isNested;
        final ForumComment parentForToggle;
        final int hiddenCount;
        /**
         * Not final because assignContinuesBelow sets it after all rows exist.
         */
        boolean continuesBelow;

        Row(ForumComment comment, boolean isNested) {
            this.viewType = VIEW_TYPE_COMMENT;
            this.comment = comment;
            this.isNested = isNested;
            this.parentForToggle = null;
            this.hiddenCount = 0;
        }

        Row(ForumComment parentForToggle, int hiddenCount) {
            this.viewType = VIEW_TYPE_COLLAPSE_TOGGLE;
            this.comment = null;
            this.isNested = true;
            this.parentForToggle = parentForToggle;
            this.hiddenCount = hiddenCount;
        }
    }

    /**
     * The caller's list is read on every rebuild, so after changing it the caller must call
     * refresh for the rows to match.
     */
    private final List<ForumComment> topLevelComments;
    private final OnReplyToCommentListener replyListener;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Holds comment ids rather than row positions, so a thread keeps its expanded state when rows
     * are rebuilt.
     */
    private final Set<Integer> expandedCommentIds = new HashSet<>();

    public ReplyAdapter(List<ForumComment> topLevelComments,
                        OnReplyToCommentListener replyListener) {
        this.topLevelComments = topLevelComments;
        this.replyListener = replyListener;
        rebuildRows();
    }

    /**
     * A thread with four replies that is not expanded becomes: the comment, a toggle with
     * hiddenCount 3 ("View previous 3 replies"), then the fourth reply. Once expanded it becomes
     * the comment, all four replies, then a toggle with -1. Threads with one or two replies always
     * show every reply and get no toggle.
     */
    private void rebuildRows() {
        rows.clear();
        for (ForumComment c : topLevelComments) {
            rows.add(new Row(c, false));

            List<ForumComment> replies = c.getReplies();
            boolean expanded = expandedCommentIds.contains(c.getForumCommentId());

            boolean collapsed = replies.size() > COLLAPSE_THRESHOLD && !expanded;
            if (collapsed) {
                int hiddenCount = replies.size() - 1; // show only the last reply
                rows.add(new Row(c, hiddenCount));
                rows.add(new Row(replies.get(replies.size() - 1), true));
            } else {
                for (ForumComment reply : replies) {
                    rows.add(new Row(reply, true));
                }
                if (replies.size() > COLLAPSE_THRESHOLD) {
                    // Expanded — row showing "Hide replies" below
                    rows.add(new Row(c, -1));
                }
            }
        }
        assignContinuesBelow();
    }

    /**
     * A row continues below when the next row is nested, that is, a reply or a toggle. For the
     * collapsed example, the comment and the toggle continue below and the last reply does not,
     * because the next row is the following top-level comment or nothing.
     */
    private void assignContinuesBelow() {
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            row.continuesBelow = i + 1 < rows.size() && rows.get(i + 1).isNested;
        }
    }

    /**
     * Every row may change after a rebuild, so the whole list is redrawn.
     */
    public void refresh() {
        rebuildRows();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).viewType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_COLLAPSE_TOGGLE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reply_collapse_toggle, parent, false);
            return new ToggleViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reply, parent, false);
        return new ReplyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        Row row = rows.get(position);

        if (row.viewType == VIEW_TYPE_COLLAPSE_TOGGLE) {
            ToggleViewHolder holder = (ToggleViewHolder) viewHolder;
            // True for the -1 toggle under an expanded thread, where a tap collapses it. False for
            // the toggle that reveals hidden replies.
            boolean hiddenCount = row.hiddenCount < 0;
            String label = hiddenCount
                    ? "Hide replies"
                    : "View previous " + row.hiddenCount
                            + (row.hiddenCount == 1 ? " reply" : " replies");
            holder.tvToggle.setText(label);
            setThreadLineHeight(holder.threadLine, row.continuesBelow);
            holder.tvToggle.setOnClickListener(v -> {
                if (hiddenCount) {
                    expandedCommentIds.remove(row.parentForToggle.getForumCommentId());
                } else {
                    expandedCommentIds.add(row.parentForToggle.getForumCommentId());
                }
                // The row lists are rebuilt from scratch, so the toggle row's position need not be
                // tracked.
                refresh();
            });
            return;
        }

        ReplyViewHolder holder = (ReplyViewHolder) viewHolder;
        ForumComment reply = row.comment;

        holder.tvAuthor.setText(reply.getAuthorName());
        holder.tvTime.setText(NotificationHelper.formatRelativeTime(reply.getCreatedAt()));
        holder.tvContent.setText(reply.getBody());
        holder.tvAvatar.setText(AvatarUtil.initial(reply.getAuthorName()));
        AvatarUtil.bindPhoto(holder.ivAvatarPhoto, reply.getAuthorPhotoUrl());

        // Holders are recycled between top-level and nested rows, so every visibility is set on
        // each bind, never only in one branch.
        holder.threadGutter.setVisibility(row.isNested ? View.VISIBLE : View.GONE);
        if (row.isNested) {
            setThreadLineHeight(holder.threadLine, row.continuesBelow);
        }
        // INVISIBLE rather than GONE keeps the space, so top-level rows stay aligned whether or
        // not a line runs down.
        holder.threadDown.setVisibility(!row.isNested && row.continuesBelow
                ? View.VISIBLE : View.INVISIBLE);

        // Only top-level comments show a reply button, so the listener never receives a nested
        // reply.
        holder.btnReplyToComment.setVisibility(row.isNested ? View.GONE : View.VISIBLE);
        holder.btnReplyToComment.setOnClickListener(v -> {
            if (replyListener != null) replyListener.onReplyToComment(reply);
        });

        renderLikeState(holder, reply);
        holder.btnLike.setOnClickListener(v -> toggleLike(holder, reply));
    }

    private void renderLikeState(ReplyViewHolder holder, ForumComment reply) {
        holder.tvLikeCount.setText(String.valueOf(reply.getLikeCount()));
        // The heart icon, tint, count colour and accessibility label are all derived from the same
        // liked flag, so they always change together.
        int color = Color.parseColor(reply.isLiked() ? "#E11D48" : "#64748B");
        holder.ivLike.setImageResource(reply.isLiked() ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        holder.ivLike.setImageTintList(ColorStateList.valueOf(color));
        holder.tvLikeCount.setTextColor(color);
        holder.btnLike.setContentDescription(reply.isLiked() ? "Unlike reply" : "Like reply");
    }

    /**
     * The in-flight flag lives on the comment rather than the holder, so it still blocks repeat
     * taps after the holder is recycled. The icon is dimmed and the button disabled until either
     * callback clears them. No state changes before the server answers. On failure the previous
     * like state stays on screen.
     */
    private void toggleLike(ReplyViewHolder holder, ForumComment reply) {
        if (reply.isLikeRequestInFlight()) return;

        boolean wasLiked = reply.isLiked();
        reply.setLikeRequestInFlight(true);
        holder.btnLike.setEnabled(false);
        holder.ivLike.setAlpha(0.5f);

        ApiService apiService = RetrofitClient.getClient(holder.itemView.getContext())
                .create(ApiService.class);
        Call<ForumLikeResponse> call = wasLiked
                ? apiService.unlikeForumComment(reply.getForumCommentId())
                : apiService.likeForumComment(reply.getForumCommentId());

        call.enqueue(new Callback<ForumLikeResponse>() {
            @Override
            public void onResponse(Call<ForumLikeResponse> c, Response<ForumLikeResponse> response) {
                reply.setLikeRequestInFlight(false);
                holder.btnLike.setEnabled(true);
                holder.ivLike.setAlpha(1f);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The server's liked flag and count are applied, so the count stays correct
                    // even if another request changed it meanwhile.
                    reply.setLikeState(response.body().isLiked(), response.body().getLikeCount());
                    renderLikeState(holder, reply);
                } else {
                    SnackbarUtil.showError(holder.itemView,
                            ApiErrorUtil.extractMessage(response, "Could not update your like."));
                }
            }

            @Override
            public void onFailure(Call<ForumLikeResponse> c, Throwable t) {
                reply.setLikeRequestInFlight(false);
                holder.btnLike.setEnabled(true);
                holder.ivLike.setAlpha(1f);
                SnackbarUtil.showError(holder.itemView, "Error: " + t.getMessage());
            }
        });
    }

    /**
     * A line that continues stretches to the full row height to join the next row. Otherwise it is
     * a fixed 24dp stub, converted to pixels by screen density; at density 2.0 that is 48 px. The
     * params are set back on the view so the new height is laid out.
     */
    private void setThreadLineHeight(View line, boolean continuesBelow) {
        ViewGroup.LayoutParams lp = line.getLayoutParams();
        lp.height = continuesBelow
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : (int) (24 * line.getResources().getDisplayMetrics().density);
        line.setLayoutParams(lp);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Caches the views of one comment row so binding does not repeat findViewById.
     */
    public static class ReplyViewHolder extends RecyclerView.ViewHolder {
        TextView tvAuthor;
        TextView tvTime;
        TextView tvContent;
        TextView tvAvatar;
        ImageView ivAvatarPhoto;
        LinearLayout btnLike;
        ImageView ivLike;
        TextView tvLikeCount;
        TextView btnReplyToComment;
        View threadGutter;
        View threadLine;
        View threadDown;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAuthor = itemView.findViewById(R.id.tvReplyAuthor);
            tvTime = itemView.findViewById(R.id.tvReplyTime);
            tvContent = itemView.findViewById(R.id.tvReplyContent);
            tvAvatar = itemView.findViewById(R.id.tvReplyAvatar);
            ivAvatarPhoto = itemView.findViewById(R.id.ivReplyAvatarPhoto);
            btnLike = itemView.findViewById(R.id.btnReplyLike);
            ivLike = itemView.findViewById(R.id.ivReplyLike);
            tvLikeCount = itemView.findViewById(R.id.tvReplyLikeCount);
            btnReplyToComment = itemView.findViewById(R.id.btnReplyToComment);
            threadGutter = itemView.findViewById(R.id.threadGutter);
            threadLine = itemView.findViewById(R.id.threadLine);
            threadDown = itemView.findViewById(R.id.threadDown);
        }
    }

    /**
     * Caches the label and thread line of a toggle row.
     */
    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        TextView tvToggle;
        View threadLine;

        public ToggleViewHolder(@NonNull View itemView) {
            super(itemView);
            tvToggle = itemView.findViewById(R.id.tvCollapseToggle);
            threadLine = itemView.findViewById(R.id.toggleThreadLine);
        }
    }
}
