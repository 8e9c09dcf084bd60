package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Reply of GET v1/borrowed-books: the signed-in borrower's active loans. */
public class BorrowedBooksResponse {
    @SerializedName("success")
    private boolean success;

    // Null when the key is absent.
    @SerializedName("borrowedBooks")
    private List<Transaction> borrowedBooks;

    public boolean isSuccess() { return success; }
    public List<Transaction> getBorrowedBooks() { return borrowedBooks; }
}
