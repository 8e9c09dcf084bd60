/*
 * Builds a borrower's recommendation screen entirely on the device from library catalog and
 * account data fetched over Retrofit. onCreate reads the borrower id and program from preferences,
 * wires the drawer and six horizontal carousels, then starts one data load and a notification
 * poll. The load runs a sequential catalog page chain alongside four personal-data requests, and a
 * shared countdown makes whichever finishes last call computeRecommendations. That step derives
 * exclusion sets and an in-stock catalog from the shared fields. Each render method then scores or
 * sorts books, fills its adapter with up to ten titles and reasons, and shows or hides its
 * section.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * "For You" page — client-side content-based + popularity-based recommendations.
 *
 * The borrower's history, borrowed books, active reservations, cart and the
 * catalog are loaded here, and recommendations are computed on-device.
 *
 * Sections:
 *   1. For You        — books similar to a weighted blend of everything you've borrowed, reserved or cart-ed
 *   2. Because You Read “X” — more picks built around one specific past book you returned
 *   3. Similar Books  — books closely related to whatever you're currently borrowing
 *   4. Popular Books  — the catalog's most-borrowed titles (needs no personal data,
 *                       so it renders for someone with zero history)
 *   5. New Arrivals   — most recently acquired titles
 *   6. Matching Your Program — keyword-matches your declared PROGRAM against the catalog
 */
public class RecommendationsActivity extends BaseActivity {

    /**
     * Maximum number of books any carousel receives; topBooks and the subList calls in the popular
     * and new-arrivals sections both cut to this size.
     */
    private static final int SECTION_CAP = 10;
    // Upper bound on the number of catalog pages fetched.
    private static final int MAX_CATALOG_PAGES = 20;

    /**
     * Read once in onCreate and 0 when no id was stored; it is passed as-is to the history,
     * reservation and notification calls.
     */
    private int borrowerId;
    /**
     * Empty when no program was stored, which leaves renderProgram without keywords, so that
     * section stays hidden.
     */
    private String borrowerProgram;
    private DrawerLayout drawerLayout;

    // Card adapters (one per carousel)
    private RecommendationCardAdapter adapterForYou, adapterBecauseYouRead, adapterSimilarBooks;
    private RecommendationCardAdapter adapterPopular, adapterNewArrivals, adapterProgram;

    // Sections (shown/hidden as data arrives)
    private View sectionForYou, sectionBecauseYouRead, sectionSimilarBooks;
    private View sectionPopular, sectionNewArrivals, sectionProgram;
    /**
     * Shown only when none of the six render methods reports content.
     */
    private View layoutPageEmptyState;

    // Dynamic single-book section headers
    private TextView tvBecauseYouReadHeader, tvSimilarBooksHeader;

    // Notification polling
    private final Handler pollingHandler = new Handler();
    /**
     * Re-posts itself every 30 seconds; it is kept in a field so onDestroy can remove it from the
     * handler.
     */
    private Runnable pollingRunnable;

    // Data loaded on entry and reloaded on refresh
    private final List<Book> catalog = new ArrayList<>();
    /**
     * Maps ISBN to catalog book and is filled only after the whole page chain ends. Votes and
     * anchors resolve ISBNs through it, so an ISBN absent from the fetched pages contributes
     * nothing. A later book with the same ISBN replaces an earlier one.
     */
    private final Map<String, Book> catalogByIsbn = new HashMap<>();
    /**
     * These four lists are replaced only on a successful response, so a failed request during a
     * refresh leaves the previous values in place.
     */
    private List<Transaction> history = new ArrayList<>();
    private List<Transaction> currentlyBorrowed = new ArrayList<>();
    private List<Transaction> activeReservations = new ArrayList<>();
    private List<CartEntry> cartItems = new ArrayList<>();
    /**
     * Set when a load starts and cleared by computeRecommendations; while it is set, further load
     * requests return immediately instead of starting a second round.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendations);

        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);
        borrowerProgram = sharedPref.getString("PROGRAM", "");

        // Drawer / navigation
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        View btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        // Sections
        sectionForYou = findViewById(R.id.sectionForYou);
        sectionBecauseYouRead = findViewById(R.id.sectionBecauseYouRead);
        sectionSimilarBooks = findViewById(R.id.sectionSimilarBooks);
        sectionPopular = findViewById(R.id.sectionPopular);
        sectionNewArrivals = findViewById(R.id.sectionNewArrivals);
        sectionProgram = findViewById(R.id.sectionProgram);
        layoutPageEmptyState = findViewById(R.id.layoutPageEmptyState);

        tvBecauseYouReadHeader = findViewById(R.id.tvBecauseYouReadHeader);
        tvSimilarBooksHeader = findViewById(R.id.tvSimilarBooksHeader);

        adapterForYou = setupCarousel(R.id.rvForYou);
        adapterBecauseYouRead = setupCarousel(R.id.rvBecauseYouRead);
        adapterSimilarBooks = setupCarousel(R.id.rvSimilarBooks);
        adapterPopular = setupCarousel(R.id.rvPopular);
        adapterNewArrivals = setupCarousel(R.id.rvNewArrivals);
        adapterProgram = setupCarousel(R.id.rvProgram);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setCheckedItem(R.id.nav_recommendations);
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId());
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for this screen's own item marks it as selected; every other
            // item navigates away and returns false.
            return item.getItemId() == R.id.nav_recommendations;
        });

        // The notifications frame may be absent from the layout, so the click handler is attached
        // only when it exists.
        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    // Hand the back press on to the default handling.
                    setEnabled(false);
                    // Disabling this callback first keeps the re-dispatched press from coming back
                    // here, so the dispatcher falls through to the default behaviour and the
                    // activity closes.
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // Loading and polling are independent, and each reaches the UI through its own callback.
        loadAllDataAndRecommend();
        startNotificationPolling();
    }

    /**
     * Creates a horizontal list for one carousel and returns its adapter, so the render methods
     * can submit results into it later.
     */
    private RecommendationCardAdapter setupCarousel(int recyclerViewId) {
        RecyclerView rv = findViewById(recyclerViewId);
        RecommendationCardAdapter adapter = new RecommendationCardAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rv.setAdapter(adapter);
        // Shows a loading state until results are submitted.
        adapter.showLoading();
        return adapter;
    }

    // A refresh request reloads everything.
    @Override
    protected void onRefreshRequested() {
        loadAllDataAndRecommend();
    }

    /**
     * Loads the paginated catalog and all of this borrower's personal data in
     * parallel, then computes the whole page once everything has landed.
     */
    private void loadAllDataAndRecommend() {
        // A second call while a round is in flight is dropped; the round already running will
        // render its data when it completes.
        if (loading) return;
        loading = true;
        // Only the catalog is cleared here; the personal lists keep their old values until a
        // successful response replaces them.
        catalog.clear();
        catalogByIsbn.clear();

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        // 1 catalog request chain + 4 personal-data requests, all in parallel.
        final AtomicInteger pending = new AtomicInteger(5);

        // Runs once per round, because the countdown reaches zero only on the fifth decrement and
        // each of the five paths decrements exactly once, on success or on failure.
        final Runnable onAllDataLoaded = new Runnable() { @Override public void run() { computeRecommendations(); } };

        // The whole catalog chain counts as a single pending unit, because onDone runs once, after
        // the last page or the first failed page.
        fetchCatalogPage(api, 1, () -> {
            // Build the ISBN index once the catalog is fully loaded.
            for (Book b : catalog) {
                // Books without an ISBN stay in the catalog list but cannot be looked up, voted on
                // or used as anchors.
                if (b.getIsbn() != null) catalogByIsbn.put(b.getIsbn(), b);
            }
            if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
        });

        api.getBorrowingHistory(borrowerId).enqueue(new Callback<List<Transaction>>() {
            @Override public void onResponse(Call<List<Transaction>> call, Response<List<Transaction>> response) {
                // A successful response with no body keeps the earlier history.
                if (response.isSuccessful() && response.body() != null) history = response.body();
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
            @Override public void onFailure(Call<List<Transaction>> call, Throwable t) {
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
        });

        api.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
            @Override public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getBorrowedBooks() != null) {
                    currentlyBorrowed = response.body().getBorrowedBooks();
                }
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
            @Override public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
        });

        api.getMyReservations(borrowerId).enqueue(new Callback<List<Transaction>>() {
            @Override public void onResponse(Call<List<Transaction>> call, Response<List<Transaction>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<Transaction> active = new ArrayList<>();
                    for (Transaction t : response.body()) {
                        // Matching is case-insensitive and by substring, so only reservations
                        // whose status contains pending or ready count as active; a null status is
                        // treated as empty and dropped.
                        String status = t.getStatusText() != null ? t.getStatusText().toLowerCase(Locale.ROOT) : "";
                        if (status.contains("pending") || status.contains("ready")) active.add(t);
                    }
                    activeReservations = active;
                }
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
            @Override public void onFailure(Call<List<Transaction>> call, Throwable t) {
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
        });

        api.getCart().enqueue(new Callback<CartListResponse>() {
            @Override public void onResponse(Call<CartListResponse> call, Response<CartListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getItems() != null) {
                    cartItems = response.body().getItems();
                }
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
            @Override public void onFailure(Call<CartListResponse> call, Throwable t) {
                if (pending.decrementAndGet() <= 0) onAllDataLoaded.run();
            }
        });
    }

    /** Recursively fetches catalog pages until the last page or the page cap. */
    private void fetchCatalogPage(ApiService api, int page, Runnable onDone) {
        // Each page request uses an empty search string, so the pages of the unfiltered catalog
        // are requested one after another.
        api.getBooks("", page).enqueue(new Callback<BookResponse>() {
            @Override public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess()
                        && response.body().getBooks() != null
                        && response.body().getBooks().getData() != null) {
                    BookResponse.BooksData data = response.body().getBooks();
                    // Pages are appended in request order; a later failure stops the chain but
                    // keeps the books already added.
                    catalog.addAll(data.getData());
                    // Example: with a last page of 3 the chain requests pages 1, 2 and 3; with a
                    // last page of 40 it stops after page 20 because of the cap.
                    if (page < data.getLastPage() && page < MAX_CATALOG_PAGES) {
                        fetchCatalogPage(api, page + 1, onDone);
                        return;
                    }
                }
                // Reached on the final page, on an unsuccessful or malformed response, or at the
                // cap; any of these ends the chain and releases its pending count.
                onDone.run();
            }
            @Override public void onFailure(Call<BookResponse> call, Throwable t) {
                onDone.run();
            }
        });
    }

    /**
     * Runs every recommendation section off the same already-loaded data.
     * Sections that have no candidates are hidden entirely rather than shown
     * empty.
     */
    private void computeRecommendations() {
        // Cleared before rendering so that a refresh request arriving afterwards can start a new
        // round.
        loading = false;
        // Rendering touches views, so it is posted to the main thread whichever thread the last
        // callback ran on.
        runOnUiThread(() -> {
            // ISBNs already in the borrower's pipeline — excluded from every section.
            Set<String> currentlyBorrowedIsbns = isbnsOf(currentlyBorrowed);
            // The pipeline set extends the currently borrowed ISBNs with reservations, cart and
            // every history entry, so the personalized sections never suggest a book the borrower
            // has borrowed, reserved or carted.
            Set<String> pipelineIsbns = new HashSet<>(currentlyBorrowedIsbns);
            pipelineIsbns.addAll(isbnsOf(activeReservations));
            for (CartEntry e : cartItems) {
                if (e.getBook() != null && e.getBook().getIsbn() != null) pipelineIsbns.add(e.getBook().getIsbn());
            }
            for (Transaction t : history) {
                String isbn = transactionIsbn(t);
                if (isbn != null) pipelineIsbns.add(isbn);
            }

            // Only available (in-stock) catalog books are ever recommended.
            List<Book> availableCatalog = new ArrayList<>();
            for (Book b : catalog) {
                // Currently borrowed titles and books with no free copies are dropped here for all
                // six sections. Popular and new arrivals apply no other exclusion, so they can
                // still show reserved, carted or previously borrowed books.
                if (b.getAvailableCopies() > 0 && !currentlyBorrowedIsbns.contains(b.getIsbn())) {
                    availableCatalog.add(b);
                }
            }

            // The non-short-circuit |= makes every render method run, so each section's visibility
            // is updated even after an earlier section has found content.
            boolean anySectionHasContent = false;
            anySectionHasContent |= renderForYou(availableCatalog, pipelineIsbns);
            anySectionHasContent |= renderBecauseYouRead(availableCatalog, pipelineIsbns);
            anySectionHasContent |= renderSimilarBooks(availableCatalog, pipelineIsbns);
            anySectionHasContent |= renderPopular(availableCatalog);
            anySectionHasContent |= renderNewArrivals(availableCatalog);
            anySectionHasContent |= renderProgram(availableCatalog, pipelineIsbns);

            layoutPageEmptyState.setVisibility(anySectionHasContent ? View.GONE : View.VISIBLE);
        });
    }

    /** 1. For You — weighted blend of everything the user interacts with. */
    private boolean renderForYou(List<Book> availableCatalog, Set<String> excludeIsbns) {
        // Both maps accumulate weighted votes keyed by the exact category and author strings, so
        // matching here is case-sensitive, unlike in relatedTo.
        Map<String, Double> categoryScore = new HashMap<>();
        Map<String, Double> authorScore = new HashMap<>();

        // Currently borrowed (strongest signal).
        castVotes(isbnsOfBooks(currentlyBorrowed), 5.0, categoryScore, authorScore);

        // History entries in order — later entries decay gradually (floor of 1.0).
        List<String> historyIsbns = new ArrayList<>();
        for (Transaction t : history) {
            String isbn = transactionIsbn(t);
            if (isbn != null) historyIsbns.add(isbn);
        }
        // Only the first 15 resolved history entries vote, and a repeated book votes each time it
        // appears. Weights fall by 0.3 per position (4.0, 3.7, 3.4 and so on), down to 1.0 at the
        // eleventh entry, and entries twelve to fifteen also get 1.0.
        for (int i = 0; i < historyIsbns.size() && i < 15; i++) {
            double weight = Math.max(1.0, 4.0 - (i * 0.3));
            castVotes(Collections.singletonList(historyIsbns.get(i)), weight, categoryScore, authorScore);
        }

        // Reservations and cart, weaker signals of active interest.
        List<String> reservationIsbns = new ArrayList<>();
        for (Transaction t : activeReservations) {
            String isbn = transactionIsbn(t);
            if (isbn != null) reservationIsbns.add(isbn);
        }
        castVotes(reservationIsbns, 3.0, categoryScore, authorScore);

        List<String> cartIsbns = new ArrayList<>();
        for (CartEntry e : cartItems) {
            if (e.getBook() != null && e.getBook().getIsbn() != null) cartIsbns.add(e.getBook().getIsbn());
        }
        castVotes(cartIsbns, 2.0, categoryScore, authorScore);

        // Score every available catalog book not already in the pipeline.
        List<ScoredBook> scored = new ArrayList<>();
        for (Book b : availableCatalog) {
            if (excludeIsbns.contains(b.getIsbn())) continue;
            // Example: one currently borrowed fiction book by author A gives fiction 5 and A 5. If
            // the first history entry is fiction by author B, fiction becomes 9 and B 4. A fiction
            // candidate by A then scores 9 + 2.5 = 11.5, one by B scores 9 + 2 = 11, and a book
            // sharing neither scores 0 and is dropped.
            double score = categoryScore.getOrDefault(safe(b.getCategory()), 0.0)
                    + (authorScore.getOrDefault(safe(b.getAuthor()), 0.0) * 0.5);
            if (score > 0) scored.add(new ScoredBook(b, score));
        }

        // Nothing to score (e.g. a brand new user): hide the section.
        if (scored.isEmpty()) {
            sectionForYou.setVisibility(View.GONE);
            return false;
        }

        // Sorts by descending score; Collections.sort is stable, so equal scores keep their
        // catalog order.
        Collections.sort(scored, (a, bestScore) -> Double.compare(bestScore.score, a.score));
        List<Book> top = topBooks(scored);
        Map<String, String> reasons = new HashMap<>();
        for (Book b : top) reasons.put(b.getIsbn(), "Similar to books you borrowed");

        sectionForYou.setVisibility(View.VISIBLE);
        adapterForYou.submit(top, reasons);
        return true;
    }

    /** 2. Because You Read “X” — anchored on one specific returned book. */
    private boolean renderBecauseYouRead(List<Book> availableCatalog, Set<String> excludeIsbns) {
        List<Transaction> returned = new ArrayList<>();
        for (Transaction t : history) {
            // Only history entries whose status is exactly Returned, ignoring case, can serve as
            // anchors here.
            if (t.getStatusText() != null && t.getStatusText().equalsIgnoreCase("Returned")) {
                returned.add(t);
            }
        }

        // Entries are tried in history order, so the first returned book that yields any related
        // title wins.
        AnchorResult result = findBestAnchor(returned, availableCatalog, excludeIsbns);
        if (result == null) {
            sectionBecauseYouRead.setVisibility(View.GONE);
            return false;
        }

        // The header uses the title stored on the transaction, not the catalog record's title.
        tvBecauseYouReadHeader.setText("📚 Because you read “" + result.title + "”");
        Map<String, String> reasons = reasonsFor(result.anchor, result.related);
        sectionBecauseYouRead.setVisibility(View.VISIBLE);
        adapterBecauseYouRead.submit(topBooks(result.related), reasons);
        return true;
    }

    /** 3. Similar Books — anchored on whatever you're currently borrowing. */
    private boolean renderSimilarBooks(List<Book> availableCatalog, Set<String> excludeIsbns) {
        // Currently borrowed books are tried as anchors in the order the server returned them.
        AnchorResult result = findBestAnchor(currentlyBorrowed, availableCatalog, excludeIsbns);
        if (result == null) {
            sectionSimilarBooks.setVisibility(View.GONE);
            return false;
        }

        tvSimilarBooksHeader.setText("📖 Similar to “" + result.title + "”");
        Map<String, String> reasons = reasonsFor(result.anchor, result.related);
        sectionSimilarBooks.setVisibility(View.VISIBLE);
        adapterSimilarBooks.submit(topBooks(result.related), reasons);
        return true;
    }

    /**
     * Walks candidate anchor transactions (Returned history, or currently
     * borrowed) until one produces a non-empty related set from the catalog.
     * Book records missing a category are skipped so one incomplete record
     * never blanks the entire section.
     */
    private AnchorResult findBestAnchor(List<Transaction> candidates, List<Book> availableCatalog, Set<String> excludeIsbns) {
        Set<String> triedIsbns = new HashSet<>();
        for (Transaction t : candidates) {
            String isbn = transactionIsbn(t);
            // Set.add returns false for an ISBN seen before, so repeated transactions for one book
            // are tried only once.
            if (isbn == null || !triedIsbns.add(isbn)) continue;

            // The anchor is looked up in the full catalog rather than the in-stock list, so a book
            // with no free copies can still anchor a section.
            Book anchor = catalogByIsbn.get(isbn);
            if (anchor == null || TextUtils.isEmpty(anchor.getCategory())) continue;

            // An anchor with no related books is skipped and the next candidate is tried; null is
            // returned only when every candidate fails.
            List<ScoredBook> related = relatedTo(anchor, availableCatalog, excludeIsbns);
            if (!related.isEmpty()) {
                return new AnchorResult(anchor, t.getTitle(), related);
            }
        }
        return null;
    }

    /** 4. Popular Books — needs zero personal data at all. */
    private boolean renderPopular(List<Book> availableCatalog) {
        List<Book> popular = new ArrayList<>();
        for (Book b : availableCatalog) {
            // Books never borrowed are left out, so a catalog in which every count is zero hides
            // this section.
            if (b.getTimesBorrowed() > 0) popular.add(b);
        }
        if (popular.isEmpty()) {
            sectionPopular.setVisibility(View.GONE);
            return false;
        }
        // Sorts by descending borrow count; ties keep their catalog order.
        Collections.sort(popular, (a, bestBorrowed) -> Integer.compare(bestBorrowed.getTimesBorrowed(), a.getTimesBorrowed()));
        // This is a view onto the sorted list, so it is copied before submission below.
        List<Book> top = popular.subList(0, Math.min(SECTION_CAP, popular.size()));

        Map<String, String> reasons = new HashMap<>();
        for (Book b : top) {
            // Uses singular wording for exactly one borrow, for example Borrowed 1 time versus
            // Borrowed 12 times.
            reasons.put(b.getIsbn(), "Borrowed " + b.getTimesBorrowed() + (b.getTimesBorrowed() == 1 ? " time" : " times"));
        }
        sectionPopular.setVisibility(View.VISIBLE);
        adapterPopular.submit(new ArrayList<>(top), reasons);
        return true;
    }

    /** 5. New Arrivals — most recently acquired titles by accession date. */
    private boolean renderNewArrivals(List<Book> availableCatalog) {
        List<Book> withDates = new ArrayList<>();
        for (Book b : availableCatalog) {
            // Books with a null or empty accession date are excluded before sorting; dates that
            // are present but unparseable are kept and sorted to the end.
            if (!TextUtils.isEmpty(b.getAccessionDate())) withDates.add(b);
        }
        if (withDates.isEmpty()) {
            sectionNewArrivals.setVisibility(View.GONE);
            return false;
        }

        // DateFormat.parse reads from the start of the string, so a value with extra text after
        // the day still parses, while one that does not start with this pattern yields null.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Collections.sort(withDates, (a, newer) -> {
            Date da = parseDateOrNull(sdf, a.getAccessionDate());
            Date dc = parseDateOrNull(sdf, newer.getAccessionDate());
            // Sorts newest first. Two unparseable dates compare equal, a null date sorts after any
            // real date, and otherwise the later date comes first.
            if (da == null && dc == null) return 0;
            if (da == null) return 1;
            if (dc == null) return -1;
            return dc.compareTo(da);
        });

        List<Book> top = withDates.subList(0, Math.min(SECTION_CAP, withDates.size()));
        Map<String, String> reasons = new HashMap<>();
        // The reason shows the stored accession string as-is, not the parsed date.
        for (Book b : top) reasons.put(b.getIsbn(), "Added " + b.getAccessionDate());
        sectionNewArrivals.setVisibility(View.VISIBLE);
        adapterNewArrivals.submit(new ArrayList<>(top), reasons);
        return true;
    }

    /** 6. Matching Your Program — naive keyword match on your declared program. */
    private boolean renderProgram(List<Book> availableCatalog, Set<String> excludeIsbns) {
        List<String> keywords = new ArrayList<>();
        if (!TextUtils.isEmpty(borrowerProgram)) {
            // Splits on every run of non-letters and keeps words of at least four letters. A
            // program of Computer Science gives computer and science, while one made only of short
            // words yields nothing and hides the section.
            for (String w : borrowerProgram.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
                if (w.length() >= 4) keywords.add(w);
            }
        }
        if (keywords.isEmpty()) {
            sectionProgram.setVisibility(View.GONE);
            return false;
        }

        List<ScoredBook> matches = new ArrayList<>();
        for (Book b : availableCatalog) {
            if (excludeIsbns.contains(b.getIsbn())) continue;
            // Missing fields become empty strings, so the concatenation never contains the literal
            // word null.
            String haystack = (safe(b.getCategory()) + " " + safe(b.getSubject()) + " " + safe(b.getDescription()))
                    .toLowerCase(Locale.ROOT);
            int hits = 0;
            for (String kw : keywords) {
                // Matching is by substring, so a keyword also counts when it appears inside a
                // longer word; each keyword counts at most once per book.
                if (haystack.contains(kw)) hits++;
            }
            // The score is the number of matched keywords plus one hundredth of the borrow count.
            // Example: two hits and 30 borrows give 2.3, while a single hit with 150 borrows gives
            // 2.5 and ranks above it.
            if (hits > 0) matches.add(new ScoredBook(b, hits + (b.getTimesBorrowed() * 0.01)));
        }
        if (matches.isEmpty()) {
            sectionProgram.setVisibility(View.GONE);
            return false;
        }

        Collections.sort(matches, (a, bestScore) -> Double.compare(bestScore.score, a.score));
        List<Book> top = topBooks(matches);
        Map<String, String> reasons = new HashMap<>();
        for (Book b : top) reasons.put(b.getIsbn(), "Matches your program");
        sectionProgram.setVisibility(View.VISIBLE);
        adapterProgram.submit(top, reasons);
        return true;
    }

    /**
     * Scores every available, not-already-in-pipeline catalog book against an
     * anchor book: +2 for the same category, +1.5 for the same author, plus a
     * tiny popularity tiebreaker. Only books sharing at least one attribute
     * with the anchor are returned.
     */
    private List<ScoredBook> relatedTo(Book anchor, List<Book> availableCatalog, Set<String> excludeIsbns) {
        List<ScoredBook> related = new ArrayList<>();
        for (Book b : availableCatalog) {
            // Books without an ISBN, already in the pipeline, or identical to the anchor are
            // skipped.
            if (b.getIsbn() == null || excludeIsbns.contains(b.getIsbn()) || b.getIsbn().equals(anchor.getIsbn())) continue;
            // Matching ignores case, and an anchor with an empty author can still match on
            // category alone.
            boolean sameCategory = !TextUtils.isEmpty(anchor.getCategory()) && anchor.getCategory().equalsIgnoreCase(b.getCategory());
            boolean sameAuthor = !TextUtils.isEmpty(anchor.getAuthor()) && anchor.getAuthor().equalsIgnoreCase(b.getAuthor());
            if (!sameCategory && !sameAuthor) continue;
            // Example: same category and author with 10 borrows scores 2.0 + 1.5 + 0.1 = 3.6, and
            // category only with no borrows scores 2.0. An author-only match outranks a
            // category-only one only when it has more than 50 more borrows.
            double score = (sameCategory ? 2.0 : 0) + (sameAuthor ? 1.5 : 0) + (b.getTimesBorrowed() * 0.01);
            related.add(new ScoredBook(b, score));
        }
        Collections.sort(related, (a, bestScore) -> Double.compare(bestScore.score, a.score));
        return related;
    }

    /**
     * Labels each book by the attribute it shares with the anchor. Because relatedTo keeps only
     * books sharing category or author, any book not by the anchor's author is a category match,
     * and an author match takes precedence even when the category also matches.
     */
    private Map<String, String> reasonsFor(Book anchor, List<ScoredBook> scoredBooks) {
        Map<String, String> reasons = new HashMap<>();
        for (ScoredBook sb : scoredBooks) {
            boolean sameAuthor = !TextUtils.isEmpty(anchor.getAuthor()) && anchor.getAuthor().equalsIgnoreCase(sb.book.getAuthor());
            reasons.put(sb.book.getIsbn(), sameAuthor ? "More by " + sb.book.getAuthor() : "Same category");
        }
        return reasons;
    }

    // --- small helpers ---

    private void castVotes(List<String> isbns, double weight, Map<String, Double> categoryScore, Map<String, Double> authorScore) {
        for (String isbn : isbns) {
            Book b = catalogByIsbn.get(isbn);
            if (b == null) continue;
            if (!TextUtils.isEmpty(b.getCategory())) categoryScore.merge(b.getCategory(), weight, Double::sum);
            if (!TextUtils.isEmpty(b.getAuthor())) authorScore.merge(b.getAuthor(), weight, Double::sum);
        }
    }

    /**
     * Expects an already sorted list and copies its first SECTION_CAP books, or fewer if the list
     * is shorter.
     */
    private List<Book> topBooks(List<ScoredBook> scored) {
        List<Book> result = new ArrayList<>();
        for (int i = 0; i < scored.size() && i < SECTION_CAP; i++) {
            result.add(scored.get(i).book);
        }
        return result;
    }

    /**
     * Nulls are dropped and duplicates collapse, so each book counts once.
     */
    private Set<String> isbnsOf(List<Transaction> transactions) {
        Set<String> isbns = new HashSet<>();
        for (Transaction t : transactions) {
            String isbn = transactionIsbn(t);
            if (isbn != null) isbns.add(isbn);
        }
        return isbns;
    }

    private List<String> isbnsOfBooks(List<Transaction> transactions) {
        // Returns the deduplicated ISBNs as a list, so a book appearing in several borrow records
        // still votes only once at weight 5.
        return new ArrayList<>(isbnsOf(transactions));
    }

    /**
     * Every exclusion set, vote and anchor lookup gets its ISBNs through this method, so changing
     * what it returns changes every personalized section at once.
     */
    private String transactionIsbn(Transaction t) {
        // The transaction's copy id is used as the catalog ISBN.
        return t.getCopyId();
    }

    /**
     * Turns null into an empty string, so the vote keys and the keyword text never see null.
     */
    private String safe(String s) { return s != null ? s : ""; }

    private Date parseDateOrNull(SimpleDateFormat sdf, String value) {
        // Any exception while parsing becomes null, which the new-arrivals comparator places last.
        try { return sdf.parse(value); } catch (Exception e) { return null; }
    }

    // --- notifications ---

    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(
                        RecommendationsActivity.this,
                        borrowerId,
                        RecommendationsActivity.this::updateNotifBadge);
                // Runs once immediately through post, then re-schedules itself every 30 seconds
                // until onDestroy removes it.
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        // Looked up on each call, and the update is skipped when the layout has no badge view.
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                // INVISIBLE rather than GONE keeps the badge's space in the layout when there are
                // no unread items.
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable ends the 30-second loop, so it no longer fires after the
        // activity is destroyed.
        if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
    }

    private void handleNavigation(int itemId) {
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (itemId == R.id.nav_dashboard) {
            Intent intent = new Intent(this, DashboardActivity.class);
            // The dashboard is reopened with CLEAR_TOP, and this screen finishes after starting
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (itemId == R.id.nav_recommendations) {
            // Already on this screen.
        } else {
            Class<?> target = null;
            String filter = null;
            // Both transaction destinations open the same activity and differ only in the FILTER
            // extra.
            if (itemId == R.id.nav_borrowed_books) { target = TransactionsActivity.class; filter = "BORROWED"; }
            else if (itemId == R.id.nav_my_reservations) { target = TransactionsActivity.class; filter = "RESERVATION"; }
            else if (itemId == R.id.nav_account) target = BorrowerAccountActivity.class;
            else if (itemId == R.id.nav_opac) target = OpacActivity.class;
            else if (itemId == R.id.nav_ebook) target = EBookSharingActivity.class;
            else if (itemId == R.id.nav_forum) target = DiscussionForumActivity.class;
            else if (itemId == R.id.nav_reports) target = LostDamageReportsActivity.class;
            else if (itemId == R.id.nav_fines) target = OverdueFinesActivity.class;
            else if (itemId == R.id.nav_cart) target = MyCartActivity.class;

            // An unrecognised item id leaves target null, so nothing starts and this screen stays
            // open.
            if (target != null) {
                Intent intent = new Intent(this, target);
                if (filter != null) intent.putExtra("FILTER", filter);
                startActivity(intent);
                finish();
            }
        }
    }

    /** A catalog book paired with its computed recommendation score. */
    private static class ScoredBook {
        final Book book;
        final double score;
        ScoredBook(Book book, double score) { this.book = book; this.score = score; }
    }

    /** The anchor book a "Because you read X"/"Similar to X" section was built around. */
    private static class AnchorResult {
        final Book anchor;
        /**
         * Title taken from the anchor transaction and shown in the section header.
         */
        final String title;
        /**
         * Already sorted by descending score; callers display the top ten and build reasons for
         * all of them.
         */
        final List<ScoredBook> related;
        AnchorResult(Book anchor, String title, List<ScoredBook> related) {
            this.anchor = anchor; this.title = title; this.related = related;
        }
    }
}
