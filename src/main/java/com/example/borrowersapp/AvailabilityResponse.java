package com.example.borrowersapp;

import java.util.List;

/**
 * The response of GET /v1/availability.
 *
 * Plain class, not a Transaction subclass: a Transaction is ONE borrower's loan row,
 * whereas this is the shared catalogue count for a whole book.
 */
class AvailabilityResponse {

    boolean success;
    String message;
    /**
     * Left null if the payload has no items, so check it before iterating.
     */
    List<Item> items;

    /**
     * One book's counts.
     */
    static class Item {
        /**
         * Fields are read directly by name, so they must keep matching the payload's keys.
         */
        String isbn;
        int total;
        int borrowed;
        int reserved;
        int available;
        int archived;

        // Label for when the book is expected back.
        String expectedReturnLabel;

        // Reason the chosen date can't be used, if any.
        String dateError;
    }
}
