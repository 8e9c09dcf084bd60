/*
 * Robolectric tests for the e-book sharing screen, which the tests reach from the dashboard drawer
 * after signing in as juan. They read the RecyclerView rows and the summary counters, drive the
 * filter spinners, the share dialog and the document picker, and check the reader URL and the
 * DownloadManager request. Uploads are also checked through ApiService. The Docs provider reports
 * a picked URI's last path segment as its display name, and choosePdf registers the chosen bytes
 * for that URI. Together they let the activity read a named file with chosen content. Titles are
 * compared as strings joined by '|'.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** J21: e-book sharing, signed in as juan against the server stand-in. */
public class EBooksTest extends AppTestBase {

    /**
     * The trailing comments give each title's category, download mode and age. Those facts explain
     * the expected listings: default order is newest first, so FOLK (8 days), ODS (30) then CALC
     * (45).
     */
    private static final String ODS = "Open Data Structures";   // Computer Science, downloadable, 30 days old
    private static final String FOLK = "Philippine Folk Tales"; // Literature, read online only, 8 days old
    private static final String CALC = "Calculus Made Easy";    // Mathematics, downloadable, 45 days old

    /** The provider of the picked documents: it names each by its path. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {uri.getLastPathSegment()});
            return c;
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private EBookSharingActivity openEBooks() {
        DashboardActivity dash = signIn("juan", "Password123!");
        ((NavigationView) dash.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_ebook, 0);
        EBookSharingActivity ebooks = follow(dash, EBookSharingActivity.class);
        // Waiting for a listed title and for a submission badge ensures both the approved list and
        // the user's submissions have loaded.
        waitForText(ebooks, ODS);
        waitForText(ebooks, "Pending review");
        return ebooks;
    }

    private static String str(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String str(Activity a, int id) {
        return str(a.getWindow().getDecorView(), id);
    }

    /**
     * Only rows attached to the RecyclerView are searched; a missing title fails the test with an
     * AssertionError.
     */
    private View row(Activity a, String title) {
        RecyclerView rv = a.findViewById(R.id.rvEBooks);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(title)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row for " + title);
    }

    /** The listed titles, in order. */
    private String listed(Activity a) {
        // Idling first applies any pending filter or sort before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        RecyclerView rv = a.findViewById(R.id.rvEBooks);
        // Every title is followed by '|', so an empty list gives "" and three titles give
        // "A|B|C|".
        for (int i = 0; i < rv.getChildCount(); i++) out.append(str(rv.getChildAt(i), R.id.tvEBookTitle)).append('|');
        return out.toString();
    }

    /** Selects choice in the spinner id under root. */
    private void pick(View root, int id, String choice) {
        Spinner s = root.findViewById(id);
        // Items are matched to the choice with equals, and the loop selects each matching
        // position.
        for (int i = 0; i < s.getCount(); i++) if (choice.equals(s.getItemAtPosition(i))) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<EBook> uploads() throws Exception {
        // The server's upload list is read directly, to check what was stored independently of the
        // screen.
        return RetrofitClient.getClient(context()).create(ApiService.class).getMyEBookUploads().execute().body().getUploads();
    }

    private Dialog openShareDialog(Activity a, String title, String author, String category) {
        click(a, R.id.btnShareEBook);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.etEBookTitle)).setText(title);
        ((EditText) d.findViewById(R.id.etEBookAuthor)).setText(author);
        // A null category leaves the spinner untouched, which lets the missing-category check be
        // tested.
        if (category != null) pick(d.getWindow().getDecorView(), R.id.spinnerEBookCategory, category);
        return d;
    }

    /** Chooses a PDF in the dialog: the OpenDocument picker answers with document name. */
    private void choosePdf(Activity a, Dialog d, String name, String content) {
        d.findViewById(R.id.btnChoosePdf).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // The picker must be an OPEN_DOCUMENT request limited to PDFs, as its first MIME type
        // shows.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        assertEquals("application/pdf", req.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        // Registering Docs under authority t10.docs lets the activity query the picked URI's
        // display name.
        Robolectric.setupContentProvider(Docs.class, "t10.docs");
        Uri uri = Uri.parse("content://t10.docs/" + name);
        // ISO-8859-1 maps each character to one byte, so the file holds exactly the given text.
        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        // Delivering RESULT_OK with the URI as data completes the pick, as the real picker would.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void submit(Dialog d) {
        d.findViewById(R.id.btnSubmitEBookConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForDialog(Dialog d, String text) {
        waitUntil("\"" + text + "\" on the dialog", () -> texts(d.getWindow().getDecorView()).contains(text));
    }

    private void confirm(String title) {
        waitForDialogText(title);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The job, part by part.

    @Test
    public void listsApprovedEBooksAndMySubmissionsWithTheirStatus() {
        EBookSharingActivity a = openEBooks();
        assertEquals(FOLK + "|" + ODS + "|" + CALC + "|", listed(a));
        assertEquals("3", str(a, R.id.tvAvailableCount));
        // FOLK is read-online only, so its row hides the download button, while ODS shows it.
        assertTrue(texts(row(a, FOLK)).contains("Literature · Students & Faculty"));
        assertEquals(View.GONE, row(a, FOLK).findViewById(R.id.btnDownload).getVisibility());
        assertEquals(View.VISIBLE, row(a, ODS).findViewById(R.id.btnDownload).getVisibility());

        // Mine, newest first: rejected with the librarian's reason, pending, published.
        assertEquals("1", str(a, R.id.tvPendingCount));
        ViewGroup mine = a.findViewById(R.id.llMySubmissions);
        assertEquals(3, mine.getChildCount());
        String[] titles = {"Scanned Physics Textbook\nReason: The file is a scanned copy of a copyrighted textbook.",
                "My Thesis Notes", FOLK};
        String[] badges = {"Rejected", "Pending review", "Published"};
        // Expected badge text colours: white for rejected, then the parsed hex colours for pending
        // and published.
        int[] colors = {Color.WHITE, Color.parseColor("#8A5A00"), Color.parseColor("#167044")};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], str(mine.getChildAt(i), R.id.tvSubmissionTitle));
            TextView badge = mine.getChildAt(i).findViewById(R.id.tvSubmissionStatus);
            assertEquals(badges[i], badge.getText().toString());
            assertEquals(colors[i], badge.getCurrentTextColor());
        }
    }

    @Test
    public void searchFilterAndSort() {
        EBookSharingActivity a = openEBooks();
        // The upper-case query leaves only ODS, and the count line switches to its singular
        // "found" wording.
        type(a, R.id.etEBookSearch, "MORIN");
        assertEquals(ODS + "|", listed(a));
        assertEquals("1 e-book found", str(a, R.id.tvEBooksFound));
        click(a, R.id.btnClearEBookSearch);
        assertEquals(FOLK + "|" + ODS + "|" + CALC + "|", listed(a));

        click(a, R.id.btnToggleEBookFilters);
        View panel = a.findViewById(R.id.layoutEBookFilters);
        assertEquals(View.VISIBLE, panel.getVisibility());
        pick(panel, R.id.spinnerEBookShow, "Title A–Z");
        // Title A–Z orders the three books alphabetically: Calculus, Open, Philippine.
        assertEquals(CALC + "|" + ODS + "|" + FOLK + "|", listed(a));
        pick(panel, R.id.spinnerEBookFilterCategory, "Computer Science");
        assertEquals(ODS + "|", listed(a));
        // The label counts active filters: the show choice plus the category make two.
        assertEquals("Filters (2)", str(a, R.id.tvEBookFiltersLabel));
        click(a, R.id.btnToggleEBookFilters);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void readOnlineOpensTheReaderOnThePdf() {
        EBookSharingActivity a = openEBooks();
        row(a, ODS).findViewById(R.id.btnRead).performClick();
        EBookReaderActivity reader = follow(a, EBookReaderActivity.class);
        assertEquals(ODS, str(reader, R.id.tvReaderTitle));
        // The reader loads a document-viewer URL that embeds the encoded PDF address of ODS, which
        // is e-book 801.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(server.baseUrl() + "v1/ebooks/801/pdf"),
                shadowOf((WebView) reader.findViewById(R.id.webViewReader)).getLastLoadedUrl());
    }

    @Test
    public void downloadEnqueuesThePdfWithDownloadManager() {
        EBookSharingActivity a = openEBooks();
        row(a, ODS).findViewById(R.id.btnDownload).performClick();
        waitForText(a, "Downloading \"" + ODS + "\"");
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        DownloadManager.Request req = null;
        // Request ids are not known here, so ids 0 to 2 are probed and the first request found is
        // kept.
        for (long id = 0; id < 3 && req == null; id++) req = dm.getRequest(id);
        ShadowDownloadManager.ShadowRequest r = shadowOf(req);
        assertEquals(server.baseUrl() + "v1/ebooks/801/pdf?download=1", r.getUri().toString());
        // The file is saved under the public Download folder, named after the title.
        assertTrue(r.getDestination().toString().endsWith("/Download/" + ODS + ".pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, r.getNotificationVisibility());
    }

    @Test
    public void uploadChecksEachFieldThenSendsThePickedPdfForReview() throws Exception {
        EBookSharingActivity a = openEBooks();
        Dialog d = openShareDialog(a, "", "", null);
        EditText title = d.findViewById(R.id.etEBookTitle);
        EditText author = d.findViewById(R.id.etEBookAuthor);
        // Each submit reports only the first missing field, in order title, author, category, then
        // PDF. Title and author errors are set on their EditTexts; the other two appear as dialog
        // text.
        submit(d);
        assertEquals("Please enter the book title.", String.valueOf(title.getError()));
        title.setText("Sorting Notes");
        submit(d);
        assertEquals("Please enter the author.", String.valueOf(author.getError()));
        author.setText("Juan Dela Cruz");
        submit(d);
        waitForDialog(d, "Please choose a category.");
        pick(d.getWindow().getDecorView(), R.id.spinnerEBookCategory, "Computer Science");
        submit(d);
        waitForDialog(d, "Please choose a PDF file.");

        // The content starts with a PDF header, unlike the plain text used in the rejection test.
        choosePdf(a, d, "sorting-notes.pdf", "%PDF-1.4 sorting");
        assertEquals("sorting-notes.pdf", str(d.getWindow().getDecorView(), R.id.tvSelectedPdfName));
        submit(d);
        confirm("Submit this e-book?");
        waitForText(a, "Your e-book was submitted for librarian approval.");
        // The new submission raises the pending count from 1 to 2, and as the newest upload it
        // comes first from uploads().
        waitUntil("two pending", () -> "2".equals(str(a, R.id.tvPendingCount)));
        EBook saved = uploads().get(0);
        assertEquals("Sorting Notes|Juan Dela Cruz|Computer Science|Pending", saved.getTitle() + "|"
                + saved.getAuthor() + "|" + saved.getCategory() + "|" + saved.getStatus());
    }

    // The rules underneath.

    @Test
    public void showFiltersCategoryAndSearchCombine() {
        EBookSharingActivity a = openEBooks();
        click(a, R.id.btnToggleEBookFilters);
        View panel = a.findViewById(R.id.layoutEBookFilters);
        // Thirty days back is still recent, forty-five is not.
        pick(panel, R.id.spinnerEBookShow, "Recently added");
        // "Recently added" keeps FOLK (8 days) and ODS (30 days) and drops CALC (45 days); one
        // active filter gives "Filters (1)".
        assertEquals(FOLK + "|" + ODS + "|", listed(a));
        assertEquals("Filters (1)", str(a, R.id.tvEBookFiltersLabel));
        pick(panel, R.id.spinnerEBookShow, "Downloadable");
        assertEquals(ODS + "|" + CALC + "|", listed(a));
        pick(panel, R.id.spinnerEBookShow, "Read online only");
        assertEquals(FOLK + "|", listed(a));
        pick(panel, R.id.spinnerEBookShow, "Downloadable");
        pick(panel, R.id.spinnerEBookFilterCategory, "Literature");
        // FOLK is the only Literature title and it is not downloadable, so the combination lists
        // nothing and the empty-state text appears.
        assertEquals("", listed(a));
        assertEquals("0 e-books found", str(a, R.id.tvEBooksFound));
        assertTrue(screenTexts(a).contains("No e-books match your search or filters."));

        pick(panel, R.id.spinnerEBookShow, "All");
        pick(panel, R.id.spinnerEBookFilterCategory, "All categories");
        // With both spinners back at their first choices, the label loses its count and the total
        // line drops "found".
        assertEquals("Filters", str(a, R.id.tvEBookFiltersLabel));
        assertEquals("3 e-books", str(a, R.id.tvEBooksFound));
        assertEquals(View.GONE, a.findViewById(R.id.tvNoEBookMatches).getVisibility());
    }

    @Test
    public void aRejectedFileIsReportedAndANewDialogForgetsTheEarlierPick() throws Exception {
        EBookSharingActivity a = openEBooks();
        Dialog d = openShareDialog(a, "Not a PDF", "Juan Dela Cruz", "Literature");
        // The file is named .pdf but holds plain text. It passes the dialog's checks and is
        // rejected only after confirmation, and the server still lists three uploads.
        choosePdf(a, d, "notes.pdf", "plain text");
        submit(d);
        confirm("Submit this e-book?");
        waitForText(a, "The file must be a PDF.");
        assertEquals(3, uploads().size());

        Dialog again = openShareDialog(a, "Second try", "Juan Dela Cruz", "Literature");
        // A fresh dialog starts with no file chosen, so submitting it asks for a PDF again instead
        // of reusing notes.pdf.
        assertEquals("No file chosen", str(again.getWindow().getDecorView(), R.id.tvSelectedPdfName));
        submit(again);
        waitForDialog(again, "Please choose a PDF file.");
    }
}
