package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Reply to a registration code request; master_list_id names the e-mail's master-list row. */
public class SendOtpResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("master_list_id")
    private int masterListId;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public int getMasterListId() { return masterListId; }
}
