/*
 * Holds one e-book record as Gson fills it, with each field mapped from the JSON key in its
 * SerializedName; a missing key leaves the field null, 0 or false. Two getters supply fallbacks,
 * so callers still get a usable value when the server omits one of those fields.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class EBook {
    @SerializedName("EBookID")
    private int ebookId;

    @SerializedName("Title")
    private String title;

    @SerializedName("Author")
    private String author;

    @SerializedName("Description")
    private String description;

    @SerializedName("PDFUrl")
    private String pdfUrl;

    @SerializedName("DownloadUrl")
    private String downloadUrl;

    @SerializedName("Status")
    private String status;

    @SerializedName("StatusLabel")
    private String statusLabel;

    @SerializedName("Remarks")
    private String remarks;

    @SerializedName("Category")
    private String category;

    @SerializedName("AccessLevel")
    private String accessLevel;

    /**
     * Stays false when the key is absent, which hides the download button in the adapter.
     */
    @SerializedName("AllowDownload")
    private boolean allowDownload;

    @SerializedName("UploadedDate")
    private String uploadedDate;

    public int getEbookId() {
        return ebookId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public String getDownloadUrl() {
        // Falls back to the read URL, so a record with only PDFUrl still downloads from that
        // address.
        return downloadUrl != null ? downloadUrl : pdfUrl;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusLabel() {
        // Falls back to the raw status when no display label was sent.
        return statusLabel != null ? statusLabel : status;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getCategory() {
        return category;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public boolean isAllowDownload() {
        return allowDownload;
    }

    public String getUploadedDate() {
        return uploadedDate;
    }
}
