package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Body of adding a book to the reservation cart. */
public class CartAddRequest {
    @SerializedName("ISBN")
    private final String isbn;

    @SerializedName("Quantity")
    private final int quantity;

    public CartAddRequest(String isbn, int quantity) {
        this.isbn = isbn;
        this.quantity = quantity;
    }
}
