/*
 * Holds one incident report as parsed by Gson from JSON keys such as "IncidentID" and "Status".
 * Book title, author and ISBN come from the nested book and are null when no book is present.
 * Penalty amount and settled flag are boxed types, so a missing value stays null rather than
 * becoming 0 or false.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class Report {

    @SerializedName("IncidentID") private int incidentId;
    @SerializedName("TransactionID") private int transactionId;
    @SerializedName("Type") private String reportType;
    @SerializedName("Description") private String reason;
    @SerializedName("Status") private String statusRaw;
    @SerializedName("Remarks") private String remarks;
    @SerializedName("PenaltyAmount") private Double penaltyAmount;
    @SerializedName("PenaltySettled") private Boolean penaltySettled;
    @SerializedName("DateReported") private String submittedDate;
    @SerializedName("DueDate") private String dueDate;
    @SerializedName("book") private Transaction.Book book;

    public enum Status { PENDING, APPROVED, REJECTED }

    public int getIncidentId() { return incidentId; }
    public String getTitle() { return book != null ? book.getTitle() : null; }
    public String getAuthor() { return book != null ? book.getAuthor() : null; }
    public String getIsbn() { return book != null ? book.getIsbn() : null; }
    public String getReportType() { return reportType; }
    public String getReason() { return reason; }
    public String getSubmittedDate() { return submittedDate; }
    public String getDueDate() { return dueDate; }
    public int getTransactionId() { return transactionId; }
    public String getRemarks() { return remarks; }
    public Double getPenaltyAmount() { return penaltyAmount; }
    public Boolean getPenaltySettled() { return penaltySettled; }

    /**
     * Matches the raw status without regard to case. "approved" gives APPROVED, "REJECTED" gives
     * REJECTED, and anything else, including null or an unknown word, falls back to PENDING.
     */
    public Status getStatus() {
        if ("Approved".equalsIgnoreCase(statusRaw)) return Status.APPROVED;
        if ("Rejected".equalsIgnoreCase(statusRaw)) return Status.REJECTED;
        return Status.PENDING;
    }
}
