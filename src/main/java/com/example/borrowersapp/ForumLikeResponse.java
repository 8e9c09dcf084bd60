package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Reply to a like or unlike: the new state and count. */
public class ForumLikeResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("liked")
    private boolean liked;

    @SerializedName("likeCount")
    private int likeCount;

    public boolean isSuccess() { return success; }
    public boolean isLiked() { return liked; }
    public int getLikeCount() { return likeCount; }
}
