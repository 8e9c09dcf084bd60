package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Reply to a new comment or reply: the stored comment. */
public class ForumCommentResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("comment")
    private ForumComment comment;

    public boolean isSuccess() { return success; }
    public ForumComment getComment() { return comment; }
}
