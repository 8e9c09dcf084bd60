package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/**
 * Lightweight summary backing the drawer's menu count badges, the
 * notification count and the toolbar cart badge.
 * activityVersion is an opaque version fingerprint of the borrower's activity.
 */
public class MenuBadgeResponse {

    /**
     * Gson leaves absent fields at their Java defaults: false, 0 and null.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("cartCount")
    private int cartCount;

    @SerializedName("readyForPickup")
    private int readyForPickup;

    @SerializedName("overdueBooks")
    private int overdueBooks;

    @SerializedName("unpaidFines")
    private int unpaidFines;

    @SerializedName("unreadNotifications")
    private int unreadNotifications;

    @SerializedName("latestNotificationId")
    private int latestNotificationId;

    @SerializedName("activityVersion")
    private String activityVersion;

    public boolean isSuccess() { return success; }
    public int getCartCount() { return cartCount; }
    public int getReadyForPickup() { return readyForPickup; }
    public int getOverdueBooks() { return overdueBooks; }
    public int getUnpaidFines() { return unpaidFines; }
    public int getUnreadNotifications() { return unreadNotifications; }
    public int getLatestNotificationId() { return latestNotificationId; }

    /**
     * Fingerprint of all summary fields, used to detect a change without
     * comparing field-by-field.
     */
    public String signature() {
        // Field order here differs from declaration order; reordering changes every signature.
        // Example: 1, 2, 0, 3, 41, "a", 2 gives "1|2|0|3|41|a|2", and a null activityVersion
        // appears as "null".
        return readyForPickup + "|" + overdueBooks + "|" + unpaidFines + "|"
                + unreadNotifications + "|" + latestNotificationId + "|" + activityVersion + "|" + cartCount;
    }
}
