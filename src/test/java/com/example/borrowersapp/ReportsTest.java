/*
 * Tests the lost and damaged book reports: the report dialog opened from a borrowed-book card, the
 * standalone report screen, and the reports list with its pending and history tabs. Each test acts
 * through the UI, then checks both the screen and the server. reports() fetches the server's copy
 * over HTTP with the token the app saved at sign-in. submit files reports through the app's own
 * API client so that a list starts with known data. pickPhotos answers the image picker with
 * generated PNG files. The tall screen qualifier lets more list rows be laid out at once, which
 * row() needs because it only searches attached children.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** J14 report a lost or damaged book, J15 Lost & Damage Reports. */
@Config(qualifiers = "w411dp-h3000dp")
public class ReportsTest extends AppTestBase {

    @Test
    public void damageReportFromABorrowedCardCarriesPhotosAndQuantity() throws Exception {
        // The second action button on the borrowed card opens the report dialog for that loan.
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_borrowed_books, TransactionsActivity.class);
        View card = row(tx.findViewById(R.id.rvTransactions), "Introduction to Algorithms");
        card.findViewById(R.id.btnAction2).performClick();
        waitForDialogText("Book: Introduction to Algorithms");
        View dialog = latestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.btnTypeDamaged).performClick();
        button(dialog, "Attach photos").performClick();
        pickPhotos(tx, 2);
        // Attaching photos finishes later, so the test polls the dialog's text until the count
        // appears.
        waitUntil("2 photos attached", () -> texts(dialog).contains("2 photos attached"));
        // One press raises the quantity from 1 to 2, which is the number the confirmation and the
        // stored Quantity must then show.
        dialog.findViewById(R.id.btnReportQtyPlus).performClick();
        assertTrue(texts(dialog).contains("of 2 copies"));
        ((EditText) dialog.findViewById(R.id.etReportDescription)).setText("Torn cover on both copies.");
        dialog.findViewById(R.id.btnSubmitReport).performClick();
        waitForDialogText("You are reporting 2 copies of \"Introduction to Algorithms\" as Damaged.");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(tx, "Report submitted. The librarian will review it.");

        // reports() lists newest first, so index 0 is the report just sent. Its stored quantity
        // and photo count must match what the dialog set.
        JsonObject report = reports().get(0).getAsJsonObject();
        assertEquals("Damaged", report.get("Type").getAsString());
        assertEquals(502, report.get("TransactionID").getAsInt());
        assertEquals(2, report.get("Quantity").getAsInt());
        assertEquals(2, report.get("Photos").getAsInt());

        LostDamageReportsActivity lr = drawer(tx, R.id.nav_reports, LostDamageReportsActivity.class);
        waitForText(lr, "Torn cover on both copies.");
        assertTrue(screenTexts(lr).contains("Pending (1)"));
    }

    @Test
    public void reportScreenWantsADescriptionAndSendsAtMostThreePhotos() throws Exception {
        signIn("juan", "Password123!");
        // Opens the report screen directly with a caller's extras. COPY_COUNT is 1, so the
        // quantity row stays hidden.
        Intent it = new Intent(context(), ReportIncidentActivity.class)
                .putExtra("TRANSACTION_ID", 501).putExtra("BOOK_TITLE", "Clean Code")
                .putExtra("BOOK_AUTHOR", "Robert C. Martin").putExtra("BOOK_ISBN", "9780132350884")
                .putExtra("BORROW_DATE", "2026-11-27").putExtra("DUE_DATE", "2026-12-11").putExtra("COPY_COUNT", 1);
        ReportIncidentActivity ri = launch(ReportIncidentActivity.class, it);
        click(ri, R.id.btnSubmitReport);
        assertEquals("Please enter a description.", String.valueOf(((EditText) ri.findViewById(R.id.etReportDescription)).getError()));
        // The server already holds one report before this test sends anything, so a size of 1
        // shows the empty-description submit sent nothing.
        assertEquals("nothing sent", 1, reports().size());
        assertEquals(View.GONE, ri.findViewById(R.id.rowReportQuantity).getVisibility());

        click(ri, R.id.btnTypeDamaged);
        button(ri.getWindow().getDecorView(), "Attach photos").performClick();
        // Four photos are picked but only three are kept, and three is what the server stores.
        pickPhotos(ri, 4);
        waitForText(ri, "3 photos attached");
        type(ri, R.id.etReportDescription, "Pages torn out.");
        click(ri, R.id.btnSubmitReport);
        waitForDialogText("You are reporting 1 copy of \"Clean Code\" as Damaged.");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation is accepted, the screen moves on to the reports list.
        LostDamageReportsActivity lr = follow(ri, LostDamageReportsActivity.class);
        waitForText(lr, "Pages torn out.");
        JsonObject report = reports().get(0).getAsJsonObject();
        assertEquals(501, report.get("TransactionID").getAsInt());
        assertEquals(3, report.get("Photos").getAsInt());
    }

    @Test
    public void cancellingAPendingReportRemovesItFromThePendingTab() throws Exception {
        DashboardActivity dash = signIn("juan", "Password123!");
        submit(501, "Lost", "Left it on the bus.");
        LostDamageReportsActivity lr = drawer(dash, R.id.nav_reports, LostDamageReportsActivity.class);
        waitForText(lr, "Left it on the bus.");
        String s = screenTexts(lr);
        assertTrue(s, s.contains("Pending (1)") && s.contains("History (1)"));
        // The server held the existing report plus this one. After cancelling, one remains, so the
        // cancelled report is dropped rather than moved to history, and the pending tab shows its
        // empty state.
        row(lr.findViewById(R.id.rvReports), "Clean Code").findViewById(R.id.btnCancelReport).performClick();
        waitForDialogText("Cancel this report?");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(lr, "Pending (0)");
        assertTrue(screenTexts(lr).contains("Report cancelled."));
        assertEquals(1, reports().size());
        assertEquals(View.VISIBLE, lr.findViewById(R.id.emptyReportsState).getVisibility());

        // The history tab shows the approved report with its settled note and without a cancel
        // button.
        click(lr, R.id.tvReportToggleHistory);
        waitForText(lr, "Coffee spilled on the last pages.");
        View approved = row(lr.findViewById(R.id.rvReports), "To Kill a Mockingbird");
        assertTrue(texts(approved).contains("Settled. Thank you!"));
        assertEquals(View.GONE, approved.findViewById(R.id.btnCancelReport).getVisibility());
    }

    @Test
    public void reportingABookAlreadyUnderReviewKeepsTheDialogOpenWithTheReason() throws Exception {
        TransactionsActivity tx = drawer(signIn("juan", "Password123!"), R.id.nav_borrowed_books, TransactionsActivity.class);
        // A pending report for this loan already exists, so the dialog's submission will be
        // refused.
        submit(501, "Lost", "Left it on the bus.");
        row(tx.findViewById(R.id.rvTransactions), "Clean Code").findViewById(R.id.btnAction2).performClick();
        waitForDialogText("Book: Clean Code");
        android.app.Dialog report = latestDialog();
        View dialog = report.getWindow().getDecorView();
        assertEquals(View.GONE, dialog.findViewById(R.id.rowReportQuantity).getVisibility());
        dialog.findViewById(R.id.btnSubmitReport).performClick();
        assertEquals("Please enter a description.", String.valueOf(((EditText) dialog.findViewById(R.id.etReportDescription)).getError()));
        // An empty description sets a field error and keeps the same dialog open.
        assertTrue(report == latestDialog());
        ((EditText) dialog.findViewById(R.id.etReportDescription)).setText("Cannot find it anywhere.");
        dialog.findViewById(R.id.btnSubmitReport).performClick();
        waitForDialogText("You are reporting 1 copy of \"Clean Code\" as Lost.");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's reason appears inside the still-open report dialog. A count of 2 (the
        // existing report plus the earlier submit) shows the new report was not stored.
        waitUntil("the server's reason in the report dialog",
                () -> texts(dialog).contains("A report for this book is already pending review."));
        assertTrue(report.isShowing());
        assertEquals(2, reports().size());
    }

    @Test
    public void reportStatusDecidesTheTabAndARefusedCancelReloadsTheList() throws Exception {
        DashboardActivity dash = signIn("juan", "Password123!");
        submit(501, "Lost", "Left it on the bus.");
        submit(502, "Damaged", "Water damage on the spine.");
        // Reviewing the existing report as Approved with a 50.0 fee is what later shows as ₱50.00
        // with the pay-at-counter note.
        server.reviewReport(701, "Approved", "Pages dried and rebound.", 50.0, false);
        LostDamageReportsActivity lr = drawer(dash, R.id.nav_reports, LostDamageReportsActivity.class);
        waitForText(lr, "Pending (2)");
        // Index 1 of the newest-first list is the Lost report submitted first. Rejecting it after
        // the list loaded leaves a stale pending row with a cancel button on screen.
        server.reviewReport(reports().get(1).getAsJsonObject().get("IncidentID").getAsInt(), "Rejected", "The book was found in the library.", null, null);
        row(lr.findViewById(R.id.rvReports), "Left it on the bus.").findViewById(R.id.btnCancelReport).performClick();
        waitForDialogText("Cancel this report?");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling the now-rejected report is refused with the server's message, and the list
        // reloads: Pending drops to 1 and History grows to 2.
        waitForText(lr, "Only a pending report can be cancelled.");
        waitForText(lr, "Pending (1)");
        assertTrue(screenTexts(lr).contains("History (2)"));
        assertFalse(screenTexts(lr).contains("Left it on the bus."));

        click(lr, R.id.tvReportToggleHistory);
        RecyclerView rv = lr.findViewById(R.id.rvReports);
        View rejected = row(rv, "Left it on the bus.");
        assertTrue(texts(rejected).contains("The book was found in the library.") && texts(rejected).contains("Rejected"));
        assertEquals(View.GONE, rejected.findViewById(R.id.btnCancelReport).getVisibility());
        View approved = row(rv, "Coffee spilled on the last pages.");
        assertTrue(texts(approved).contains("₱50.00") && texts(approved).contains("Please pay this at the library counter"));
        // On an approved card the rejection remarks block stays hidden.
        assertEquals(View.GONE, approved.findViewById(R.id.layoutRejectionRemarks).getVisibility());
    }

    /**
     * Files a report through the app's API client without the UI, and fails the test unless the
     * server answers with a success code.
     */
    private void submit(int loan, String type, String description) throws Exception {
        assertTrue(RetrofitClient.getClient(context()).create(ApiService.class)
                .submitIncidentReport(new IncidentReportRequest(loan, type, description)).execute().isSuccessful());
    }

    /** Answers the screen's image picker with that many photos (PNG files). */
    private void pickPhotos(Activity host, int count) throws Exception {
        // Takes the picker request the screen started for a result and checks that it is a
        // get-content intent. If the same intent also sits in the plain started-activity queue, it
        // is removed there too so later peeks do not see it.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent started = shadowOf(host).peekNextStartedActivity();
        if (started != null && Intent.ACTION_GET_CONTENT.equals(started.getAction())) shadowOf(host).getNextStartedActivity();
        // Each photo is a new blank 40 by 30 PNG in a temp file. The first URI creates the
        // ClipData and later ones are added as items.
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            File f = File.createTempFile("damage", ".png");
            f.deleteOnExit();
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            if (clip == null) clip = ClipData.newRawUri("", Uri.fromFile(f));
            else clip.addItem(new ClipData.Item(Uri.fromFile(f)));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Delivers the photos to the taken request as an OK result, as the system picker would.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, picked);
    }

    /**
     * Depth-first search for the first Button whose text equals the given text. Returns null when
     * none matches.
     */
    private static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = button(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The signed-in borrower's incident reports as the server holds them, newest first. */
    private JsonArray reports() throws Exception {
        // Uses the token saved at sign-in, or an empty one if none is saved, and parses the
        // server's raw JSON rather than the app's models.
        String token = context().getSharedPreferences("UserPrefs", 0).getString("API_TOKEN", "");
        Request req = new Request.Builder().url(server.baseUrl() + "v1/borrower/1/incident-reports")
                .header("Authorization", "Bearer " + token).build();
        try (okhttp3.Response res = new OkHttpClient().newCall(req).execute()) {
            return JsonParser.parseString(res.body().string()).getAsJsonArray();
        }
    }

    /** Opens a drawer item once the sign-in's welcome snackbar has timed out (else later ones queue behind it). */
    private <T extends Activity> T drawer(Activity from, int item, Class<T> next) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(from, next);
    }

    /** The list's card showing text, once it is there. */
    private View row(RecyclerView rv, String text) {
        // A one-element array lets the lambda pass the found view out. When several rows match,
        // the last one checked wins.
        View[] found = new View[1];
        waitUntil("a row showing " + text, () -> {
            for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) found[0] = rv.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }
}
