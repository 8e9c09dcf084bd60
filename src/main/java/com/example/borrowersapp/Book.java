/*
 * Holds one catalogue title as Gson reads it from the server's JSON, each field under the key in
 * its SerializedName annotation, and exposes it only through getters, since nothing in the class
 * sets a field after parsing. BookResponse pages and CartEntry rows carry it. A key missing from
 * the JSON leaves a String field null and a count at 0, and getCopiesString is the only value the
 * class derives.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A catalogue title with its copy counts. Serializable so it can travel in an Intent
 * (BOOK_OBJECT). Not the same class as Transaction.Book.
 */
public class Book implements Serializable {
    /**
     * The JSON keys are capitalised, so each annotation must match the server's spelling exactly
     * or the field stays null.
     */
    @SerializedName("ISBN") private String isbn;
    @SerializedName("Title") private String title;
    @SerializedName("Author") private String author;
    @SerializedName("CoverURL") private String coverUrl;
    @SerializedName("Description") private String description;
    @SerializedName("Subject") private String subject;
    @SerializedName("Publisher") private String publisher;
    @SerializedName("DDC") private String ddc;
    @SerializedName("Category") private String category;
    @SerializedName("Edition") private String edition;
    @SerializedName("Location") private String location;
    @SerializedName("CallNumber") private String callNumber;
    @SerializedName("Status") private String status;
    /** yyyy-MM-dd */
    @SerializedName("AccessionDate") private String accessionDate;
    @SerializedName("PublicationYear") private String publicationYear;
    /**
     * Plain ints, so an absent or null count reads as 0 rather than failing; nothing here checks
     * availableCopies against totalCopies.
     */
    @SerializedName("AvailableCopies") private int availableCopies;
    @SerializedName("TotalCopies") private int totalCopies;
    @SerializedName("BorrowedCopies") private int borrowedCopies;
    @SerializedName("TimesBorrowed") private int timesBorrowed;
    // Gson fills this with an ArrayList, which is Serializable.
    @SerializedName("PreviewImages") private List<String> previewImages;

    public String getIsbn() { return isbn; }
    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getCoverUrl() { return coverUrl; }
    public String getDescription() { return description; }
    public String getSubject() { return subject; }
    public String getPublisher() { return publisher; }
    public String getDdc() { return ddc; }
    public String getCategory() { return category; }
    public String getEdition() { return edition; }
    public String getLocation() { return location; }
    public String getCallNumber() { return callNumber; }
    public String getStatus() { return status; }
    public String getAccessionDate() { return accessionDate; }
    public String getPublicationYear() { return publicationYear; }
    public int getAvailableCopies() { return availableCopies; }
    public int getTotalCopies() { return totalCopies; }
    public int getBorrowedCopies() { return borrowedCopies; }
    public int getTimesBorrowed() { return timesBorrowed; }
    /**
     * Returns the parsed list itself, not a copy, and null when the reply has no PreviewImages
     * key.
     */
    public List<String> getPreviewImages() { return previewImages; }

    /** Display text for the copy count, e.g. "2 of 3 copies available". */
    public String getCopiesString() {
        // Only the noun follows totalCopies: 0 available of 1 gives "0 of 1 copy available", and 0
        // of 0 gives "0 of 0 copies available".
        return availableCopies + " of " + totalCopies + (totalCopies == 1 ? " copy" : " copies") + " available";
    }
}
