/*
 * Catalogue search screen that lists books from the server and narrows them by a search box and
 * four filter spinners. onCreate wires the views, loads the first page, marks titles the borrower
 * already has out, and starts a 30-second notification poll that onDestroy cancels. Each search
 * goes through loadBooks, which builds its query with filterQuery; loadMoreBooks appends later
 * pages. requestSeq is shared by both callbacks so that replies to an outdated query are dropped.
 * The category spinner is backed by categoryList, which is rebuilt from the categories returned
 * with each first page.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpacActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView btnMenu;
    private View btnNotificationsFrame;
    /**
     * Read from preferences, with 0 when no borrower is stored; only a positive value triggers the
     * borrowed-titles request.
     */
    private int borrowerId;

    private EditText etSearch;
    private View searchContainer;
    private ImageView btnClearSearch;
    private TextView tvBooksFound;
    private RecyclerView rvBooks;
    private Spinner spinnerCategory;
    private Spinner spinnerField;
    private Spinner spinnerAvailability;
    private Spinner spinnerSort;
    private LinearLayout layoutSkeleton;
    private LinearLayout layoutEmptyState;
    private MaterialButton btnLoadMore;
    private FloatingActionButton fabScrollTop;
    private NestedScrollView scrollOpac;
    private BookAdapter adapter;
    private List<Book> bookList;
    /**
     * This list instance is handed to the category spinner's adapter, and updateCategories changes
     * it in place before notifying, so it must not be replaced by a new list.
     */
    private List<String> categoryList = new ArrayList<>();
    /**
     * Filter keys sent to the server, defaulting to the first entry of each key array below. An
     * empty category or availability means no filter, and filterQuery then leaves that parameter
     * out; field and sort are always sent.
     */
    private String field = "all";
    private String category = "";
    private String availability = "";
    private String sort = "newest";

    /**
     * Holds only the pending debounced search, so clearing every callback on it cancels just that
     * search.
     */
    private final Handler searchDebounce = new Handler(Looper.getMainLooper());
    /**
     * loadBooks increments this and each callback compares it with the value it captured.
     * loadMoreBooks captures it without incrementing, so starting a new search also voids a page
     * request still in flight.
     */
    private int requestSeq = 0;
    /**
     * Paging state copied from the server reply; the load-more button stays visible while
     * currentPage < lastPage.
     */
    private int currentPage = 1;
    private int totalFound = 0;
    private int lastPage = 1;
    /**
     * Set while a next-page request is pending so that repeated taps don't request the same page
     * twice.
     */
    private boolean isLoadingMore = false;

    /**
     * Created while the activity is constructed on the main thread, so the polling runnable runs
     * there too.
     */
    private Handler pollingHandler = new Handler();
    private Runnable pollingRunnable;

    /**
     * Parallel arrays in which spinner position i shows LABELS[i] and selects KEYS[i], so each
     * pair must keep the same length and order; picking "Shelf Location" (position 4), for
     * example, sets field to "shelf".
     */
    private static final String[] FIELD_KEYS = {"all", "title", "author", "isbn", "shelf", "ddc", "publisher"};
    private static final String[] FIELD_LABELS = {"All fields", "Title", "Author", "ISBN", "Shelf Location", "DDC / Call Number", "Publisher"};
    private static final String[] AVAILABILITY_KEYS = {"", "available", "unavailable"};
    private static final String[] AVAILABILITY_LABELS = {"All books", "Available now", "Not available now"};
    private static final String[] SORT_KEYS = {"newest", "title", "author", "year"};
    private static final String[] SORT_LABELS = {"Newest first", "Title A–Z", "Author A–Z", "Year (newest)"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opac);

        SharedPreferences prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        borrowerId = prefs.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        etSearch = findViewById(R.id.etSearch);
        searchContainer = findViewById(R.id.searchContainer);
        btnClearSearch = findViewById(R.id.btnClearSearch);
        tvBooksFound = findViewById(R.id.tvBooksFound);
        rvBooks = findViewById(R.id.rvBooks);
        spinnerCategory = findViewById(R.id.spinnerCategory);
        spinnerField = findViewById(R.id.spinnerField);
        spinnerAvailability = findViewById(R.id.spinnerAvailability);
        spinnerSort = findViewById(R.id.spinnerSort);

        // Collapsible filter panel: shown or hidden by the toggle button
        setupFilters();
        // The toggle button is optional in the layout, so the click handler is attached only if it
        // exists.
        View btnToggleFilters = findViewById(R.id.btnToggleFilters);
        if (btnToggleFilters != null) {
            btnToggleFilters.setOnClickListener(v -> toggleFilters());
        }
        
        layoutSkeleton = findViewById(R.id.layoutSkeleton);
        layoutEmptyState = findViewById(R.id.layoutEmptyState);
        btnLoadMore = findViewById(R.id.btnLoadMore);
        fabScrollTop = findViewById(R.id.fabScrollTop);
        scrollOpac = findViewById(R.id.scrollOpac);

        // The list passed to the adapter is the same one the load callbacks clear and refill,
        // after which applyFilters refreshes the adapter.
        bookList = new ArrayList<>();
        adapter = new BookAdapter(bookList);
        
        rvBooks.setLayoutManager(new LinearLayoutManager(this));
        rvBooks.setAdapter(adapter);

        if (btnLoadMore != null) {
            btnLoadMore.setOnClickListener(v -> loadMoreBooks());
        }
        
        if (fabScrollTop != null) {
            fabScrollTop.setOnClickListener(v -> {
                scrollOpac.smoothScrollTo(0, 0);
            });
        }
        
        if (scrollOpac != null) {
            // The cast selects the NestedScrollView listener overload; the FAB shows only once
            // scrollY exceeds 600, so 601 shows it and 600 hides it.
            scrollOpac.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if (fabScrollTop == null) return;
                // Show scroll-to-top button when the user has scrolled far past the header/filters
                fabScrollTop.setVisibility(scrollY > 600 ? View.VISIBLE : View.GONE);
            });
        }

        // First page with default filters; bookList is still empty, so the skeleton is shown while
        // it loads.
        loadBooks();

        // Fetch titles the user currently has borrowed so the adapter can mark them
        if (borrowerId > 0) {
            ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
            apiService.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
                @Override
                public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                    // Titles are lowercased into a set and null titles are skipped; an error reply
                    // or a failure leaves the adapter without any borrowed marks.
                    if (response.isSuccessful() && response.body() != null) {
                        BorrowedBooksResponse borrowedBooksResponse = response.body();
                        List<com.example.borrowersapp.Transaction> transactions = borrowedBooksResponse.getBorrowedBooks();
                        if (transactions != null) {
                            java.util.Set<String> borrowedTitles = new java.util.HashSet<>();
                            for (com.example.borrowersapp.Transaction t : transactions) {
                                if (t.getTitle() != null) borrowedTitles.add(t.getTitle().toLowerCase());
                            }
                            adapter.setBorrowedTitles(borrowedTitles);
                        }
                    }
                }
                @Override
                public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {}
            });
        }

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (btnClearSearch != null) {
                    btnClearSearch.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                }
                // Each keystroke cancels the pending search and schedules a new one 400 ms later,
                // so typing "java" quickly sends one request instead of four.
                searchDebounce.removeCallbacksAndMessages(null);
                searchDebounce.postDelayed(OpacActivity.this::loadBooks, 400);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        etSearch.setOnFocusChangeListener((v, hasFocus) -> {
            if (searchContainer != null) {
                // The activated state lets the container's background show that the field has
                // focus.
                searchContainer.setActivated(hasFocus);
            }
        });

        if (btnClearSearch != null) {
            // Setting empty text goes through the watcher above, which hides this button and
            // schedules a reload with no search term.
            btnClearSearch.setOnClickListener(v -> etSearch.setText(""));
        }

        if (btnNotificationsFrame != null) {
            // The popup reports the unread count back through updateNotifBadge.
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        navigationView.setCheckedItem(R.id.nav_opac);
        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId(), item.getTitle() != null ? item.getTitle().toString() : "");
            drawerLayout.closeDrawer(GravityCompat.START);
            // Returning true only for the OPAC entry keeps it highlighted, while every other item
            // either leaves this screen or shows the logout prompt.
            return item.getItemId() == R.id.nav_opac;
        });

        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Initialize notification polling
        startNotificationPolling();
    }

    /**
     * Posts the runnable right away; each run fetches notifications and reposts itself 30000 ms
     * (30 s) later, so the loop continues until onDestroy removes it.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(OpacActivity.this, borrowerId, OpacActivity.this::updateNotifBadge);
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * A count above zero shows the number; zero or a negative count makes the badge INVISIBLE, so
     * it keeps its layout space.
     */
    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the 30-second loop would keep posting after the activity is gone.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    /**
     * Builds the query for a given page. For example, search " tolkien " with field "title", no
     * category, availability "available" and page 2 gives {search=tolkien, field=title,
     * availability=available, sort=newest, page=2}. Text that is blank after trimming is omitted.
     */
    private Map<String, String> filterQuery(int page) {
        Map<String, String> q = new HashMap<>();
        String search = etSearch != null ? etSearch.getText().toString().trim() : "";
        if (!search.isEmpty()) q.put("search", search);
        
        q.put("field", field);
        if (!this.category.isEmpty()) q.put("category", this.category);
        if (!this.availability.isEmpty()) q.put("availability", this.availability);
        q.put("sort", sort);
        q.put("page", String.valueOf(page));
        return q;
    }

    private void loadBooks() {
        // The skeleton appears only when nothing is listed, so a refresh keeps the current results
        // on screen until the reply arrives.
        if (bookList.isEmpty()) showSkeleton();
        final int seq = ++requestSeq;
        // A pending load-more reply will now be discarded as stale, so its busy flag and button
        // state are reset here instead.
        isLoadingMore = false;
        resetLoadMoreButton();
        
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.searchBooks(filterQuery(1)).enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                if (seq != requestSeq) return; // stale: a newer search was fired before this one returned
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The list is cleared only on success, so an error keeps the old results. If
                    // the reply carries no book data, the list ends up empty but the previous
                    // paging values and total are kept.
                    bookList.clear();
                    if (response.body().getBooks() != null && response.body().getBooks().getData() != null) {
                        bookList.addAll(response.body().getBooks().getData());
                        currentPage = response.body().getBooks().getCurrentPage();
                        lastPage = response.body().getBooks().getLastPage();
                        totalFound = response.body().getBooks().getTotal();
                    }
                    // Categories are refreshed on every successful first page, which may re-select
                    // or reset the category spinner.
                    updateCategories(response.body().getCategories());
                    applyFilters();
                    updateLoadMoreVisibility();
                } else {
                    // On error only the skeleton is hidden; the list and empty-state views are
                    // left as they were.
                    hideSkeleton();
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Unable to load books. Code: " + response.code());
                }
            }
            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                if (seq != requestSeq) return; // stale: a newer search was fired before this one returned
                hideSkeleton();
                SnackbarUtil.showError(findViewById(android.R.id.content), "Connection error: " + t.getMessage());
            }
        });
    }

    private void loadMoreBooks() {
        // Example: with currentPage 2 and lastPage 3 this requests page 3; when it arrives
        // currentPage becomes 3 and the button is hidden.
        if (isLoadingMore || currentPage >= lastPage) return;
        isLoadingMore = true;
        final int nextPage = currentPage + 1;
        if (btnLoadMore != null) {
            btnLoadMore.setEnabled(false);
            btnLoadMore.setText("Loading...");
        }
        
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        final int seq = requestSeq;
        apiService.searchBooks(filterQuery(nextPage)).enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                if (seq != requestSeq) return; // stale: the search/filters changed before this page returned
                // The flag and button are reset only for a current reply; for a stale one
                // loadBooks has already reset them.
                isLoadingMore = false;
                resetLoadMoreButton();
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()
                        && response.body().getBooks() != null && response.body().getBooks().getData() != null) {
                    // New page data is appended after the rows already loaded, in server order.
                    bookList.addAll(response.body().getBooks().getData());
                    currentPage = response.body().getBooks().getCurrentPage();
                    lastPage = response.body().getBooks().getLastPage();
                    totalFound = response.body().getBooks().getTotal();
                    applyFilters();
                    updateLoadMoreVisibility();
                } else {
                    // Paging state is left unchanged on error, so the next tap requests the same
                    // page again.
                    SnackbarUtil.showError(findViewById(android.R.id.content), "Unable to load more books. Code: " + response.code());
                }
            }
            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                if (seq != requestSeq) return; // stale: the search/filters changed before this page returned
                isLoadingMore = false;
                resetLoadMoreButton();
                SnackbarUtil.showError(findViewById(android.R.id.content), "Connection error: " + t.getMessage());
            }
        });
    }

    private void resetLoadMoreButton() {
        if (btnLoadMore != null) {
            btnLoadMore.setEnabled(true);
            btnLoadMore.setText("Load More Books");
        }
    }

    private void updateLoadMoreVisibility() {
        if (btnLoadMore != null) {
            btnLoadMore.setVisibility(currentPage < lastPage ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides both the list and the empty state so that only the placeholder shows.
     */
    private void showSkeleton() {
        if (layoutSkeleton != null) layoutSkeleton.setVisibility(View.VISIBLE);
        if (rvBooks != null) rvBooks.setVisibility(View.GONE);
        if (layoutEmptyState != null) layoutEmptyState.setVisibility(View.GONE);
    }

    private void hideSkeleton() {
        if (layoutSkeleton != null) layoutSkeleton.setVisibility(View.GONE);
    }

    /**
     * The category spinner starts with only "All Categories" at position 0, which maps to no
     * category; the server's categories are added after the first load.
     */
    private void setupFilters() {
        bindSelect(spinnerField, Arrays.asList(FIELD_LABELS), i -> this.field = FIELD_KEYS[i]);
        bindSelect(spinnerAvailability, Arrays.asList(AVAILABILITY_LABELS), i -> this.availability = AVAILABILITY_KEYS[i]);
        bindSelect(spinnerSort, Arrays.asList(SORT_LABELS), i -> this.sort = SORT_KEYS[i]);
        
        categoryList.clear();
        categoryList.add("All Categories");
        // The list is read at pick time, so the position always maps into the current category
        // list.
        bindSelect(spinnerCategory, categoryList, i -> this.category = (i == 0) ? "" : categoryList.get(i));
    }

    /**
     * The spinner's tag holds the last position already handled. Starting at position 0 with tag 0
     * means the spinner's initial selection event is ignored, and selecting the same position
     * again does nothing. Any real change stores the key, updates the filter count label and
     * reloads from page 1.
     */
    private void bindSelect(Spinner spinner, List<String> items, java.util.function.IntConsumer onPick) {
        if (spinner == null) return;
        spinner.setAdapter(new WebSelectAdapter(this, spinner, items, false));
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Integer.valueOf(position).equals(spinner.getTag())) return;
                spinner.setTag(position);
                onPick.accept(position);
                updateFiltersLabel();
                loadBooks();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinner.setTag(0);
    }

    /**
     * Showing fades the panel in over 180 ms from zero alpha, while hiding is immediate; the
     * chevron rotates to 180° when the panel is open and back to 0° when it is closed.
     */
    private void toggleFilters() {
        View panel = findViewById(R.id.layoutFilters);
        View chevron = findViewById(R.id.ivFiltersChevron);
        if (panel == null) return;
        
        boolean show = panel.getVisibility() != View.VISIBLE;
        if (show) {
            panel.setAlpha(0f);
            panel.setVisibility(View.VISIBLE);
            panel.animate().alpha(1f).setDuration(180).start();
        } else {
            panel.setVisibility(View.GONE);
        }
        if (chevron != null) chevron.animate().rotation(show ? 180f : 0f).setDuration(180).start();
    }

    private void updateFiltersLabel() {
        TextView label = findViewById(R.id.tvFiltersLabel);
        if (label == null) return;
        // Counts the filters that differ from their defaults; for example, field "title" with sort
        // "year" gives "Filters (2)".
        int active = (!field.equals("all") ? 1 : 0) + (!category.isEmpty() ? 1 : 0) + (!availability.isEmpty() ? 1 : 0) + (!sort.equals("newest") ? 1 : 0);
        label.setText(active == 0 ? "Filters" : "Filters (" + active + ")");
    }

    /**
     * A null server list leaves the spinner untouched, and an identical list (including the header
     * entry) returns early without touching the adapter or the selection.
     */
    private void updateCategories(List<String> fromServer) {
        if (spinnerCategory == null || fromServer == null) return;
        List<String> fresh = new ArrayList<>();
        fresh.add("All Categories");
        fresh.addAll(fromServer);
        if (fresh.equals(categoryList)) return;
        
        categoryList.clear();
        categoryList.addAll(fresh);
        ((WebSelectAdapter) spinnerCategory.getAdapter()).notifyDataSetChanged();
        
        // Keeps the current category's new position; if it is no longer listed, indexOf returns
        // -1, which is clamped to 0 so the filter falls back to all categories.
        int keep = category.isEmpty() ? 0 : Math.max(0, categoryList.indexOf(category));
        if (keep == 0) category = "";
        updateFiltersLabel();
        // The tag is set before the selection so the listener treats this programmatic change as
        // already handled and does not start another loadBooks.
        spinnerCategory.setTag(keep);
        spinnerCategory.setSelection(keep, false);
    }

    /**
     * Refreshes the adapter with an empty filter and shows the larger of the server total and the
     * loaded row count, so a total of 0 with 20 rows reads "20 books found". A count of 0 shows
     * the empty state.
     */
    private void applyFilters() {
        if (adapter == null) return;
        adapter.filter("");
        int count = adapter.getItemCount();
        updateBooksFoundCount(Math.max(totalFound, count));
        boolean hasBooksLoaded = true; // At this point books are loaded (from success callback)
        if (layoutEmptyState != null) layoutEmptyState.setVisibility(hasBooksLoaded && count == 0 ? View.VISIBLE : View.GONE);
        if (rvBooks != null) {
            if (!hasBooksLoaded || count == 0) {
                rvBooks.setVisibility(View.GONE);
                hideSkeleton();
            } else {
                // The list cross-fades in from the skeleton only when it was hidden, as on the
                // first load; otherwise its alpha is restored to 1 and the skeleton is hidden.
                if (rvBooks.getVisibility() != View.VISIBLE) {
                    TransitionUtil.crossFadeIn(layoutSkeleton, rvBooks);
                } else {
                    rvBooks.setAlpha(1f);
                    hideSkeleton();
                }
            }
        } else hideSkeleton();
    }

    private void updateBooksFoundCount(int count) {
        // Uses the singular only for exactly 1, so 0 reads "0 books found".
        if (tvBooksFound != null) tvBooksFound.setText(count + (count == 1 ? " book found" : " books found"));
    }

    /**
     * Logout is handed to LogoutHelper, and the OPAC item does nothing. Borrowed books and
     * reservations both open TransactionsActivity with a different FILTER extra.
     */
    private void handleNavigation(int id, String title) {
        if (id == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else if (id != R.id.nav_opac) {
            Class<?> activityClass = null;
            String filter = null;
            if (id == R.id.nav_dashboard) activityClass = DashboardActivity.class;
            else if (id == R.id.nav_account) activityClass = BorrowerAccountActivity.class;
            else if (id == R.id.nav_ebook) activityClass = EBookSharingActivity.class;
            else if (id == R.id.nav_forum) activityClass = DiscussionForumActivity.class;
            else if (id == R.id.nav_borrowed_books) { activityClass = TransactionsActivity.class; filter = "BORROWED"; }
            else if (id == R.id.nav_my_reservations) { activityClass = TransactionsActivity.class; filter = "RESERVATION"; }
            else if (id == R.id.nav_reports) activityClass = LostDamageReportsActivity.class;
            else if (id == R.id.nav_fines) activityClass = OverdueFinesActivity.class;
            else if (id == R.id.nav_recommendations) activityClass = RecommendationsActivity.class;
            else if (id == R.id.nav_cart) activityClass = MyCartActivity.class;
            
            if (activityClass != null) {
                Intent intent = new Intent(this, activityClass);
                if (filter != null) intent.putExtra("FILTER", filter);
                startActivity(intent);
                // After starting the target, this screen finishes unless the target is
                // BookDetailsActivity.
                if (activityClass != BookDetailsActivity.class) finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks the OPAC item, since returning to this screen may leave another drawer item
        // highlighted.
        navigationView.setCheckedItem(R.id.nav_opac);
    }

    @Override
    protected void onRefreshRequested() {
        // A refresh reloads from page 1 with the current search and filters, and any page request
        // still pending becomes stale.
        loadBooks();
    }
}
