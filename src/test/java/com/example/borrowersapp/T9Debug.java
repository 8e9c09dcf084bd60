package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

/** J12 borrowed books and history, J13 my reservations. */
@Config(qualifiers = "w411dp-h3000dp")
public class T9Debug extends AppTestBase {

    @Test
    public void c0() throws Exception {
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_my_reservations, TransactionsActivity.class);
        waitForText(tx, "A Brief History of Time");
        waitForText(tx, "Active (2)");
        RecyclerView rv = tx.findViewById(R.id.rvTransactions);
        assertTrue(screenTexts(tx).contains("History (2)"));
        assertEquals(View.GONE, row(rv, "Noli Me Tangere").findViewById(R.id.btnCancelReservation).getVisibility());
        row(rv, "A Brief History of Time").findViewById(R.id.btnCancelReservation).performClick();
        waitForDialogText("Cancel your reservation for \"A Brief History of Time\"?");
        System.out.println("DEBUG before click " + android.os.SystemClock.uptimeMillis());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try { waitForText(tx, "Reservation cancelled."); } catch (AssertionError e) { System.out.println("DEBUG clock=" + android.os.SystemClock.uptimeMillis() + "\n" + screenTexts(tx)); throw e; }
        System.out.println("DEBUG snack " + android.os.SystemClock.uptimeMillis());
        waitForText(tx, "Active (1)");
        System.out.println("DEBUG active1 " + android.os.SystemClock.uptimeMillis() + " snack still " + screenTexts(tx).contains("Reservation cancelled."));
        assertEquals("Cancelled", reservationStatus(401));
        assertTrue(screenTexts(tx).contains("History (3)"));
        assertFalse(screenTexts(tx).contains("A Brief History of Time"));

        click(tx, R.id.tvToggleHistory);
        waitForText(tx, "A Brief History of Time");
        assertTrue(texts(row(tx.findViewById(R.id.rvTransactions), "A Brief History of Time")).contains("Reservation Cancelled"));
    }

    @Test
    public void c1() throws Exception {
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_my_reservations, TransactionsActivity.class);
        waitForText(tx, "A Brief History of Time");
        waitForText(tx, "Active (2)");
        RecyclerView rv = tx.findViewById(R.id.rvTransactions);
        assertTrue(screenTexts(tx).contains("History (2)"));
        assertEquals(View.GONE, row(rv, "Noli Me Tangere").findViewById(R.id.btnCancelReservation).getVisibility());
        row(rv, "A Brief History of Time").findViewById(R.id.btnCancelReservation).performClick();
        waitForDialogText("Cancel your reservation for \"A Brief History of Time\"?");
        System.out.println("DEBUG before click " + android.os.SystemClock.uptimeMillis());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try { waitForText(tx, "Reservation cancelled."); } catch (AssertionError e) { System.out.println("DEBUG clock=" + android.os.SystemClock.uptimeMillis() + "\n" + screenTexts(tx)); throw e; }
        System.out.println("DEBUG snack " + android.os.SystemClock.uptimeMillis());
        waitForText(tx, "Active (1)");
        System.out.println("DEBUG active1 " + android.os.SystemClock.uptimeMillis() + " snack still " + screenTexts(tx).contains("Reservation cancelled."));
        assertEquals("Cancelled", reservationStatus(401));
        assertTrue(screenTexts(tx).contains("History (3)"));
        assertFalse(screenTexts(tx).contains("A Brief History of Time"));

        click(tx, R.id.tvToggleHistory);
        waitForText(tx, "A Brief History of Time");
        assertTrue(texts(row(tx.findViewById(R.id.rvTransactions), "A Brief History of Time")).contains("Reservation Cancelled"));
    }

    @Test
    public void c2() throws Exception {
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_my_reservations, TransactionsActivity.class);
        waitForText(tx, "A Brief History of Time");
        waitForText(tx, "Active (2)");
        RecyclerView rv = tx.findViewById(R.id.rvTransactions);
        assertTrue(screenTexts(tx).contains("History (2)"));
        assertEquals(View.GONE, row(rv, "Noli Me Tangere").findViewById(R.id.btnCancelReservation).getVisibility());
        row(rv, "A Brief History of Time").findViewById(R.id.btnCancelReservation).performClick();
        waitForDialogText("Cancel your reservation for \"A Brief History of Time\"?");
        System.out.println("DEBUG before click " + android.os.SystemClock.uptimeMillis());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try { waitForText(tx, "Reservation cancelled."); } catch (AssertionError e) { System.out.println("DEBUG clock=" + android.os.SystemClock.uptimeMillis() + "\n" + screenTexts(tx)); throw e; }
        System.out.println("DEBUG snack " + android.os.SystemClock.uptimeMillis());
        waitForText(tx, "Active (1)");
        System.out.println("DEBUG active1 " + android.os.SystemClock.uptimeMillis() + " snack still " + screenTexts(tx).contains("Reservation cancelled."));
        assertEquals("Cancelled", reservationStatus(401));
        assertTrue(screenTexts(tx).contains("History (3)"));
        assertFalse(screenTexts(tx).contains("A Brief History of Time"));

        click(tx, R.id.tvToggleHistory);
        waitForText(tx, "A Brief History of Time");
        assertTrue(texts(row(tx.findViewById(R.id.rvTransactions), "A Brief History of Time")).contains("Reservation Cancelled"));
    }

    private String reservationStatus(int id) throws Exception {
        List<Transaction> mine = RetrofitClient.getClient(context()).create(ApiService.class).getMyReservations(1).execute().body();
        for (Transaction t : mine) if (t.getTransactionId() == id) return t.getStatusText();
        return null;
    }

    private <T extends Activity> T drawer(Activity from, int item, Class<T> next) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(from, next);
    }

    private View row(RecyclerView rv, String text) {
        waitUntil("a row showing " + text, () -> {
            for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) return true;
            return false;
        });
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }
}
