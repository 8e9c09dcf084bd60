package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

/** Reply to adding a book to the cart. */
public class CartAddResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
