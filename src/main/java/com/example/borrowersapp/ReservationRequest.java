package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Body of a reservation: the book, how many copies, and the pickup date and time. */
public class ReservationRequest {
    @SerializedName("ISBN")
    private final String isbn;

    @SerializedName("Quantity")
    private final int quantity;

    // yyyy-MM-dd
    @SerializedName("PickupDate")
    private final String pickupDate;

    // HH:mm or HH:mm:ss
    @SerializedName("PickupTime")
    private final String pickupTime;

    /** The cart row this reservation comes from; null (left out of the JSON) when not from the cart. */
    @SerializedName("ReservationCartID")
    private final Integer reservationCartId;

    public ReservationRequest(String isbn, int quantity, String pickupDate, String pickupTime) {
        this.isbn = isbn;
        this.quantity = quantity;
        this.pickupDate = pickupDate;
        this.pickupTime = pickupTime;
        this.reservationCartId = null;
    }

    public ReservationRequest(String isbn, int quantity, String pickupDate, String pickupTime, int reservationCartId) {
        this.isbn = isbn;
        this.quantity = quantity;
        this.pickupDate = pickupDate;
        this.pickupTime = pickupTime;
        this.reservationCartId = reservationCartId;
    }
}
