package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Reply of GET v1/forum: the posts, newest first, with their comments. */
public class ForumListResponse {
    @SerializedName("success")
    private boolean success;

    // Null when the key is absent.
    @SerializedName("posts")
    private List<ForumPost> posts;

    public boolean isSuccess() { return success; }
    public List<ForumPost> getPosts() { return posts; }
}
