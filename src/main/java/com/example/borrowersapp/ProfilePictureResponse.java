package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Reply to uploading or removing the profile picture; the URL is null after a removal. */
public class ProfilePictureResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("profilePictureUrl")
    private String profilePictureUrl;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getProfilePictureUrl() { return profilePictureUrl; }
}
