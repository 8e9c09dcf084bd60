/*
 * Shows the shared e-book library, the borrower's own e-book submissions, and a dialog for
 * submitting a new PDF for approval. loadEBooks caches the server list in allEBooks and the
 * category names in categories. applyEBookFilters then builds the visible list from that cache,
 * using the search text, selectedFilter and selectedCategory, which the spinners and search box
 * change before each re-run. Submission goes from showSubmitDialog through the PDF picker (which
 * sets selectedPdfUri and the dialog's file label) and a confirmation, then to uploadEBook, which
 * reloads the submissions on success. A self-rescheduling runnable refreshes the notification
 * badge every 30 seconds until onDestroy removes it.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Overrides BaseActivity's onLiveUpdate and onRefreshRequested so that both hooks reload the
 * library list and the borrower's submissions.
 */
public class EBookSharingActivity extends BaseActivity {

    /**
     * Labels for the Show spinner. selectedFilter holds one of these strings exactly, and
     * applyEBookFilters and updateEBookFiltersLabel compare against the literals, so renaming an
     * entry means changing those comparisons too. "All" at index 0 counts as no filter.
     */
    private static final String[] FILTERS = { "All", "Recently added", "Downloadable", "Read online only", "Title A–Z" };

    private Button btnShareEBook;
    private TextView tvAvailableCount, tvPendingCount;
    private LinearLayout llMySubmissions;
    private View tvNoSubmissions;
    /**
     * Set by the picker callback and reset to null each time the submit dialog opens. The confirm
     * handler copies it before uploading.
     */
    private Uri selectedPdfUri;
    private ActivityResultLauncher<String[]> pdfPickerLauncher;
    /**
     * Refers to the file-name label of the most recently opened submit dialog and stays null until
     * the first dialog. The picker callback writes the chosen file name into it.
     */
    private TextView tvSelectedPdfName;

    private EditText etEBookSearch;
    private TextView tvEBooksFound;
    private TextView tvNoEBookMatches;
    private Spinner spinnerEBookShow, spinnerEBookFilterCategory;
    private EBookAdapter adapter;
    private RecyclerView rvEBooks;
    /**
     * Read from UserPrefs, defaulting to 0 when the key is absent. It is only passed to
     * NotificationHelper.
     */
    private int borrowerId;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private View btnNotificationsFrame;

    /**
     * Created during activity construction, which runs on the main thread, so the polling runnable
     * posted here also runs on the main thread.
     */
    private final Handler pollingHandler = new Handler();
    /**
     * Unfiltered cache of the last e-book response. Every filter pass starts from this list, so
     * changing search text or spinners never hits the network.
     */
    private final List<EBook> allEBooks = new ArrayList<>();
    /**
     * The category spinner's adapter is given this same list instance. updateCategoryChoices
     * therefore edits it in place and notifies the adapter rather than replacing it. Index 0 is
     * always the "All categories" entry.
     */
    private final List<String> categoryChoices = new ArrayList<>();
    private String selectedFilter = "All";
    /**
     * Raw category names from the API. They feed both the filter spinner and the submit dialog's
     * category spinner.
     */
    private final List<String> categories = new ArrayList<>();
    private String selectedCategory = null; // null = all categories
    private Runnable pollingRunnable;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook_sharing);

        SharedPreferences sp = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // A missing key yields 0, which is then used as the borrower id for notifications.
        borrowerId = sp.getInt("BORROWER_ID", 0);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        rvEBooks = findViewById(R.id.rvEBooks);
        btnShareEBook = findViewById(R.id.btnShareEBook);
        tvAvailableCount = findViewById(R.id.tvAvailableCount);
        tvPendingCount = findViewById(R.id.tvPendingCount);
        llMySubmissions = findViewById(R.id.llMySubmissions);
        tvNoSubmissions = findViewById(R.id.tvNoSubmissions);

        // Starts empty. loadEBooks checks for an item count of 0 to decide whether to show loading
        // skeletons.
        adapter = new EBookAdapter(new ArrayList<>());
        rvEBooks.setLayoutManager(new LinearLayoutManager(this));
        rvEBooks.setAdapter(adapter);

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started. A null uri (the picker was cancelled) keeps any earlier selection
        // and label.
        pdfPickerLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            if (uri != null) {
                selectedPdfUri = uri;
                // The label only exists once a submit dialog has been opened, so a result without
                // one just stores the uri.
                if (tvSelectedPdfName != null) {
                    tvSelectedPdfName.setText(queryFileName(uri));
                    tvSelectedPdfName.setTextColor(Color.parseColor("#0F172A"));
                }
            }
        });

        btnShareEBook.setOnClickListener(v -> showSubmitDialog());

        // Browse & search e-books.
        etEBookSearch = findViewById(R.id.etEBookSearch);
        tvEBooksFound = findViewById(R.id.tvEBooksFound);
        tvNoEBookMatches = findViewById(R.id.tvNoEBookMatches);
        View btnClearEBookSearch = findViewById(R.id.btnClearEBookSearch);
        View searchContainer = findViewById(R.id.ebookSearchContainer);
        // Every text change re-filters the cached list synchronously and shows the clear button
        // only while there is text.
        etEBookSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClearEBookSearch.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                applyEBookFilters();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        etEBookSearch.setOnFocusChangeListener((v, hasFocus) -> searchContainer.setActivated(hasFocus));
        // Setting empty text fires onTextChanged, which hides the clear button and re-filters.
        btnClearEBookSearch.setOnClickListener(v -> etEBookSearch.setText(""));
        // Binds both spinners before loadEBooks runs, so that updateCategoryChoices finds the
        // category spinner and its WebSelectAdapter when the response arrives.
        setupEBookFilters();

        // Back-to-top button.
        NestedScrollView scrollEBooks = findViewById(R.id.scrollEBooks);
        FloatingActionButton fabTop = findViewById(R.id.fabScrollTopEBooks);
        if (scrollEBooks != null && fabTop != null) {
            fabTop.setOnClickListener(v -> scrollEBooks.smoothScrollTo(0, 0));
            // Shows the back-to-top button once the scroll offset passes 600 px. For example, sy =
            // 601 shows it and sy = 600 hides it.
            scrollEBooks.setOnScrollChangeListener(
                    (NestedScrollView.OnScrollChangeListener)
                            (v, sx, sy, ox, oy) -> fabTop.setVisibility(sy > 600 ? View.VISIBLE : View.GONE));
        }

        // Tap the toolbar Filters button to show/hide the collapsible panel.
        View btnToggleFilters = findViewById(R.id.btnToggleEBookFilters);
        if (btnToggleFilters != null) {
            btnToggleFilters.setOnClickListener(v -> toggleEBookFilters());
        }

        if (btnNotificationsFrame != null) {
            // Passes updateNotifBadge so the badge refreshes after the notification list is shown.
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        navigationView.setCheckedItem(R.id.nav_ebook);

        btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // Returning true only for nav_ebook keeps that item checked. Other items start another
        // screen and finish this one, or start logout.
        navigationView.setNavigationItemSelectedListener(item -> {
            handleNavigation(item.getItemId());
            drawerLayout.closeDrawer(GravityCompat.START);
            return item.getItemId() == R.id.nav_ebook;
        });

        // Setup drawer close button if present in header
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Both loads are asynchronous and independent. Polling starts immediately and is stopped
        // in onDestroy.
        loadEBooks();
        loadMyUploads();
        startNotificationPolling();
    }

    private void loadEBooks() {
        // Skeleton rows appear only while the list is still empty, so later refreshes keep the
        // current rows visible until new data arrives.
        if (adapter.getItemCount() == 0) SkeletonUtil.showInList(rvEBooks, R.layout.item_skeleton_card, 3);
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getEBooks().enqueue(new Callback<EBookListResponse>() {
            @Override public void onResponse(Call<EBookListResponse> call, Response<EBookListResponse> response) {
                SkeletonUtil.hideInList(rvEBooks);
                // An HTTP error, a missing body or a null list all become an empty list. allEBooks
                // is then cleared and the available count shows 0.
                List<EBook> list = (response.isSuccessful() && response.body() != null && response.body().getEbooks() != null)
                        ? response.body().getEbooks() : new ArrayList<>();
                allEBooks.clear();
                allEBooks.addAll(list);
                // Categories are replaced only when the body carries them. An unsuccessful
                // response has a null body, so the previous categories are kept.
                if (response.body() != null && response.body().getCategories() != null) {
                    categories.clear();
                    categories.addAll(response.body().getCategories());
                    updateCategoryChoices();
                }
                applyEBookFilters();
                // Shows the server's total, not the filtered count that applyEBookFilters writes
                // to tvEBooksFound.
                if (tvAvailableCount != null) tvAvailableCount.setText(String.valueOf(list.size()));
            }
            // On network failure the cached list, the categories and the shown rows stay as they
            // were.
            @Override public void onFailure(Call<EBookListResponse> call, Throwable t) {
                SkeletonUtil.hideInList(rvEBooks);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Failed to load e-books.");
            }
        });
    }

    private void setupEBookFilters() {
        spinnerEBookShow = findViewById(R.id.spinnerEBookShow);
        spinnerEBookFilterCategory = findViewById(R.id.spinnerEBookFilterCategory);

        // The spinner items are the FILTERS array itself, so the position indexes it directly.
        bindEBookSelect(spinnerEBookShow, Arrays.asList(FILTERS), pos -> selectedFilter = FILTERS[pos]);

        categoryChoices.clear();
        categoryChoices.add("All categories");
        // The lambda reads categoryChoices at pick time, so it follows later rebuilds. Position 0
        // maps to null, meaning no category filter.
        bindEBookSelect(spinnerEBookFilterCategory, categoryChoices,
                pos -> selectedCategory = (pos == 0) ? null : categoryChoices.get(pos));
    }

    /** Wires a WebSelectAdapter spinner to run onPick, then refreshes the label and the list. */
    private void bindEBookSelect(Spinner spinner, List<String> items, IntConsumer onPick) {
        if (spinner == null) return;
        spinner.setAdapter(new WebSelectAdapter(this, spinner, items, false));
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Example: picking "Downloadable" (position 2) while the tag is 0 sets the tag to
                // 2, sets selectedFilter, changes the label to "Filters (1)" and re-filters. A
                // repeat callback for position 2 returns here.
                if (Integer.valueOf(pos).equals(spinner.getTag())) return;
                spinner.setTag(pos);
                onPick.accept(pos);
                updateEBookFiltersLabel();
                applyEBookFilters();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinner.setTag(0);
    }

    /** Rebuild the Category filter choices from the API categories, preserving the selection. */
    private void updateCategoryChoices() {
        if (spinnerEBookFilterCategory == null) return;
        // Builds the candidate list and returns early if it matches the current one, so a refresh
        // with unchanged categories does not touch the spinner or its selection.
        List<String> next = new ArrayList<>();
        next.add("All categories");
        next.addAll(categories);
        if (next.equals(categoryChoices)) return;
        categoryChoices.clear();
        categoryChoices.addAll(next);
        ((WebSelectAdapter) spinnerEBookFilterCategory.getAdapter()).notifyDataSetChanged();
        // Keeps the old choice at its new index, or falls back to 0 when it is gone, since indexOf
        // gives -1 and max turns that into 0. Example: "Science" at index 3 moves to index 2, so
        // keep is 2. If it was removed, keep is 0 and the category filter is cleared.
        int keep = (selectedCategory == null) ? 0 : Math.max(0, categoryChoices.indexOf(selectedCategory));
        if (keep == 0) selectedCategory = null;
        // The tag is set before setSelection, so any selection callback for this position is
        // ignored and onPick does not run again.
        spinnerEBookFilterCategory.setTag(keep);
        spinnerEBookFilterCategory.setSelection(keep, false);
        updateEBookFiltersLabel();
    }

    /** Show/hide the collapsible Show + Category panel with a chevron rotation. */
    private void toggleEBookFilters() {
        View panel = findViewById(R.id.layoutEBookFilters);
        View chevron = findViewById(R.id.ivEBookFiltersChevron);
        if (panel == null) return;
        // Any state other than VISIBLE, whether GONE or INVISIBLE, counts as hidden, so a tap
        // opens the panel.
        boolean show = panel.getVisibility() != View.VISIBLE;
        if (show) {
            // Alpha is set to 0 before the panel becomes visible, so it fades in over 180 ms
            // instead of first appearing at full opacity. Hiding is immediate.
            panel.setAlpha(0f);
            panel.setVisibility(View.VISIBLE);
            panel.animate().alpha(1f).setDuration(180).start();
        } else {
            panel.setVisibility(View.GONE);
        }
        if (chevron != null) {
            // The chevron turns to 180° when open and back to 0° when closed, over the same 180 ms
            // as the fade.
            chevron.animate().rotation(show ? 180f : 0f).setDuration(180).start();
        }
    }

    /** Show how many filters are active ("Filters" vs "Filters (n)"). */
    private void updateEBookFiltersLabel() {
        TextView label = findViewById(R.id.tvEBookFiltersLabel);
        if (label == null) return;
        // Counts a non-"All" Show option and a chosen category as one each. Example:
        // "Downloadable" plus a category gives 2, so the label reads "Filters (2)". The search
        // text is not counted.
        int active = (!"All".equals(selectedFilter) ? 1 : 0) + (selectedCategory != null ? 1 : 0);
        label.setText(active == 0 ? "Filters" : "Filters (" + active + ")");
    }

    /** Apply search + category + show filter to the cached list. */
    private void applyEBookFilters() {
        // The query is trimmed and lowercased, and an empty query skips the text test. A null
        // search field counts as empty.
        String q = etEBookSearch != null ? etEBookSearch.getText().toString().trim().toLowerCase() : "";
        // The cutoff is now minus 30 days, formatted as yyyy-MM-dd. The 30L literal keeps the
        // product in long: 30·24·60·60·1000 = 2,592,000,000, which exceeds Integer.MAX_VALUE
        // (2,147,483,647).
        String cutoff = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000));
        List<EBook> out = new ArrayList<>();
        for (EBook e : allEBooks) {
            String title = e.getTitle() != null ? e.getTitle().toLowerCase() : "";
            String author = e.getAuthor() != null ? e.getAuthor().toLowerCase() : "";
            // A book matches when the query is a substring of its lowercased title or author. A
            // null title or author becomes "" and matches nothing.
            if (!q.isEmpty() && !title.contains(q) && !author.contains(q)) continue;
            // This is a plain string comparison, which orders by day only when uploadedDate starts
            // with yyyy-MM-dd. A date equal to the cutoff gives 0 and is kept. A null date is
            // dropped only in "Recently added" mode.
            if ("Recently added".equals(selectedFilter) && (e.getUploadedDate() == null || e.getUploadedDate().compareTo(cutoff) < 0)) continue;
            // Category matching is exact and case-sensitive against the name from the API.
            if (selectedCategory != null && !selectedCategory.equals(e.getCategory())) continue;
            // "Downloadable" and "Read online only" split the list on isAllowDownload, so together
            // they cover every book.
            if ("Downloadable".equals(selectedFilter) && !e.isAllowDownload()) continue;
            if ("Read online only".equals(selectedFilter) && e.isAllowDownload()) continue;
            out.add(e);
        }
        // Sorts only in "Title A–Z" mode and otherwise keeps the server order. String.valueOf
        // turns a null title into "null", so the comparator never receives null.
        if ("Title A–Z".equals(selectedFilter)) {
            out.sort((a, b) -> String.valueOf(a.getTitle()).compareToIgnoreCase(String.valueOf(b.getTitle())));
        }
        adapter.updateList(out);
        if (tvEBooksFound != null) {
            // With no search, category or Show option, the text reads just "12 e-books". With any
            // filter it reads, for example, "1 e-book found".
            tvEBooksFound.setText(out.size() + (out.size() == 1 ? " e-book" : " e-books")
                    + ("All".equals(selectedFilter) && selectedCategory == null && q.isEmpty() ? "" : " found"));
        }
        if (tvNoEBookMatches != null) {
            // The no-match message appears only when the cache has books but none pass. An empty
            // cache leaves it hidden.
            tvNoEBookMatches.setVisibility(out.isEmpty() && !allEBooks.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Load only the current borrower's own submissions and render them under "My Submissions". */
    private void loadMyUploads() {
        // Skeleton rows are shown only while the section has no children, which means the first
        // load.
        if (llMySubmissions != null && llMySubmissions.getChildCount() == 0)
            SkeletonUtil.showInContainer(llMySubmissions, R.layout.item_skeleton_row, 2);
        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getMyEBookUploads().enqueue(new Callback<EBookUploadsResponse>() {
            @Override public void onResponse(Call<EBookUploadsResponse> call, Response<EBookUploadsResponse> response) {
                // An unsuccessful or empty response renders as no submissions, which also sets the
                // pending count to 0.
                List<EBook> uploads = (response.isSuccessful() && response.body() != null && response.body().getUploads() != null)
                        ? response.body().getUploads() : new ArrayList<>();
                renderMyUploads(uploads);
            }
            @Override public void onFailure(Call<EBookUploadsResponse> call, Throwable t) {
                // Clear the loading skeleton.
                if (llMySubmissions != null) llMySubmissions.removeAllViews();
            }
        });
    }

    private void renderMyUploads(List<EBook> uploads) {
        if (llMySubmissions == null) return;
        // Rows are rebuilt from scratch on every render, which also removes the skeleton
        // placeholders.
        llMySubmissions.removeAllViews();

        int pending = 0;
        // Counts statuses equal to "Pending", ignoring case. Any other status, including null, is
        // not counted.
        for (EBook e : uploads) if ("Pending".equalsIgnoreCase(e.getStatus())) pending++;
        if (tvPendingCount != null) tvPendingCount.setText(String.valueOf(pending));
        if (tvNoSubmissions != null) tvNoSubmissions.setVisibility(uploads.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (EBook e : uploads) {
            View row = inflater.inflate(R.layout.item_ebook_submission_row, llMySubmissions, false);
            TextView tvTitle = row.findViewById(R.id.tvSubmissionTitle);
            TextView tvDate = row.findViewById(R.id.tvSubmissionDate);
            TextView tvStatus = row.findViewById(R.id.tvSubmissionStatus);

            // For rejected books, show the librarian's reason (the stored "remarks") under the title.
            if ("Rejected".equalsIgnoreCase(e.getStatus())
                    && e.getRemarks() != null && !e.getRemarks().trim().isEmpty()) {
                // The reason is appended after a newline, so its span starts at total length minus
                // reason length. Example: "Dune" (4) + "\n" (1) + "Reason: x" (9) = 14, so start
                // is 5.
                String reason = "Reason: " + e.getRemarks().trim();
                SpannableString ss = new SpannableString(e.getTitle() + "\n" + reason);
                int start = ss.length() - reason.length();
                // Both spans cover only the reason text and leave the title line unstyled.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#DC2626")), start, ss.length(), 0);
                ss.setSpan(new RelativeSizeSpan(0.85f), start, ss.length(), 0);
                tvTitle.setText(ss);
            } else {
                tvTitle.setText(e.getTitle());
            }
            // A missing upload date is shown as "-".
            tvDate.setText(e.getUploadedDate() != null ? e.getUploadedDate() : "-");
            tvStatus.setText(e.getStatusLabel());
            // Badge style follows the status, ignoring case. Any status other than Approved,
            // Rejected or Unpublished, including Pending or null, falls into the last branch.
            if ("Approved".equalsIgnoreCase(e.getStatus())) {
                tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_green);
                tvStatus.setTextColor(Color.parseColor("#167044"));
            } else if ("Rejected".equalsIgnoreCase(e.getStatus())) {
                tvStatus.setBackgroundResource(R.drawable.bg_badge_red);
                tvStatus.setTextColor(Color.WHITE);
            } else if ("Unpublished".equalsIgnoreCase(e.getStatus())) {
                tvStatus.setBackgroundResource(R.drawable.bg_chip_light);
                tvStatus.setTextColor(Color.parseColor("#64748B"));
            } else {
                tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_amber);
                tvStatus.setTextColor(Color.parseColor("#8A5A00"));
            }
            llMySubmissions.addView(row);
        }
    }

    private void showSubmitDialog() {
        // Clears the previous pick so that a file chosen for an earlier dialog cannot be submitted
        // from this one.
        selectedPdfUri = null;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_submit_ebook, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_BorrowersApp).setView(view).create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        EditText etTitle = view.findViewById(R.id.etEBookTitle);
        EditText etAuthor = view.findViewById(R.id.etEBookAuthor);
        EditText etDescription = view.findViewById(R.id.etEBookDescription);
        RelativeLayout btnChoosePdf = view.findViewById(R.id.btnChoosePdf);
        // Points the shared field at this dialog's label, so the picker callback updates the
        // dialog that is open now.
        tvSelectedPdfName = view.findViewById(R.id.tvSelectedPdfName);
        MaterialButton btnCancel = view.findViewById(R.id.btnSubmitEBookCancel);
        MaterialButton btnConfirm = view.findViewById(R.id.btnSubmitEBookConfirm);

        // OpenDocument receives a MIME array, here limited to PDFs. The result arrives in the
        // launcher registered in onCreate.
        btnChoosePdf.setOnClickListener(v -> pdfPickerLauncher.launch(new String[] { "application/pdf" }));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        View btnClose = view.findViewById(R.id.btnCloseSubmitEBook);
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());

        // Category spinner with a "Choose a category" placeholder.
        Spinner spinnerCategory = view.findViewById(R.id.spinnerEBookCategory);
        List<String> catItems = new ArrayList<>();
        catItems.add("Choose a category");
        // Position 0 is a placeholder that the confirm handler rejects. When the API supplied no
        // categories, the only real choice is "Other".
        catItems.addAll(categories.isEmpty() ? Collections.singletonList("Other") : categories);
        spinnerCategory.setAdapter(new WebSelectAdapter(this, spinnerCategory, catItems, true));

        // Character counters.
        bindCounter(etTitle, view.findViewById(R.id.tvEBookTitleCount), 255);

        // Highlight the focused field.
        etTitle.setOnFocusChangeListener((v, hasFocus) -> etTitle.setActivated(hasFocus));
        etAuthor.setOnFocusChangeListener((v, hasFocus) -> etAuthor.setActivated(hasFocus));
        etDescription.setOnFocusChangeListener((v, hasFocus) -> etDescription.setActivated(hasFocus));
        // The description counter uses a 3000 limit and is display-only like the title counter.
        bindCounter(etDescription, view.findViewById(R.id.tvEBookDescCount), 3000);

        // Validate the form, then ask for confirmation before uploading.
        btnConfirm.setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            String author = etAuthor.getText().toString().trim();
            String desc = etDescription.getText().toString().trim();
            if (title.isEmpty()) { etTitle.setError("Please enter the book title."); etTitle.requestFocus(); return; }
            if (author.isEmpty()) { etAuthor.setError("Please enter the author."); etAuthor.requestFocus(); return; }
            if (spinnerCategory.getSelectedItemPosition() == 0) {
                SnackbarUtil.showError(view, "Please choose a category."); return;
            }
            String category = spinnerCategory.getSelectedItem().toString();
            if (selectedPdfUri == null) { SnackbarUtil.showError(view, "Please choose a PDF file."); return; }

            // The uri is copied so that a later reset or pick cannot change which file is uploaded
            // once the user confirms.
            final Uri pdfUri = selectedPdfUri;
            ConfirmDialog.show(this, "Submit this e-book?",
                    "\"" + title + "\" will be sent to the librarian for review. It appears in the library once approved.",
                    "Submit", () -> {
                // The form dialog is closed before the upload starts. Progress and results are
                // reported through snackbars on the activity's content view.
                dialog.dismiss();
                uploadEBook(title, author, desc, category, pdfUri);
            });
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // The dialog takes 90% of the screen width, truncated to int. For example, 1080 px
            // gives 972 px, and the height wraps the content.
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    /** Bind a live "x/max" character counter to a text field. */
    private void bindCounter(EditText field, TextView counter, int max) {
        // If either view is absent, no counter is attached.
        if (field == null || counter == null) return;
        counter.setText("0/" + max);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against the limit. For example, 12 characters in the
                // title shows "12/255".
                counter.setText((s == null ? 0 : s.length()) + "/" + max);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    private void uploadEBook(String title, String author, String description, String category, Uri pdfUri) {
        byte[] pdfBytes;
        // Reads the whole file into memory in 8192-byte chunks. Try-with-resources closes the
        // stream. Any exception, including the null-stream case, shows an error and returns before
        // any network call.
        try (InputStream inputStream = getContentResolver().openInputStream(pdfUri)) {
            if (inputStream == null) throw new IOException("Could not open file.");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            pdfBytes = buffer.toByteArray();
        } catch (Exception e) {
            SnackbarUtil.showError(findViewById(android.R.id.content), "Could not read the selected PDF file.");
            return;
        }

        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Uploading e-book...");

        // Each text field is sent as its own text/plain part. The description may be an empty
        // string.
        RequestBody titleBody = RequestBody.create(title, MediaType.parse("text/plain"));
        RequestBody authorBody = RequestBody.create(author, MediaType.parse("text/plain"));
        RequestBody descBody = RequestBody.create(description, MediaType.parse("text/plain"));
        RequestBody categoryBody = RequestBody.create(category, MediaType.parse("text/plain"));

        RequestBody fileBody = RequestBody.create(pdfBytes, MediaType.parse("application/pdf"));
        // The file goes in the form field "PDF" under the provider's display name, or
        // "document.pdf" when none is available.
        MultipartBody.Part pdfPart = MultipartBody.Part.createFormData("PDF", queryFileName(pdfUri), fileBody);

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.submitEBook(titleBody, authorBody, descBody, categoryBody, pdfPart).enqueue(new Callback<ApiResponse>() {
            @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Success needs an HTTP success, a body and its isSuccess flag. Only then is the
                // submission list reloaded so the new entry appears.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Your e-book was submitted for librarian approval.");
                    loadMyUploads();
                } else {
                    // Uses the message ApiErrorUtil extracts from the response, falling back to
                    // the generic text.
                    SnackbarUtil.showError(findViewById(android.R.id.content), ApiErrorUtil.extractMessage(response, "Could not submit your e-book."));
                }
            }
            @Override public void onFailure(Call<ApiResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    private String queryFileName(Uri uri) {
        // This default is returned when the query fails, returns no row, lacks a display-name
        // column, or yields a blank name.
        String fileName = "document.pdf";
        // A null projection asks for all columns. Try-with-resources closes the cursor, and a null
        // cursor skips the block.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the column is absent, which the idx check
                // handles.
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String name = cursor.getString(idx);
                    if (name != null && !name.trim().isEmpty()) fileName = name;
                }
            }
        } catch (Exception ignored) {}
        return fileName;
    }

    private void startNotificationPolling() {
        // The runnable re-posts itself 30,000 ms after each fetch, so polling continues until
        // onDestroy removes it.
        pollingRunnable = new Runnable() {
            @Override public void run() {
                NotificationHelper.fetchNotifications(EBookSharingActivity.this, borrowerId, count -> updateNotifBadge(count));
                pollingHandler.postDelayed(this, 30000);
            }
        };
        // Posted with no delay, so the first badge fetch happens right after onCreate.
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            // Counts of 0 or below hide the badge with INVISIBLE, which keeps its layout space.
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable. Without this, the loop would keep re-posting itself and
        // fetching after the activity is destroyed.
        if (pollingRunnable != null) pollingHandler.removeCallbacks(pollingRunnable);
    }

    private void handleNavigation(int id) {
        // Logout is delegated to LogoutHelper, and this screen is not finished here.
        if (id == R.id.nav_logout) { LogoutHelper.confirmAndLogout(this); return; }
        // Selecting the current screen does nothing. The drawer is still closed by the listener.
        if (id == R.id.nav_ebook) return;
        Class<?> target = null; String filter = null;
        if (id == R.id.nav_dashboard) target = DashboardActivity.class;
        else if (id == R.id.nav_opac) target = OpacActivity.class;
        else if (id == R.id.nav_account) target = BorrowerAccountActivity.class;
        else if (id == R.id.nav_forum) target = DiscussionForumActivity.class;
        else if (id == R.id.nav_borrowed_books) target = TransactionsActivity.class;
        else if (id == R.id.nav_my_reservations) { target = TransactionsActivity.class; filter = "RESERVATION"; }
        else if (id == R.id.nav_reports) target = LostDamageReportsActivity.class;
        else if (id == R.id.nav_fines) target = OverdueFinesActivity.class;
        else if (id == R.id.nav_recommendations) target = RecommendationsActivity.class;
        else if (id == R.id.nav_cart) target = MyCartActivity.class;
        // Ids with no target do nothing. Otherwise the new screen starts and this one finishes, so
        // it is not left on the back stack.
        if (target != null) {
            Intent i = new Intent(this, target); if (filter != null) i.putExtra("FILTER", filter);
            startActivity(i); finish();
        }
    }

    /**
     * Re-checks the drawer item each time the screen returns to the foreground.
     */
    @Override protected void onResume() { super.onResume(); navigationView.setCheckedItem(R.id.nav_ebook); }
    /**
     * Both reloads keep current content on screen, because skeletons appear only while the list or
     * section is empty.
     */
    @Override protected void onLiveUpdate() { loadEBooks(); loadMyUploads(); }
    @Override protected void onRefreshRequested() { loadEBooks(); loadMyUploads(); }
}
