/*
 * Holds the borrowing-policy reply that Gson fills from JSON by the @SerializedName keys, with
 * getters only. The three counts are Integer, so a key missing from the JSON leaves null and
 * callers must check for null before unboxing. maximumBooks, maximumBorrowDays and success are
 * primitives and default to 0 or false. The library hours and pickup times are kept as the strings
 * the server sends.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BorrowingPolicyResponse {
    @SerializedName("currentlyBorrowed") private Integer currentlyBorrowed;
    @SerializedName("activeReservations") private Integer activeReservations;
    @SerializedName("remainingAllowed") private Integer remainingAllowed;
    @SerializedName("pickupTimes") private List<String> pickupTimes;
    @SerializedName("libraryOpenTime") private String libraryOpenTime;
    @SerializedName("libraryCloseTime") private String libraryCloseTime;
    @SerializedName("maximumBooks") private int maximumBooks;
    @SerializedName("maximumBorrowDays") private int maximumBorrowDays;
    @SerializedName("success") private boolean success;
    @SerializedName("message") private String message;

    public Integer getCurrentlyBorrowed() { return currentlyBorrowed; }
    public Integer getActiveReservations() { return activeReservations; }
    public Integer getRemainingAllowed() { return remainingAllowed; }
    public boolean isSuccess() { return success; }
    public int getMaximumBooks() { return maximumBooks; }
    public int getMaximumBorrowDays() { return maximumBorrowDays; }
    public String getMessage() { return message; }
    public String getLibraryOpenTime() { return libraryOpenTime; }
    public String getLibraryCloseTime() { return libraryCloseTime; }
    /**
     * Returns the list Gson built, or null when the "pickupTimes" key is absent.
     */
    public List<String> getPickupTimes() { return pickupTimes; }
}
