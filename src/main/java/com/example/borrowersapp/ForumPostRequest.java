/*
 * Body for creating a forum post, written by Gson under capitalized keys. Fields are final and set
 * only by the constructors.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class ForumPostRequest {

    @SerializedName("Title")
    private final String title;

    @SerializedName("Body")
    private final String body;

    @SerializedName("ResourceUrl")
    private final String resourceUrl;

    // Optional book tag; null when no book is picked.
    @SerializedName("ISBN")
    private final String isbn;

    public ForumPostRequest(String title, String body, String resourceUrl) {
        // Leaving out the ISBN sends a post with no book tag.
        this(title, body, resourceUrl, null);
    }

    public ForumPostRequest(String title, String body, String resourceUrl, String isbn) {
        this.title = title;
        this.body = body;
        this.resourceUrl = resourceUrl;
        this.isbn = isbn;
    }
}
