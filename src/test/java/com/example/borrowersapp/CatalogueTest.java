/*
 * Exercises the catalogue, book details and recommendations screens against the server, reaching
 * each through drawer items or row taps and building every screen from the intent its predecessor
 * started. Helpers locate rows by their visible text among attached RecyclerView children, select
 * spinner entries by label, and open a book by searching until exactly one result shows. The tests
 * read the "N books found" label to check paging, debounce timing, field, availability and
 * category filters, and sort. They also check the extras handed to the details screen, preview and
 * discussion navigation, the loan check without a borrowed flag, and recommendation sections,
 * including which books are excluded.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;

/** J8 catalogue, J9 book details, J22 recommendations. */
public class CatalogueTest extends AppTestBase {

    private static final String PW = "Password123!";

    /**
     * Performs the drawer item without opening the drawer, then waits for and creates the activity
     * it starts.
     */
    private <T extends Activity> T drawer(Activity from, int item, Class<T> type) {
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(from, type);
    }

    /**
     * Looks only at attached children, that is rows currently laid out, not the adapter's whole
     * list; returns the first whose visible texts contain the text, or null.
     */
    private static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        }
        return null;
    }

    /**
     * Returns "" while the list has no child views, so startsWith or contains checks just fail
     * until rows appear.
     */
    private static String first(Activity a, int rvId) {
        RecyclerView rv = a.findViewById(rvId);
        return rv.getChildCount() == 0 ? "" : texts(rv.getChildAt(0));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Compares each adapter item with the label; when several match, the last one is selected, and
     * when none match the selection stays as it was. The idle lets the selection listener run.
     */
    private void pick(Activity a, int spinnerId, String label) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) if (label.equals(s.getItemAtPosition(i))) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BookDetailsActivity openBook(OpacActivity opac, String term, String title) {
        type(opac, R.id.etSearch, term);
        // Advances the clock by the full 400 ms debounce so the typed term is actually sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView rv = opac.findViewById(R.id.rvBooks);
        // Waits for both the count to read exactly one book and the row to be attached, since the
        // label and the rows may update at different times.
        waitUntil(title, () -> text(opac, R.id.tvBooksFound).equals("1 book found") && row(rv, title) != null);
        row(rv, title).performClick();
        return follow(opac, BookDetailsActivity.class);
    }

    @Test
    public void catalogueSearchesFiltersSortsPagesAndOpensDetails() {
        OpacActivity opac = drawer(signIn("juan", PW), R.id.nav_opac, OpacActivity.class);
        RecyclerView rv = opac.findViewById(R.id.rvBooks);
        // The first page holds 10 books; the total is the label's leading number and must exceed
        // 10 for loading more to mean anything.
        waitUntil("first page", () -> rv.getAdapter().getItemCount() == 10);
        int total = Integer.parseInt(text(opac, R.id.tvBooksFound).split(" ")[0]);
        assertTrue(total > 10);
        click(opac, R.id.btnLoadMore);
        // The second page brings the count to at most 20; for example a total of 14 gives 14 rows,
        // and the button then hides because nothing is left.
        waitUntil("second page", () -> rv.getAdapter().getItemCount() == Math.min(total, 20));
        assertEquals(View.GONE, opac.findViewById(R.id.btnLoadMore).getVisibility());
        // Titles on loan are marked
        waitUntil("borrowed mark", () -> texts(row(rv, "Clean Code")).contains("Borrowed"));
        assertFalse(texts(row(rv, "Effective Java")).contains("Borrowed"));

        // Debounced: nothing is asked until 400 ms after the last keystroke
        type(opac, R.id.etSearch, "rizal");
        // At 300 ms the label still shows the unfiltered total, proving no search went out; the
        // next 100 ms reaches 400 ms and the search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(total + " books found", text(opac, R.id.tvBooksFound));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil("rizal", () -> text(opac, R.id.tvBooksFound).equals("2 books found"));
        // Matching only titles finds nothing and shows the empty state, while matching authors
        // brings back the two results.
        pick(opac, R.id.spinnerField, "Title");
        waitUntil("no title has rizal", () -> text(opac, R.id.tvBooksFound).equals("0 books found"));
        assertEquals(View.VISIBLE, opac.findViewById(R.id.layoutEmptyState).getVisibility());
        pick(opac, R.id.spinnerField, "Author");
        waitUntil("author rizal", () -> text(opac, R.id.tvBooksFound).equals("2 books found"));
        pick(opac, R.id.spinnerAvailability, "Not available now");
        waitUntil("unavailable", () -> text(opac, R.id.tvBooksFound).equals("1 book found"));
        assertTrue(first(opac, R.id.rvBooks).contains("El Filibusterismo\nJose Rizal\nCurrently unavailable"));
        pick(opac, R.id.spinnerAvailability, "All books");
        // Clearing the search is also debounced, so the clock is advanced 400 ms again before the
        // category is picked.
        click(opac, R.id.btnClearSearch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        pick(opac, R.id.spinnerCategory, "Computer Science");
        waitUntil("category", () -> text(opac, R.id.tvBooksFound).equals("4 books found"));
        // With no sort chosen, the first row is the newest book; picking "Title A–Z" makes Clean
        // Code first.
        assertTrue(first(opac, R.id.rvBooks).startsWith("Effective Java")); // newest first
        pick(opac, R.id.spinnerSort, "Title A–Z");
        waitUntil("by title", () -> first(opac, R.id.rvBooks).startsWith("Clean Code"));
        // The label counts the filters active at this point, three of them.
        assertEquals("Filters (3)", text(opac, R.id.tvFiltersLabel));

        row(rv, "Clean Code").performClick();
        BookDetailsActivity details = follow(opac, BookDetailsActivity.class);
        Intent i = details.getIntent();
        // Every string extra is compared by key; the accession date is derived from today minus
        // 400 days, and the cover URL is built on this run's server address.
        String[][] extras = {{"BOOK_TITLE", "Clean Code"}, {"BOOK_AUTHOR", "Robert C. Martin"},
                {"BOOK_DESCRIPTION", "A handbook of agile software craftsmanship."},
                {"BOOK_SUBJECT", "Software engineering"}, {"BOOK_ISBN", "9780132350884"},
                {"BOOK_PUBLISHER", "Prentice Hall"}, {"BOOK_DDC", "005.1"}, {"BOOK_YEAR", "2008"},
                {"BOOK_GENRE", "Computer Science"}, {"BOOK_ACCESSION_DATE", LocalDate.now().minusDays(400).toString()},
                {"BOOK_EDITION", "1st"}, {"BOOK_SHELF", "Shelf A1"}, {"BOOK_CALL_NUMBER", "005.1 M363c"},
                {"BOOK_COVER_URL", server.baseUrl() + "files/covers/9780132350884.png"}, {"BOOK_STATUS", "Available"}};
        for (String[] e : extras) assertEquals(e[0], e[1], i.getStringExtra(e[0]));
        // One of two copies is available and one is borrowed; the borrowed-by-user flag makes the
        // reserve button read "Already Borrowed".
        assertEquals(1, i.getIntExtra("BOOK_AVAILABLE", -1));
        assertEquals(2, i.getIntExtra("BOOK_TOTAL", -1));
        assertEquals(1, i.getIntExtra("BOOK_BORROWED", -1));
        assertTrue(i.getBooleanExtra("BOOK_IS_BORROWED_BY_USER", false));
        assertEquals("9780132350884", ((Book) i.getSerializableExtra("BOOK_OBJECT")).getIsbn());
        assertEquals("Already Borrowed", text(details, R.id.btnReserveBook));
    }

    @Test
    public void bookDetailsShowFieldsDiscussionsPreviewsAndLoanCheck() {
        OpacActivity opac = drawer(signIn("juan", PW), R.id.nav_opac, OpacActivity.class);
        BookDetailsActivity details = openBook(opac, "algorithms", "Introduction to Algorithms");
        String screen = screenTexts(details);
        // Each value only has to appear somewhere among the details screen's visible texts.
        for (String s : new String[]{"Introduction to Algorithms", "Thomas H. Cormen", "9780262033848", "2009",
                "Computer Science", "MIT Press", "3rd", "Algorithms", "Shelf A1", "005.1 C811i",
                "The standard reference on algorithms and data structures.", "Available · 2 copies"}) {
            assertTrue(s + " in\n" + screen, screen.contains(s));
        }
        waitForText(details, "1 discussion about this book");
        assertTrue(screenTexts(details).contains("Best resources for learning algorithms?"));

        // Two preview pages; the second opens the viewer there
        ViewGroup pages = details.findViewById(R.id.llPreviewImages);
        assertEquals(2, pages.getChildCount());
        // Tapping the second thumbnail opens the viewer at that page, hence "Page 2 of 2".
        pages.getChildAt(1).findViewById(R.id.frameThumb).performClick();
        BookPreviewViewerActivity viewer = follow(details, BookPreviewViewerActivity.class);
        assertEquals("Page 2 of 2", text(viewer, R.id.tvPreviewCounter));

        // The forum receives the book as a serialized extra and opens a new-discussion dialog that
        // names it.
        click(details, R.id.btnDiscussThisBook);
        DiscussionForumActivity forum = follow(details, DiscussionForumActivity.class);
        assertEquals("9780262033848", ((Book) forum.getIntent().getSerializableExtra("DISCUSS_BOOK")).getIsbn());
        waitForDialogText("Introduction to Algorithms"); // the new discussion names the book

        // The discussion names the book; opened from there (no flag), the loan check still finds it
        ((ViewGroup) details.findViewById(R.id.llBookDiscussions)).getChildAt(0).performClick();
        DiscussionDetailsActivity thread = follow(details, DiscussionDetailsActivity.class);
        thread.findViewById(R.id.cardDiscussionBook).performClick();
        BookDetailsActivity again = follow(thread, BookDetailsActivity.class);
        // Opened from the thread, the intent has no borrowed flag, so the button state must come
        // from a later loan check, which is polled before the disabled state is asserted.
        assertFalse(again.getIntent().hasExtra("BOOK_IS_BORROWED_BY_USER"));
        waitUntil("Already Borrowed", () -> text(again, R.id.btnReserveBook).equals("Already Borrowed"));
        assertFalse(again.findViewById(R.id.btnReserveBook).isEnabled());
    }

    @Test
    public void recommendationsComputeSectionsAndCardsOpenDetails() {
        DashboardActivity dash = signIn("juan", PW);
        RecyclerView strip = dash.findViewById(R.id.rvDashRecommendations);
        waitUntil("dashboard strip", () -> row(strip, "Effective Java") != null);
        // The strip card carries the reason text linking it to the user's borrowed category.
        assertTrue(texts(row(strip, "Effective Java")).contains("Because you borrowed Computer Science books"));
        row(strip, "Effective Java").performClick();
        assertEquals("9780134685991", follow(dash, BookDetailsActivity.class).getIntent().getStringExtra("BOOK_ISBN"));

        RecommendationsActivity rec = drawer(dash, R.id.nav_recommendations, RecommendationsActivity.class);
        waitUntil("sections", () -> rec.findViewById(R.id.sectionForYou).getVisibility() == View.VISIBLE);
        assertTrue(first(rec, R.id.rvForYou).startsWith("Effective Java"));
        // The "because you read" and similar-books headers quote the source titles in curly
        // quotes.
        assertTrue(text(rec, R.id.tvBecauseYouReadHeader).contains("“A History of the Philippines”"));
        assertTrue(first(rec, R.id.rvBecauseYouRead).startsWith("Guns, Germs, and Steel"));
        assertTrue(text(rec, R.id.tvSimilarBooksHeader).contains("“Clean Code”"));
        assertTrue(first(rec, R.id.rvSimilarBooks).startsWith("Effective Java"));
        assertTrue(texts(rec.findViewById(R.id.rvPopular)).contains("Borrowed 1 time"));
        assertTrue(first(rec, R.id.rvNewArrivals).startsWith("Guns, Germs, and Steel"));
        assertTrue(first(rec, R.id.rvProgram).contains("Matches your program"));
        // Nothing on loan, reserved or in the cart is suggested
        for (String s : new String[]{"Clean Code", "Head First Design Patterns", "Noli Me Tangere"}) {
            // Null means no attached row in the For You list shows that title.
            assertNull(s, row(rec.findViewById(R.id.rvForYou), s));
        }
        ((RecyclerView) rec.findViewById(R.id.rvForYou)).getChildAt(0).performClick();
        assertEquals("9780134685991", follow(rec, BookDetailsActivity.class).getIntent().getStringExtra("BOOK_ISBN"));
    }
}
