package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Body of changing a cart row's quantity. */
public class CartUpdateRequest {
    @SerializedName("Quantity")
    private final int quantity;

    public CartUpdateRequest(int quantity) {
        this.quantity = quantity;
    }
}
