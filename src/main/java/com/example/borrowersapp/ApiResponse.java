package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** The plain reply envelope: success flag and the server's message. */
public class ApiResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
