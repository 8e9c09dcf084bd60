package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Reply of GET v1/notifications/{borrowerId}, newest first. */
public class NotificationResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("notifications")
    private List<Notification> notifications;

    public boolean isSuccess() { return success; }

    /** Never null: an absent list reads as empty. */
    public List<Notification> getNotifications() {
        return notifications != null ? notifications : new ArrayList<>();
    }
}
