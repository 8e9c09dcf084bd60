/*
 * Gson wrapper for an e-book list reply, holding a success flag, the e-books and the category
 * names; either list is null when its key is missing.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EBookListResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("ebooks")
    private List<EBook> ebooks;

    @SerializedName("categories")
    private List<String> categories;

    public boolean isSuccess() {
        return success;
    }

    public List<EBook> getEbooks() {
        return ebooks;
    }

    public List<String> getCategories() {
        return categories;
    }
}
