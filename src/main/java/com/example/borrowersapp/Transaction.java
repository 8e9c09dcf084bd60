/*
 * Holds one transaction row as Gson maps it from JSON, with field names set by SerializedName.
 * Title, author and cover come from a nested "book" object, and reservation status comes from a
 * nested "reservation" object. Every getter for these returns null when the nested object is
 * absent. groupCopyCount is transient, so only code can set it. type carries no annotation and can
 * be assigned through setType.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

public class Transaction {

    @SerializedName("TransactionID")
    private int transactionId;

    /**
     * The root-level "ISBN" key is stored as copyId. The nested Book keeps its own separate ISBN.
     */
    @SerializedName("ISBN")
    private String copyId;

    @SerializedName("BorrowDate")
    private String borrowDate;

    @SerializedName("DueDate")
    private String dueDate;

    @SerializedName("ReturnDate")
    private String returnDate;

    @SerializedName("StatusText")
    private String statusText;

    /**
     * Boxed, so a missing or null Quantity stays null and getQuantity can report 1 instead.
     */
    @SerializedName("Quantity")
    private Integer quantity;

    /** how many copies this row represents: 1 for a single, N for a group member */
    private transient int groupCopyCount = 1;

    @SerializedName("ExtraInfo")
    private String extraInfo;

    @SerializedName("RejectionReason")
    private String rejectionReason;

    @SerializedName("PickupUntil")
    private String pickupUntil;

    @SerializedName("PickupCountdown")
    private String pickupCountdown;

    @SerializedName("reservation")
    private ReservationLink reservation;

    // We map 'Title' inside the nested object, not the root
    @SerializedName("book")
    private Book book;

    /**
     * Without SerializedName, Gson would fill this only from a JSON key literally named "type".
     */
    private Status type;

    public enum Status {
        BORROWED, RETURNED, OVERDUE, RESERVATION, HISTORY
    }

    // --- Helpers ---
    public String getTitle() {
        // This returns null when the response had no nested book object.
        return book != null ? book.getTitle() : null;
    }

    public String getAuthor() {
        return book != null ? book.getAuthor() : null;
    }

    public String getCoverUrl() {
        return book != null ? book.getCoverUrl() : null;
    }

    /**
     * Date1 is BorrowDate and Date2 is DueDate, both returned as raw, unparsed strings.
     */
    public String getDate1() { return borrowDate; }
    public String getDate2() { return dueDate; }
    public String getReturnDate() { return returnDate; }
    public String getCopyId() { return copyId; }
    public int getTransactionId() { return transactionId; }
    public String getStatusText() { return statusText; }

    // Reservation-only extras
    public String getExtraInfo() { return extraInfo; }
    public String getRejectionReason() { return rejectionReason; }
    public String getPickupUntil() { return pickupUntil; }
    public String getPickupCountdown() { return pickupCountdown; }

    /** Status of the nested reservation, or null if there is none. */
    public String getReservationStatus() { return reservation != null ? reservation.status : null; }

    /** null → treat as 1 */
    public int getQuantity() { return quantity != null ? quantity : 1; }

    /** copies this row represents (1 normally, N for a collapsed group member) */
    public int getGroupCopyCount() { return groupCopyCount; }
    /**
     * Gson never writes this transient field, so this setter is the only way to change it from its
     * default of 1.
     */
    public void setGroupCopyCount(int groupCopyCount) { this.groupCopyCount = groupCopyCount; }

    public Status getType() { return type; }
    public void setType(Status type) { this.type = type; }

    // --- Nested Classes ---
    private static class ReservationLink {
        /**
         * Gson fills this package-private field reflectively from the reservation object's
         * "Status" key.
         */
        @SerializedName("Status")
        String status;
    }

    /**
     * This is deserialized from the "book" object nested in each transaction.
     */
    public static class Book {
        @SerializedName("Title")
        private String title;

        @SerializedName("Author")
        private String author;

        @SerializedName("CoverURL")
        private String coverUrl;

        /**
         * This ISBN is independent of the root-level ISBN that Transaction exposes as copyId.
         */
        @SerializedName("ISBN")
        private String isbn;

        public String getIsbn() { return isbn; }
        public String getTitle() { return title; }
        public String getAuthor() { return author; }
        public String getCoverUrl() { return coverUrl; }
    }
}
