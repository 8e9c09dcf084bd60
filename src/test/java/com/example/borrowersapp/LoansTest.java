/*
 * Checks the borrowed-books and reservations tabs of TransactionsActivity, and the ungrouped
 * BorrowedBooksActivity list, against the loans and reservations seeded on the server. Each test
 * signs in, opens a drawer item through drawer, and waits on headings before counting cards. row
 * polls the RecyclerView for a card holding a given text. The 3000 dp screen height lets every
 * card be laid out, so getChildCount counts all cards.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** J12 borrowed books and history, J13 my reservations. */
@Config(qualifiers = "w411dp-h3000dp")
public class LoansTest extends AppTestBase {

    @Test
    public void borrowedTabGroupsCopiesAndHistoryTabListsReturnedBooks() {
        // drawer waits out the welcome snackbar, then opens the borrowed-books item.
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_borrowed_books, TransactionsActivity.class);
        waitForText(tx, "Introduction to Algorithms");
        // The history count is awaited too, so both tab counts are settled before the screen is
        // read.
        waitForText(tx, "History (2)");
        String s = screenTexts(tx);
        // Active (3) and 3 Books count loans, while the list shows only two cards.
        assertTrue(s, s.contains("Active (3)") && s.contains("3 Books") && s.contains("My Borrowed Books"));
        RecyclerView rv = tx.findViewById(R.id.rvTransactions);
        // Three loans make two cards because the two Algorithms copies share one card and Clean
        // Code has its own.
        assertEquals("two loans of one order make one card", 2, rv.getChildCount());
        View overdue = row(rv, "Clean Code");
        assertTrue(texts(overdue).contains("Overdue"));
        // Only the overdue card shows the status icon; the grouped on-time card hides it.
        assertEquals(View.VISIBLE, overdue.findViewById(R.id.ivStatusIcon).getVisibility());
        View grouped = row(rv, "Introduction to Algorithms");
        assertTrue(texts(grouped).contains("2 copies"));
        assertEquals(View.GONE, grouped.findViewById(R.id.ivStatusIcon).getVisibility());

        click(tx, R.id.tvToggleHistory);
        waitForText(tx, "A History of the Philippines");
        s = screenTexts(tx);
        assertTrue(s, s.contains("To Kill a Mockingbird") && s.contains("2 Records") && s.contains("Borrowing History"));
        // The history tab lists only returned books, so the active overdue loan is absent.
        assertFalse(s, s.contains("Clean Code"));

        // This screen does not group copies, so three loans give three rows.
        BorrowedBooksActivity bb = launch(BorrowedBooksActivity.class);
        waitForText(bb, "3 Books");
        RecyclerView list = bb.findViewById(R.id.rvBorrowedBooks);
        assertEquals(3, list.getChildCount());
        assertTrue(texts(row(list, "Clean Code")).contains("Overdue"));
        assertTrue(texts(row(list, "Introduction to Algorithms")).contains("Borrowed"));
    }

    @Test
    public void cancellingAPendingReservationMovesItToHistory() throws Exception {
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_my_reservations, TransactionsActivity.class);
        waitForText(tx, "A Brief History of Time");
        waitForText(tx, "Active (2)");
        RecyclerView rv = tx.findViewById(R.id.rvTransactions);
        assertTrue(screenTexts(tx).contains("History (2)"));
        // Only a pending reservation offers a cancel button.
        assertEquals(View.GONE, row(rv, "Noli Me Tangere").findViewById(R.id.btnCancelReservation).getVisibility());
        row(rv, "A Brief History of Time").findViewById(R.id.btnCancelReservation).performClick();
        waitForDialogText("Cancel your reservation for \"A Brief History of Time\"?");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(tx, "Reservation cancelled.");
        waitForText(tx, "Active (1)");
        // reservationStatus reads the reservation back from the server, which now reports it as
        // Cancelled.
        assertEquals("Cancelled", reservationStatus(401));
        // Active falls from 2 to 1 and History rises from 2 to 3 as the cancelled reservation
        // changes tabs.
        assertTrue(screenTexts(tx).contains("History (3)"));
        assertFalse(screenTexts(tx).contains("A Brief History of Time"));

        click(tx, R.id.tvToggleHistory);
        waitForText(tx, "A Brief History of Time");
        assertTrue(texts(row(tx.findViewById(R.id.rvTransactions), "A Brief History of Time")).contains("Reservation Cancelled"));
    }

    @Test
    public void reservationStatusDecidesTheTabAndARefusedCancelShowsTheServersReason() {
        // Expired before sign-in, it starts in History: Active 1 and History 3 instead of 2 and 2.
        server.setReservationStatus(402, "Expired", null);
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_my_reservations, TransactionsActivity.class);
        waitForText(tx, "Active (1)");
        assertTrue(screenTexts(tx).contains("History (3)"));
        View pending = row(tx.findViewById(R.id.rvTransactions), "A Brief History of Time");
        // Rejected after the card is already shown, so the cancel request meets a reservation that
        // is no longer pending.
        server.setReservationStatus(401, "Rejected", "The only copy is being rebound.");
        pending.findViewById(R.id.btnCancelReservation).performClick();
        waitForDialogText("Cancel Reservation");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal is shown as a message and the test goes on from there.
        waitForText(tx, "Only a pending reservation can be cancelled.");

        click(tx, R.id.tvToggleHistory);
        // The history card shows the rejection reason given to setReservationStatus.
        waitForText(tx, "The only copy is being rebound.");
        waitForText(tx, "History (4)");
        String s = screenTexts(tx);
        // All four reservations are now in history, leaving none active.
        assertTrue(s, s.contains("Active (0)") && s.contains("4 Past Reservations"));
        RecyclerView rv = tx.findViewById(R.id.rvTransactions);
        assertTrue(texts(row(rv, "A Brief History of Time")).contains("Reason for Rejection"));
        assertTrue(texts(row(rv, "Noli Me Tangere")).contains("Reservation Expired"));
        assertTrue(texts(row(rv, "Introduction to Algorithms")).contains("Book Claimed"));
        assertTrue(texts(row(rv, "Guns, Germs, and Steel")).contains("Reservation Cancelled"));
        // No history card offers a cancel button.
        for (int i = 0; i < rv.getChildCount(); i++) {
            assertEquals(View.GONE, rv.getChildAt(i).findViewById(R.id.btnCancelReservation).getVisibility());
        }
        click(tx, R.id.tvToggleActive);
        waitForText(tx, "No active reservations");
        // The empty active tab shows an action button with its empty message.
        assertEquals(View.VISIBLE, tx.findViewById(R.id.btnEmptyAction).getVisibility());
    }

    @Test
    public void copiesGroupOnlyWhenTitleAndDueDateMatch() {
        // Same title as the overdue Clean Code loan but a different due date, so it must get a
        // card of its own.
        server.lend("juan", "9780132350884", -1, 4); // Clean Code again, due another day
        server.lend("juan", "9780262033848", -1, 4); // a third Algorithms copy, lent another day, same due date
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_borrowed_books, TransactionsActivity.class);
        // The third Algorithms copy shares the due date, so the card now reads 3 copies.
        waitForText(tx, "3 copies");
        waitForText(tx, "Active (5)");
        assertTrue(screenTexts(tx).contains("5 Books"));
        RecyclerView rv = tx.findViewById(R.id.rvTransactions);
        // Five loans, three cards: one for the three Algorithms copies and two for Clean Code.
        assertEquals(3, rv.getChildCount());
        int cleanCode = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            String card = texts(rv.getChildAt(i));
            if (card.contains("Clean Code")) {
                cleanCode++;
                // Neither Clean Code card is grouped.
                assertFalse(card, card.contains("copies"));
            }
        }
        assertEquals(2, cleanCode);
    }

    private String reservationStatus(int id) throws Exception {
        // Reads reservations synchronously with the app's own Retrofit client; returns the
        // matching status text, or null if the id is absent.
        List<Transaction> mine = RetrofitClient.getClient(context()).create(ApiService.class).getMyReservations(1).execute().body();
        for (Transaction t : mine) if (t.getTransactionId() == id) return t.getStatusText();
        return null;
    }

    /** Opens a drawer item once the sign-in's welcome snackbar has timed out (else later ones queue behind it). */
    private <T extends Activity> T drawer(Activity from, int item, Class<T> next) {
        // Advances the main looper by 3 s of fake time, the wait the test allows for the snackbar
        // to time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(from, next);
    }

    /** The list's card showing text, once it is there. */
    private View row(RecyclerView rv, String text) {
        View[] found = new View[1];
        waitUntil("a row showing " + text, () -> {
            // Scans top down and keeps the last match, so when texts repeat the lowest card on
            // screen is returned.
            for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) found[0] = rv.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }
}
