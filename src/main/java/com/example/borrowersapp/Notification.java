package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/**
 * One notice for the borrower. Type says what it is about ("reservation", "loan", "fine",
 * "report", "forum", "ebook", "general") and Link names the item (e.g. a forum post title);
 * both may be empty.
 */
public class Notification {
    @SerializedName("NotificationID")
    private int id;

    @SerializedName("Title")
    private String title;

    @SerializedName("Message")
    private String message;

    @SerializedName("Type")
    private String type;

    @SerializedName("Link")
    private String link;

    @SerializedName("CreatedAt")
    private String createdAt;

    @SerializedName("IsRead")
    private boolean read;

    public Notification(int id, String title, String message, String type, String link, boolean read) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.type = type;
        this.link = link;
        this.read = read;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getType() { return type; }
    public String getLink() { return link; }
    /** yyyy-MM-dd HH:mm:ss; null on a notice built from a push message. */
    public String getCreatedAt() { return createdAt; }
    public boolean isRead() { return read; }
}
