/*
 * Gson model of the fines response: a success flag, totals for outstanding and paid amounts, the
 * overdue books still out, and the history of fine records. Fields map to the server's JSON keys
 * through SerializedName, so changing an annotation string breaks parsing, while renaming a Java
 * field does not. OverdueFine feeds the live-fine sheet and FinePayment feeds the record sheet,
 * and a FinePayment may carry PaymentRecord entries. Missing keys leave Java defaults of zero,
 * false or null, so the list getters can return null.
 */
package com.example.borrowersapp;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FineResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("totalOutstanding")
    private double totalOutstanding;

    @SerializedName("totalPaid")
    private double totalPaid;

    @SerializedName("overdueBooks")
    private List<OverdueFine> overdueBooks;

    @SerializedName("paymentHistory")
    private List<FinePayment> paymentHistory;

    public boolean isSuccess() {
        return success;
    }

    public double getTotalOutstanding() {
        return totalOutstanding;
    }

    public double getTotalPaid() {
        return totalPaid;
    }

    /**
     * Returns the parsed list as is; it is null when the key is absent, so callers must check.
     */
    public List<OverdueFine> getOverdueBooks() {
        return overdueBooks;
    }

    public List<FinePayment> getPaymentHistory() {
        return paymentHistory;
    }

    /**
     * A loan still out past its due date, with the fine accrued so far.
     */
    public static class OverdueFine {
        @SerializedName("TransactionID")
        private int transactionId;

        @SerializedName("book")
        private Transaction.Book book;

        @SerializedName("DueDate")
        private String dueDate;

        /**
         * The day count and amount come from the server; the client shows them without recomputing
         * them from Rate.
         */
        @SerializedName("DaysOverdue")
        private int daysOverdue;

        @SerializedName("FineAmount")
        private double fineAmount;

        @SerializedName("BorrowDate")
        private String borrowDate;

        @SerializedName("Rate")
        private double rate;

        // Null is treated as "a fine applies".
        @SerializedName("FineApplies")
        private Boolean fineApplies;

        public int getTransactionId() {
            return transactionId;
        }

        public Transaction.Book getBook() {
            return book;
        }

        public String getDueDate() {
            return dueDate;
        }

        public int getDaysOverdue() {
            return daysOverdue;
        }

        public double getFineAmount() {
            return fineAmount;
        }

        public String getBorrowDate() {
            return borrowDate;
        }

        public double getRate() {
            return rate;
        }

        /**
         * Only an explicit false from the server returns false. The boxed field is what lets an
         * absent key be told apart from false.
         */
        public boolean fineApplies() {
            return fineApplies == null || fineApplies;
        }
    }

    /**
     * A fine record for a loan, covering the overdue charge, damage and lost penalties, payments
     * and any waiver.
     */
    public static class FinePayment {
        @SerializedName("TransactionID")
        private int transactionId;

        @SerializedName("book")
        private Transaction.Book book;

        @SerializedName("DueDate")
        private String dueDate;

        @SerializedName("ReturnDate")
        private String returnDate;

        @SerializedName("FineAmount")
        private double fineAmount;

        @SerializedName("AmountPaid")
        private double amountPaid;

        @SerializedName("PenaltyType")
        private String penaltyType;

        @SerializedName("WasOverdue")
        private boolean wasOverdue;

        /**
         * The server's paid flag; FineDetailsSheet ranks it below Waived when it picks the status.
         */
        @SerializedName("IsPaid")
        private boolean isPaid;

        // What is still owed on this record.
        @SerializedName("Outstanding")
        private double outstanding;

        // A fine the librarian dismissed - nothing is owed for this record.
        @SerializedName("Waived")
        private boolean waived;

        @SerializedName("Remarks")
        private String remarks;

        @SerializedName("BorrowDate")
        private String borrowDate;

        @SerializedName("DaysLate")
        private int daysLate;

        @SerializedName("OverdueCharge")
        private double overdueCharge;

        /**
         * Boxed so an absent key stays null and getTotalFine can fall back.
         */
        @SerializedName("TotalFine")
        private Double totalFine;

        @SerializedName("DamagePenalty")
        private double damagePenalty;

        @SerializedName("LostPenalty")
        private double lostPenalty;

        // The book's condition as assessed on return.
        @SerializedName("BookCondition")
        private String bookCondition;

        @SerializedName("WaivedAmount")
        private double waivedAmount;

        @SerializedName("WaiveReason")
        private String waiveReason;

        @SerializedName("Payments")
        private List<PaymentRecord> payments;

        public int getTransactionId() {
            return transactionId;
        }

        public Transaction.Book getBook() {
            return book;
        }

        public String getDueDate() {
            return dueDate;
        }

        public String getReturnDate() {
            return returnDate;
        }

        public double getFineAmount() {
            return fineAmount;
        }

        public double getAmountPaid() {
            return amountPaid;
        }

        public String getPenaltyType() {
            return penaltyType;
        }

        public boolean wasOverdue() {
            return wasOverdue;
        }

        public boolean isPaid() {
            return isPaid;
        }

        public double getOutstanding() {
            return outstanding;
        }

        public boolean isWaived() {
            return waived;
        }

        public String getRemarks() {
            return remarks;
        }

        public String getBorrowDate() {
            return borrowDate;
        }

        public int getDaysLate() {
            return daysLate;
        }

        public double getOverdueCharge() {
            return overdueCharge;
        }

        /**
         * Falls back to FineAmount when TotalFine was not sent; e.g. FineAmount 40 with no
         * TotalFine gives 40, while a sent TotalFine of 0 returns 0.
         */
        public double getTotalFine() {
            return totalFine != null ? totalFine : fineAmount;
        }

        public double getDamagePenalty() {
            return damagePenalty;
        }

        public double getLostPenalty() {
            return lostPenalty;
        }

        public String getBookCondition() {
            return bookCondition;
        }

        public double getWaivedAmount() {
            return waivedAmount;
        }

        public String getWaiveReason() {
            return waiveReason;
        }

        /**
         * May be null when the key is absent; unlike ForumComment.getReplies, no empty list is
         * substituted.
         */
        public List<PaymentRecord> getPayments() {
            return payments;
        }
    }

    /**
     * One recorded payment against a fine, with the date it was logged.
     */
    public static class PaymentRecord {
        /**
         * Kept as the raw server string and displayed as is.
         */
        @SerializedName("PaidAt")
        private String paidAt;

        @SerializedName("Amount")
        private double amount;

        @SerializedName("Source")
        private String source;

        public String getPaidAt() {
            return paidAt;
        }

        public double getAmount() {
            return amount;
        }

        public String getSource() {
            return source;
        }
    }
}
