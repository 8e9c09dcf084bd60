/*
 * Gson model of a forum comment that forms a tree through its Replies list and ParentCommentID. It
 * is Serializable so whole comments, replies included, can be passed around. After a like toggle,
 * setLikeState updates the like fields in place, and a transient flag marks that a like request is
 * pending.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumComment implements Serializable {
    @SerializedName("ForumCommentID")
    private int forumCommentId;

    // Present on replies; absent on top-level comments.
    @SerializedName("ParentCommentID")
    private Integer parentCommentId;

    @SerializedName("Body")
    private String body;

    @SerializedName("AuthorName")
    private String authorName;

    @SerializedName("AuthorPhotoUrl")
    private String authorPhotoUrl;

    @SerializedName("CreatedAt")
    private String createdAt;

    @SerializedName("LikeCount")
    private int likeCount;

    @SerializedName("IsLiked")
    private boolean isLiked;

    // Replies nested under this comment; may be null.
    @SerializedName("Replies")
    private List<ForumComment> replies;

    // Not serialized; set while a like request is pending.
    private transient boolean likeRequestInFlight;

    public int getForumCommentId() {
        return forumCommentId;
    }

    public Integer getParentCommentId() {
        return parentCommentId;
    }

    /**
     * A comment counts as a reply exactly when it has a parent id.
     */
    public boolean isReply() {
        return parentCommentId != null;
    }

    public String getBody() {
        return body;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorPhotoUrl() {
        return authorPhotoUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    /**
     * Never returns null. When no list exists, a fresh empty list is returned, so adding to it
     * stores nothing; use addReply instead.
     */
    public List<ForumComment> getReplies() {
        return replies != null ? replies : new ArrayList<>();
    }

    /**
     * Creates the list on first use, so it works on comments parsed without a Replies key.
     */
    public void addReply(ForumComment reply) {
        if (replies == null) {
            replies = new ArrayList<>();
        }
        replies.add(reply);
    }

    /** Apply the toggle result in place. */
    public void setLikeState(boolean liked, int newCount) {
        isLiked = liked;
        likeCount = newCount;
    }

    public boolean isLikeRequestInFlight() {
        return likeRequestInFlight;
    }

    public void setLikeRequestInFlight(boolean inFlight) {
        likeRequestInFlight = inFlight;
    }
}
