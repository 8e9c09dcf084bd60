/*
 * Gson maps the catalogue reply into a success flag, a BooksData page holding that page's Book
 * list and its paging numbers, and the category names. Keys missing from the JSON leave objects
 * and lists null and numbers 0, so callers check getBooks() and getData() before reading them.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Reply of GET v1/books: one page of books plus the category names. */
public class BookResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("books")
    private BooksData books;

    @SerializedName("categories")
    private List<String> categories;

    public boolean isSuccess() { return success; }
    public BooksData getBooks() { return books; }
    public List<String> getCategories() { return categories; }

    /** A page of results; pages count from 1. */
    public static class BooksData {
        @SerializedName("data")
        private List<Book> data;

        @SerializedName("current_page")
        private int currentPage;

        /**
         * With currentPage 2 and lastPage 3 one more page is left; currentPage equal to lastPage
         * means the final page.
         */
        @SerializedName("last_page")
        private int lastPage;

        @SerializedName("total")
        private int total;

        public List<Book> getData() { return data; }
        public int getCurrentPage() { return currentPage; }
        public int getLastPage() { return lastPage; }
        public int getTotal() { return total; }
    }
}
