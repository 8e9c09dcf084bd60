package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Reply of GET v1/cart: the signed-in borrower's cart rows. */
public class CartListResponse {
    @SerializedName("success")
    private boolean success;

    // Null when the key is absent.
    @SerializedName("items")
    private List<CartEntry> items;

    public boolean isSuccess() { return success; }
    public List<CartEntry> getItems() { return items; }
}
