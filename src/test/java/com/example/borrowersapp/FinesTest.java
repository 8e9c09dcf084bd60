/*
 * Drives the fines screen through the UI under Robolectric on a 411 by 3000 dp screen. Each test
 * signs in, opens the fines entry from the navigation drawer, and waits for a heading so the load
 * has finished. It then checks a row's text and taps the row to compare it with the detail sheet
 * that opens. Extra fines or loans are added to the server fixture before sign-in so the first
 * load already includes them.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J16 fines. */
@Config(qualifiers = "w411dp-h3000dp")
public class FinesTest extends AppTestBase {

    @Test
    public void finesScreenShowsTotalsOverdueBooksAndPaymentsWithDetails() {
        DashboardActivity dash = signIn("juan", "Password123!");
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fines, 0);
        // follow returns the activity that the drawer tap started from the dashboard, so the test
        // keeps working with the new screen.
        OverdueFinesActivity fines = follow(dash, OverdueFinesActivity.class);
        // Waiting on the heading lets the asynchronous load finish before any text is read; the
        // number in brackets is the count of overdue rows.
        waitForText(fines, "Overdue Books (1)");
        String s = screenTexts(fines);
        // The first assertTrue argument is the whole screen text, so a failure prints what was
        // actually shown.
        assertTrue(s, s.contains("Total paid: ₱15.00") && s.contains("Payment History (1)"));
        LinearLayout overdue = fines.findViewById(R.id.llOverdueFines);
        String row = texts(overdue.getChildAt(0));
        // Six days at ₱5.00 a day gives the ₱30.00 on the row, the same figure the sheet breaks
        // down as 6 x ₱5.00 below.
        assertTrue(row, row.contains("Clean Code") && row.contains("6 days overdue") && row.contains("₱30.00"));
        overdue.getChildAt(0).performClick();
        // The sheet opens as a dialog, so the test waits for its status line before reading the
        // dialog's view tree.
        waitForDialogText("Overdue - fine still growing");
        String sheet = texts(latestDialog().getWindow().getDecorView());
        assertTrue(sheet, sheet.contains("Fine so far (6 x ₱5.00)") && sheet.contains("₱30.00"));
        // The sheet is closed so that only one dialog is open when the history row is tapped.
        latestDialog().dismiss();

        LinearLayout history = fines.findViewById(R.id.llFineHistory);
        row = texts(history.getChildAt(0));
        // The paid ₱15.00 here is the same amount as the Total paid line checked above.
        assertTrue(row, row.contains("A History of the Philippines") && row.contains("Paid") && row.contains("₱15.00"));
        history.getChildAt(0).performClick();
        waitForDialogText("Cash at circulation desk");
        sheet = texts(latestDialog().getWindow().getDecorView());
        assertTrue(sheet, sheet.contains("Overdue fine (3 days late)") && sheet.contains("Paid")
                && sheet.contains("Librarian's note: Paid in full at the circulation desk."));
    }

    @Test
    public void fineRecordStatusIsTheSameOnTheRowAndTheSheet() {
        // Three more fines: unpaid 40.0, 50.0 with 20.0 paid, and a 60.0 whose final true flag
        // makes it show as Waived.
        server.addFine(505, "Damaged", 40.0, 0.0, false);
        server.addFine(504, "Damaged", 50.0, 20.0, false);
        server.addFine(504, "Lost", 60.0, 0.0, true);
        DashboardActivity dash = signIn("juan", "Password123!");
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fines, 0);
        OverdueFinesActivity fines = follow(dash, OverdueFinesActivity.class);
        // Four history rows are the seeded paid fine plus the three just added.
        waitForText(fines, "Payment History (4)");
        String s = screenTexts(fines);
        // Total paid ₱35.00 is the seeded ₱15.00 plus the ₱20.00 part payment; the unpaid and
        // waived fines add nothing.
        assertTrue(s, s.contains("₱100.00") && s.contains("Total paid: ₱35.00"));
        LinearLayout history = fines.findViewById(R.id.llFineHistory);
        // Per row: the status, two texts the sheet must hold, and the sheet's closing line that
        // the test waits on.
        String[][] expected = {
                {"Unpaid", "Damaged book penalty", "Balance to pay\n₱40.00", "No payment has been recorded yet."},
                {"Partially paid", "Amount paid\n₱20.00", "Balance to pay\n₱30.00", "Pay the balance at the library."},
                {"Waived", "Waived by the library\n₱60.00", "Balance to pay\n₱0.00", "Nothing was paid: this fine was waived."}};
        for (int i = 0; i < expected.length; i++) {
            // i + 1 skips row 0, the seeded paid fine, so rows 1 to 3 must show the added fines in
            // the order they were added.
            View row = history.getChildAt(i + 1);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.tvFineStatus)).getText().toString());
            row.performClick();
            waitForDialogText(expected[i][3]);
            View sheet = latestDialog().getWindow().getDecorView();
            assertEquals(expected[i][0], ((TextView) sheet.findViewById(R.id.tvSheetStatus)).getText().toString());
            // Every expected part, the status included, must appear somewhere in the sheet.
            for (String part : expected[i]) assertTrue(texts(sheet), texts(sheet).contains(part));
            latestDialog().dismiss();
        }
    }

    @Test
    public void facultyOverdueBookIsListedWithoutALateFine() {
        // The last offset, -3, is what yields the 3 days overdue asserted below.
        server.lend("ana", "9780553380163", -10, -3);
        DashboardActivity dash = signIn("ana", "Password123!");
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fines, 0);
        OverdueFinesActivity fines = follow(dash, OverdueFinesActivity.class);
        waitForText(fines, "Overdue Books (1)");
        String s = screenTexts(fines);
        // Overdue yet ₱0.00 and No fine, because this borrower is not charged late fines.
        assertTrue(s, s.contains("₱0.00") && s.contains("3 days overdue") && s.contains("No fine"));
        // With no fine records the empty-history message stays visible.
        assertEquals(View.VISIBLE, fines.findViewById(R.id.tvHistoryEmpty).getVisibility());
        ((LinearLayout) fines.findViewById(R.id.llOverdueFines)).getChildAt(0).performClick();
        waitForDialogText("Late fines are charged to students only.");
        String sheet = texts(latestDialog().getWindow().getDecorView());
        assertTrue(sheet, sheet.contains("Balance to pay\n₱0.00") && sheet.contains("Please return the book as soon as possible."));
    }
}
