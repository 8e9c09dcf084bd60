package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** One cart row as the server sends it; MyCartActivity copies it into a CartItem. */
public class CartEntry {
    @SerializedName("ReservationCartID")
    private int reservationCartId;

    @SerializedName("book")
    private Book book;

    @SerializedName("Quantity")
    private int quantity;

    public int getReservationCartId() { return reservationCartId; }
    public Book getBook() { return book; }
    public int getQuantity() { return quantity; }
}
