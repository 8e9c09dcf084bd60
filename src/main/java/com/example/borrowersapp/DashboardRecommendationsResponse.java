/*
 * Gson target for the dashboard recommendations reply: a success flag, a title, the recommended
 * books and a list of reason strings. A key missing from the reply leaves its field null or false.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DashboardRecommendationsResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("title") private String title;
    @SerializedName("books") private List<Book> books;
    @SerializedName("reasons") private List<String> reasons;

    public boolean isSuccess() {
        return success;
    }

    public String getTitle() {
        return title;
    }

    public List<Book> getBooks() {
        return books;
    }

    public List<String> getReasons() {
        return reasons;
    }
}
