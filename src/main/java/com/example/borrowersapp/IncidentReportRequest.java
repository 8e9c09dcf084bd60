/*
 * Body reporting an incident against a borrowing transaction, sent under Gson keys. The short
 * constructor sets the quantity to one copy.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class IncidentReportRequest {
    @SerializedName("TransactionID")
    private int transactionId;

    @SerializedName("Type")
    private String type;

    @SerializedName("Description")
    private String description;

    // Number of copies affected.
    @SerializedName("Quantity")
    private int quantity;

    public IncidentReportRequest(int transactionId, String type, String description) {
        // Three-argument form reports a single copy.
        this(transactionId, type, description, 1);
    }

    public IncidentReportRequest(int transactionId, String type, String description, int quantity) {
        this.transactionId = transactionId;
        this.type = type;
        this.description = description;
        this.quantity = quantity;
    }

    /**
     * No getter is given for quantity; it is only read through the serialized field.
     */
    public int getTransactionId() { return transactionId; }
    public String getType() { return type; }
    public String getDescription() { return description; }
}
