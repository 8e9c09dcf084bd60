package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for posting a comment or a reply.
 */
public class ForumCommentRequest {
    @SerializedName("Body")
    private final String body;

    /** Null for a top-level comment; the parent's id for a reply. */
    @SerializedName("ParentCommentID")
    private final Integer parentCommentId;

    /**
     * Top-level comment. With Gson's default settings, the null ParentCommentID is left out of the
     * JSON.
     */
    public ForumCommentRequest(String body) {
        this(body, null);
    }

    public ForumCommentRequest(String body, Integer parentCommentId) {
        this.body = body;
        this.parentCommentId = parentCommentId;
    }
}
