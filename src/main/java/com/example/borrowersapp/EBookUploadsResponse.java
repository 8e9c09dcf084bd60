package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Reply of GET v1/ebooks/my-uploads: the borrower's submissions with status and remarks. */
public class EBookUploadsResponse {
    @SerializedName("success")
    private boolean success;

    // Null when the key is absent.
    @SerializedName("uploads")
    private List<EBook> uploads;

    public boolean isSuccess() { return success; }
    public List<EBook> getUploads() { return uploads; }
}
