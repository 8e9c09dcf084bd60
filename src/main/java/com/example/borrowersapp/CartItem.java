/*
 * Holds one cart row: a fixed reservation cart id, the book, the requested quantity, and a
 * selection flag that starts false and is not set by the constructor. The quantity and selection
 * are mutable and are edited in place by the cart list.
 */
package com.example.borrowersapp;

/**
 * Represents a single row in the reservation cart.
 */
public class CartItem {
    private final int reservationCartId;
    private Book book;
    private int quantity;
    private boolean selected = false;

    public CartItem(int reservationCartId, Book book, int quantity) {
        this.reservationCartId = reservationCartId;
        this.book = book;
        this.quantity = quantity;
    }

    public int getReservationCartId() { return reservationCartId; }

    public Book getBook() { return book; }
    public void setBook(Book book) { this.book = book; }

    public int getQuantity() { return quantity; }
    public void setQuantity(int q) { this.quantity = q; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
