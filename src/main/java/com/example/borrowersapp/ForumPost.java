/*
 * Holds one forum post as Gson reads it from JSON keys such as "ForumPostID", with its optional
 * book, author, like state and comments. The like flag and count change together through one
 * setter. A transient flag marks a like request still pending; it is never filled from JSON.
 * Reading comments never yields null, and the comment total counts each top-level comment plus its
 * replies.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForumPost implements Serializable {

    @SerializedName("ForumPostID")
    private int forumPostId;

    @SerializedName("Title")
    private String title;

    @SerializedName("Body")
    private String body;

    @SerializedName("ResourceUrl")
    private String resourceUrl;

    @SerializedName("AuthorName")
    private String authorName;

    @SerializedName("Book")
    private Book book;

    @SerializedName("AuthorPhotoUrl")
    private String authorPhotoUrl;

    @SerializedName("CreatedAt")
    private String createdAt;

    @SerializedName("LikeCount")
    private int likeCount;

    @SerializedName("IsLiked")
    private boolean isLiked;

    /**
     * Transient, so it is skipped by Java serialization and by Gson's default rules and starts
     * false on each parsed post.
     */
    private transient boolean likeRequestInFlight;

    @SerializedName("Comments")
    private List<ForumComment> comments;

    public int getForumPostId() { return forumPostId; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getResourceUrl() { return resourceUrl; }
    public String getAuthorName() { return authorName; }
    public Book getBook() { return book; }
    public String getAuthorPhotoUrl() { return authorPhotoUrl; }
    public String getCreatedAt() { return createdAt; }
    public int getLikeCount() { return likeCount; }
    public boolean isLiked() { return isLiked; }

    /**
     * Sets flag and count in one call so they are updated together.
     */
    public void setLikeState(boolean liked, int count) {
        isLiked = liked;
        likeCount = count;
    }

    public boolean isLikeRequestInFlight() { return likeRequestInFlight; }

    public void setLikeRequestInFlight(boolean likeRequestInFlight) {
        this.likeRequestInFlight = likeRequestInFlight;
    }

    public List<ForumComment> getComments() {
        // When the field is null this returns a new empty list each time, so items added to it are
        // lost; use addComment instead.
        return comments != null ? comments : new ArrayList<>();
    }

    public int getCommentCount() {
        int total = 0;
        for (ForumComment comment : getComments()) {
            // Example: two comments with 3 and 0 replies give (1+3)+(1+0)=5.
            total += 1 + comment.getReplies().size();
        }
        return total;
    }

    public void addComment(ForumComment comment) {
        // Creates the list on first add when the JSON had no "Comments".
        if (comments == null) comments = new ArrayList<>();
        comments.add(comment);
    }
}
