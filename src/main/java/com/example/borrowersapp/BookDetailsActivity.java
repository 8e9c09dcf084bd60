/*
 * Renders one library book's detail screen from the launching intent's extras and drives the
 * borrower's actions on it: add to cart, book discussions, preview pages and reservations.
 * onCreate fills the views, disables reserving when the intent or the borrower's fetched loans
 * show this title as already borrowed, and starts a notification poll repeated every 30 seconds
 * until onDestroy. Reserving runs in order: showReservationDialog refetches available copies,
 * buildAndShowReservationDialog opens the form and fires policy, loan and reservation requests
 * that share small arrays bounding the quantity, loadDateAvailability narrows that bound per date
 * through dateCap, and reserveBook submits.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends BaseActivity and overrides its onRefreshRequested hook at the end of the class to
 * rebuild the whole screen.
 */
public class BookDetailsActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView btnMenu, ivBookCover;
    private TextView tvBookTitle, tvAuthor, tvStatusLine, tvIsbn, tvYear, tvGenre, tvDdc,
            tvAccessionDate, tvPublisher, tvEdition, tvSubject, tvShelf, tvCallNumber;
    private View layoutAvailability, layoutBookPreview, btnNotificationsFrame;
    private View layoutBookDescription;
    private TextView tvBookDescription;
    /** The currently-open book, stashed so forum controls can open a discussion about it. */
    private Book discussionBook;
    /** ISBN of the book currently shown. */
    private String currentIsbn;
    private LinearLayout llPreviewImages;
    private ImageView ivAvailIcon;
    private MaterialButton btnReserveBook, btnAddToCart;
    /**
     * Read from shared preferences in onCreate. A value of 0 skips both the already-borrowed check
     * in onCreate and the loan and reservation lookups in the reservation dialog.
     */
    private int borrowerId;
    /**
     * Copies free right now. It is seeded from the BOOK_AVAILABLE extra, replaced by
     * showReservationDialog's fresh lookup, and replaced again after a successful reservation. The
     * reserve button reads it at tap time and shows an error instead of the dialog when it is 0 or
     * less.
     */
    private int availableCopies = 0;
    private int totalCopies = 0;
    private int borrowedCopies = 0;
    /**
     * Set from the borrowing policy response. refreshExpectedReturn adds it to the pickup date and
     * treats 0 (the initial value, and the value set when the policy call fails) as an unknown
     * loan length.
     */
    private int maximumBorrowDays = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so each poll and each badge update runs there.
     */
    private final Handler pollingHandler = new Handler();
    /**
     * Kept in a field so onDestroy can cancel the pending repost, because the runnable schedules
     * itself again on every run.
     */
    private Runnable pollingRunnable;

    /** Extra cap on reservation-quantity for the selected date, from the availability
     *  forecast. MAX means "no date chosen". */
    private int dateCap = Integer.MAX_VALUE;

    /**
     * Runs in a fixed order: stored user data, view lookup, population from the intent, the
     * already-borrowed check, click listeners, and finally the notification polling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);

        // 1. Setup User Data
        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // A missing key yields 0, which this class treats as having no borrower id.
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);
        // A missing name falls back to "User". The drawer header shows this string and takes its
        // avatar initial from it.
        String fullName = sharedPref.getString("USER_NAME", "User");

        // 2. Initialize Views
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);
        ivBookCover = findViewById(R.id.ivBookCover);
        LinearLayout btnBackToSearch = findViewById(R.id.btnBackToSearch);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        tvBookTitle = findViewById(R.id.tvBookTitle);
        tvAuthor = findViewById(R.id.tvAuthor);
        tvStatusLine = findViewById(R.id.tvStatusLine);
        layoutBookDescription = findViewById(R.id.layoutBookDescription);
        tvBookDescription = findViewById(R.id.tvBookDescription);
        layoutBookPreview = findViewById(R.id.layoutBookPreview);
        llPreviewImages = findViewById(R.id.llPreviewImages);
        layoutAvailability = findViewById(R.id.layoutAvailability);
        ivAvailIcon = findViewById(R.id.ivAvailIcon);
        tvIsbn = findViewById(R.id.tvIsbn);
        tvYear = findViewById(R.id.tvYear);
        tvGenre = findViewById(R.id.tvGenre);
        tvDdc = findViewById(R.id.tvDdc);
        tvAccessionDate = findViewById(R.id.tvAccessionDate);
        tvPublisher = findViewById(R.id.tvPublisher);
        tvEdition = findViewById(R.id.tvEdition);
        tvSubject = findViewById(R.id.tvSubject);
        tvShelf = findViewById(R.id.tvShelf);
        tvCallNumber = findViewById(R.id.tvCallNumber);
        btnReserveBook = findViewById(R.id.btnReserveBook);
        btnAddToCart = findViewById(R.id.btnAddToCart);

        // 3. Populate Data safely
        Intent intent = getIntent();
        // May be null when the caller sent only the flat extras. A null book hides the discuss
        // button, leaves the preview section hidden, and leaves Add to Cart without a click
        // handler.
        Book currentBook = (Book) intent.getSerializableExtra("BOOK_OBJECT");

        if (intent != null) {
            String title = intent.getStringExtra("BOOK_TITLE");
            String author = intent.getStringExtra("BOOK_AUTHOR");
            String coverUrl = intent.getStringExtra("BOOK_COVER_URL");

            // Kept in a field because the discussion lookup, the availability refetch, the date
            // forecast and the reservation request all use this ISBN.
            currentIsbn = intent.getStringExtra("BOOK_ISBN");

            // checkValue maps null, blank and the literal text "null" to the fallback. The
            // reservation dialog later copies the title from this view, so "No Title" carries
            // through to it.
            tvBookTitle.setText(checkValue(title, "No Title"));
            tvAuthor.setText(checkValue(author, "Unknown Author"));

            // Book synopsis — hidden entirely when none was provided.
            String description = intent.getStringExtra("BOOK_DESCRIPTION");
            // The description section is left as the layout defines it when that view is missing.
            // Otherwise a whitespace-only description hides it, just as a null one does.
            if (layoutBookDescription != null) {
                if (description != null && !description.trim().isEmpty()) {
                    tvBookDescription.setText(description.trim());
                    layoutBookDescription.setVisibility(android.view.View.VISIBLE);
                } else {
                    layoutBookDescription.setVisibility(android.view.View.GONE);
                }
            }

            // A null book passes null here, which takes populateBookPreview's hide-the-section
            // path.
            populateBookPreview(currentBook != null ? currentBook.getPreviewImages() : null);
            // This call depends on currentIsbn being assigned above, because loadBookDiscussions
            // returns early when there is no ISBN.
            setupBookDiscussions(currentBook);

            // Without a URL the layout's own cover image and padding stay as they are. With a URL
            // the padding is cleared and the image is cropped to fill the view, with ic_book shown
            // while it loads and when loading fails.
            if (coverUrl != null && !coverUrl.isEmpty()) {
                ivBookCover.setPadding(0, 0, 0, 0);
                ivBookCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.get().load(coverUrl)
                        .placeholder(R.drawable.ic_book)
                        .error(R.drawable.ic_book)
                        .into(ivBookCover);
            }

            // Populate details using checkValue for robustness
            tvIsbn.setText(checkValue(currentIsbn, "N/A"));
            // Each detail row falls back to "N/A" through checkValue. A sender that passes the
            // string "null" therefore also gets "N/A".
            tvYear.setText(checkValue(intent.getStringExtra("BOOK_YEAR"), "N/A"));
            tvGenre.setText(checkValue(intent.getStringExtra("BOOK_GENRE"), "N/A"));
            tvDdc.setText(checkValue(intent.getStringExtra("BOOK_DDC"), "N/A"));
            tvAccessionDate.setText(checkValue(intent.getStringExtra("BOOK_ACCESSION_DATE"), "N/A"));
            tvPublisher.setText(checkValue(intent.getStringExtra("BOOK_PUBLISHER"), "N/A"));
            tvEdition.setText(checkValue(intent.getStringExtra("BOOK_EDITION"), "N/A"));
            tvSubject.setText(checkValue(intent.getStringExtra("BOOK_SUBJECT"), "N/A"));
            tvShelf.setText(checkValue(intent.getStringExtra("BOOK_SHELF"), "N/A"));
            tvCallNumber.setText(checkValue(intent.getStringExtra("BOOK_CALL_NUMBER"), "N/A"));

            // A missing available count defaults to 0, which takes the no-copies branch below and
            // makes the reserve button show an error when tapped.
            availableCopies = intent.getIntExtra("BOOK_AVAILABLE", 0);
            totalCopies = intent.getIntExtra("BOOK_TOTAL", 1);
            borrowedCopies = intent.getIntExtra("BOOK_BORROWED", 0);

            if (tvStatusLine != null) {
                // Picks singular or plural by count. For example, 1 gives "Available · 1 copy" and
                // 3 gives "Available · 3 copies".
                if (availableCopies > 0) {
                    tvStatusLine.setText("Available · " + availableCopies + (availableCopies == 1 ? " copy" : " copies"));
                    if (layoutAvailability != null) layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_green);
                    if (ivAvailIcon != null) { ivAvailIcon.setImageResource(R.drawable.ic_check); ivAvailIcon.setColorFilter(Color.parseColor("#167044")); }
                    tvStatusLine.setTextColor(Color.parseColor("#167044"));
                } else {
                    // Only the reserve button's label changes here; it stays enabled. Its click
                    // handler checks availableCopies and shows the error instead of opening the
                    // dialog.
                    tvStatusLine.setText("No copies available now");
                    if (btnReserveBook != null) btnReserveBook.setText("No Copies Available");
                    if (layoutAvailability != null) layoutAvailability.setBackgroundResource(R.drawable.bg_badge_soft_amber);
                    if (ivAvailIcon != null) { ivAvailIcon.setImageResource(R.drawable.ic_clock_outline); ivAvailIcon.setColorFilter(Color.parseColor("#8A5A00")); }
                    tvStatusLine.setTextColor(Color.parseColor("#8A5A00")); // amber
                }
            }
        }

        // A true flag from the caller disables reserving right away, and then no loan lookup is
        // made at all.
        boolean passedBorrowedFlag = getIntent().getBooleanExtra("BOOK_IS_BORROWED_BY_USER", false);

        if (passedBorrowedFlag) {
            // Disable the button immediately using the flag passed in the intent
            if (btnReserveBook != null) {
                // Disabling the button stops its click listener from firing, so neither the
                // availability check nor the dialog can be reached from it.
                btnReserveBook.setEnabled(false); // This stops the click
                btnReserveBook.setText("Already Borrowed");
                btnReserveBook.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E2E8F0"))); // Gray out
            }
        }
        // --- 2. SECONDARY CHECK against the borrower's current loans ---
        else if (borrowerId > 0 && tvBookTitle != null) {
            // Reached only with a stored borrower id. The response is compared against the title
            // already shown on screen, which was set earlier in onCreate.
            ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
            apiService.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
                @Override
                public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Get the list from the response object
                        List<Transaction> transactions = response.body().getBorrowedBooks();
                        if (transactions != null) {
                            // Get the title of this book page
                            String currentBookTitle = (tvBookTitle.getText() != null) ? tvBookTitle.getText().toString().toLowerCase() : "";

                            // Titles are compared in lowercase against the displayed text. A book
                            // shown with the "No Title" fallback therefore compares as "no title".
                            for (Transaction t : transactions) {
                                // Check if titles match
                                if (t.getTitle() != null && t.getTitle().toLowerCase().equals(currentBookTitle)) {
                                    // MATCH FOUND: Disable the button
                                    if (btnReserveBook != null) {
                                        btnReserveBook.setEnabled(false);
                                        btnReserveBook.setText("Already Borrowed");
                                        btnReserveBook.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#E2E8F0")));
                                    }
                                    // Leaves onResponse at the first matching loan. The button
                                    // then stays disabled until the screen is rebuilt.
                                    return; // Stop looking
                                }
                            }
                        }
                    }
                }

                // On failure the reserve button keeps whatever state onCreate gave it.
                @Override
                public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                    // Fail silently
                }
            });
        }

        if (btnBackToSearch != null) {
            // Going back simply finishes this activity and returns to the one below it on the
            // stack.
            btnBackToSearch.setOnClickListener(v -> finish());
        }
        if (btnMenu != null) btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // STRICT INVENTORY CHECK: Block dialog if currently 0 available
        if (btnReserveBook != null) {
            // availableCopies is read at tap time, so a count lowered by a later refresh blocks
            // the dialog without the listener being rebuilt.
            btnReserveBook.setOnClickListener(v -> {
                if (availableCopies <= 0) {
                    SnackbarUtil.showError(findViewById(android.R.id.content), "No copies available now. Please check back later.");
                } else {
                    showReservationDialog();
                }
            });
        }

        // Wired only when a Book object arrived, because the request needs its ISBN and the
        // success message uses its title.
        if (btnAddToCart != null && currentBook != null) {
            btnAddToCart.setOnClickListener(v -> {
                // Disabled while the request is in flight so extra taps do not send more adds.
                // Both callbacks restore the button's label and enabled state.
                btnAddToCart.setEnabled(false);
                btnAddToCart.setText("Adding...");

                ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
                // Every tap adds exactly one copy of this ISBN to the cart.
                CartAddRequest req = new CartAddRequest(currentBook.getIsbn(), 1);

                api.addToCart(req).enqueue(new Callback<CartAddResponse>() {
                    @Override
                    public void onResponse(Call<CartAddResponse> call, Response<CartAddResponse> response) {
                        btnAddToCart.setEnabled(true);
                        btnAddToCart.setText("Add to Cart");
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // The cart badge is refreshed only after the server reports success in
                            // the response body.
                            refreshCartBadge();
                            SnackbarUtil.showSuccess(findViewById(android.R.id.content), "\"" + currentBook.getTitle() + "\" added to cart");
                        } else {
                            // A message inside the response body is preferred. Otherwise
                            // ApiErrorUtil reads one from the response, with "Could not add to
                            // cart." as the fallback text.
                            String errMsg = (response.body() != null && response.body().getMessage() != null)
                                    ? response.body().getMessage()
                                    : ApiErrorUtil.extractMessage(response, "Could not add to cart.");
                            SnackbarUtil.showError(findViewById(android.R.id.content), errMsg);
                        }
                    }

                    @Override
                    public void onFailure(Call<CartAddResponse> call, Throwable t) {
                        btnAddToCart.setEnabled(true);
                        btnAddToCart.setText("Add to Cart");
                        SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
                    }
                });
            });
        }

        // Notifications — shared NotificationHelper.
        if (btnNotificationsFrame != null) {
            // Passes updateNotifBadge as the callback, so the badge also reflects counts seen
            // through the notifications popup, not just those from polling.
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(
                    this, v, borrowerId, this::updateNotifBadge));
        }

        if (navigationView != null) {
            // The header is filled before the item listener is set. Both need navigationView,
            // which this block has already checked.
            setupNavigationHeader(fullName);
            // Each menu pick navigates (or logs out) and then closes the drawer. Returning true
            // tells NavigationView to show the item as selected.
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            });
        }

        // Starts after every view and listener exists, because the first fetch is posted straight
        // away and may update the badge view.
        startNotificationPolling();
    }

    /**
     * Returns the fallback for null, blank or "null" in any case, so "NULL" and "  " both give the
     * default. Any other value is returned untrimmed, for example " 2019 " stays as it is.
     */
    private String checkValue(String value, String defaultValue) {
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) return defaultValue;
        return value;
    }

    // ------- Book-tagged discussions ------

    /** Wire the "Discuss this book" entry point + load discussions already tagged to this book. */
    private void setupBookDiscussions(Book book) {
        // Stored in a field that the click handler reads, passing the Book to the forum screen as
        // the DISCUSS_BOOK extra.
        discussionBook = book;
        View btnDiscuss = findViewById(R.id.btnDiscussThisBook);
        if (btnDiscuss != null) {
            // The discuss entry point is shown only when a Book object exists. The discussion list
            // below still loads from the ISBN alone.
            btnDiscuss.setVisibility(book != null ? View.VISIBLE : View.GONE);
            btnDiscuss.setOnClickListener(v -> {
                Intent intent = new Intent(this, DiscussionForumActivity.class);
                intent.putExtra("DISCUSS_BOOK", discussionBook);
                startActivity(intent);
            });
        }
        // Runs even when the book is null, because loadBookDiscussions keys on currentIsbn rather
        // than on the Book object.
        loadBookDiscussions();
    }

    /** Fetch this book's related discussion posts from the backend (by ISBN) — always fresh, no cache. */
    private void loadBookDiscussions() {
        LinearLayout container = findViewById(R.id.llBookDiscussions);
        TextView tvCount = findViewById(R.id.tvBookDiscussionCount);
        TextView tvEmpty = findViewById(R.id.tvNoBookDiscussions);
        // Returns before any network call when the list container is absent or there is no ISBN.
        // The count and empty label then keep their layout defaults.
        if (container == null || currentIsbn == null || currentIsbn.trim().isEmpty()) return;

        // Shows two skeleton rows until the response arrives, and each callback clears them.
        SkeletonUtil.showInContainer(container, R.layout.item_skeleton_row, 2);

        ApiService api = RetrofitClient.getClient(this).create(ApiService.class);
        api.getForumPostsForBook(currentIsbn).enqueue(new Callback<ForumListResponse>() {
            @Override
            public void onResponse(Call<ForumListResponse> call, Response<ForumListResponse> response) {
                // Responses that arrive while the activity is finishing are ignored, so no rows
                // are built for a closing screen.
                if (isFinishing()) return;
                // A failed response, or one with no body or no posts, is shown as an empty list.
                // That gives "0 discussions about this book" with the empty label visible.
                List<ForumPost> posts = (response.isSuccessful() && response.body() != null && response.body().getPosts() != null)
                        ? response.body().getPosts() : new ArrayList<>();

                tvCount.setText(posts.size() + (posts.size() == 1 ? " discussion" : " discussions") + " about this book");
                tvEmpty.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);

                // Removes the skeleton rows before adding the real ones, so exactly one row
                // remains per post.
                container.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(BookDetailsActivity.this);
                for (ForumPost post : posts) {
                    // Inflated with attachToRoot set to false so the container's layout params
                    // apply, then added explicitly at the end of the loop.
                    View row = inflater.inflate(R.layout.item_book_discussion_row, container, false);
                    ((TextView) row.findViewById(R.id.tvBookDiscussionTitle)).setText(post.getTitle());
                    ((TextView) row.findViewById(R.id.tvBookDiscussionMeta)).setText(
                            "by " + post.getAuthorName() + " • " + NotificationHelper.formatRelativeTime(post.getCreatedAt()));
                    // Replies use singular or plural by count. For example, 1 gives "1 reply" and
                    // 0 gives "0 replies".
                    int replies = post.getCommentCount();
                    ((TextView) row.findViewById(R.id.tvBookDiscussionReplies)).setText(
                            replies + (replies == 1 ? " reply" : " replies"));
                    ((TextView) row.findViewById(R.id.tvBookDiscussionAvatar)).setText(AvatarUtil.initial(post.getAuthorName()));
                    AvatarUtil.bindPhoto((ImageView) row.findViewById(R.id.ivBookDiscussionAvatarPhoto), post.getAuthorPhotoUrl());

                    // Each row opens the discussion details screen, passing the post itself as the
                    // DISCUSSION_DATA extra.
                    row.setOnClickListener(v -> {
                        Intent intent = new Intent(BookDetailsActivity.this, DiscussionDetailsActivity.class);
                        intent.putExtra("DISCUSSION_DATA", post);
                        startActivity(intent);
                    });
                    container.addView(row);
                }
            }

            @Override
            public void onFailure(Call<ForumListResponse> call, Throwable t) {
                // On failure the skeleton is cleared and the count label shows the error. The
                // empty label keeps its previous visibility.
                container.removeAllViews();
                if (tvCount != null) tvCount.setText("Couldn't load discussions.");
            }
        });
    }

    /** Show the "Available Book Preview" section only when preview images exist. */
    private void populateBookPreview(List<String> imageUrls) {
        // Returns without changes when either preview view is missing from the layout.
        if (layoutBookPreview == null || llPreviewImages == null) return;
        // Clears old thumbnails first so repeated calls do not stack duplicates.
        llPreviewImages.removeAllViews();

        if (imageUrls == null || imageUrls.isEmpty()) {
            layoutBookPreview.setVisibility(View.GONE);
            return;
        }

        // Keep only non-empty URLs so the viewer's list matches the thumbnails exactly.
        ArrayList<String> shownUrls = new ArrayList<>();
        for (String url : imageUrls) {
            if (url != null && !url.isEmpty()) shownUrls.add(url);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Thumbnail labels are 1-based while the viewer index is 0-based. For example, the third
        // URL reads "Page 3" and opens the viewer at index 2.
        for (int i = 0; i < shownUrls.size(); i++) {
            View thumb = inflater.inflate(R.layout.item_preview_thumbnail, llPreviewImages, false);
            ImageView img = thumb.findViewById(R.id.imgPreviewThumb);
            View frame = thumb.findViewById(R.id.frameThumb);
            TextView tvLabel = thumb.findViewById(R.id.tvThumbLabel);
            if (tvLabel != null) tvLabel.setText("Page " + (i + 1));

            Picasso.get().load(shownUrls.get(i))
                    .placeholder(R.drawable.ic_book)
                    .error(R.drawable.ic_book)
                    .into(img);

            // A final copy of the loop index, so each click handler keeps its own position.
            final int index = i;
            // Every thumbnail passes the same filtered list, so the viewer's pages line up with
            // the thumbnails.
            frame.setOnClickListener(v -> openPreviewViewer(shownUrls, index));
            llPreviewImages.addView(thumb);
        }
        // A list made only of null or empty URLs passes the earlier emptiness check but still ends
        // up hidden here.
        layoutBookPreview.setVisibility(shownUrls.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Open the viewer for the book's preview pages. */
    private void openPreviewViewer(ArrayList<String> imageUrls, int startIndex) {
        // Hands the viewer the whole filtered URL list and the tapped position under the
        // PREVIEW_IMAGE_URLS and PREVIEW_START_INDEX extras.
        Intent intent = new Intent(this, BookPreviewViewerActivity.class);
        intent.putStringArrayListExtra("PREVIEW_IMAGE_URLS", imageUrls);
        intent.putExtra("PREVIEW_START_INDEX", startIndex);
        startActivity(intent);
    }

    private void setupNavigationHeader(String fullName) {
        // Needs at least one header view. Otherwise the drawer keeps its layout's header text and
        // has no close handler.
        if (navigationView != null && navigationView.getHeaderCount() > 0) {
            View headerView = navigationView.getHeaderView(0);
            TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
            TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);
            if (tvNavUserName != null) tvNavUserName.setText(fullName);
            // The avatar shows the name's first character in uppercase; for example, the default
            // "User" gives "U". An empty name leaves the avatar text unchanged.
            if (tvNavAvatar != null && !fullName.isEmpty()) tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase());
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
        }
    }

    /**
     * The first fetch runs as soon as the main looper handles the post, and then every 30000 ms
     * after that.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(
                        BookDetailsActivity.this, borrowerId, count -> updateNotifBadge(count));
                // Each run queues the next one before the fetch result arrives, so the interval
                // does not depend on how long the network takes.
                pollingHandler.postDelayed(this, 30000); // 30 seconds
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Any count of 0 or less hides the badge. INVISIBLE, rather than GONE, keeps its space in the
     * layout.
     */
    private void updateNotifBadge(int count) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (count > 0) {
                tvNotifBadge.setVisibility(android.view.View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(count));
            } else {
                tvNotifBadge.setVisibility(android.view.View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the queued runnable ends the self-reposting chain. Without this, polling would
        // go on after the screen is destroyed and keep the activity referenced.
        if (pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    private void handleNavigation(int itemId) {
        // Logout is handed to LogoutHelper and does not finish this screen here.
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
            return;
        }
        // An item id that matches none of the branches leaves dest null, so nothing happens apart
        // from the drawer closing.
        Class<?> dest = null; String filter = null;
        if (itemId == R.id.nav_dashboard) dest = DashboardActivity.class;
        else if (itemId == R.id.nav_opac) dest = OpacActivity.class;
        else if (itemId == R.id.nav_account) dest = BorrowerAccountActivity.class;
        else if (itemId == R.id.nav_ebook) dest = EBookSharingActivity.class;
        else if (itemId == R.id.nav_forum) dest = DiscussionForumActivity.class;
        else if (itemId == R.id.nav_borrowed_books) { dest = TransactionsActivity.class; filter = "BORROWED"; }
        else if (itemId == R.id.nav_my_reservations) { dest = TransactionsActivity.class; filter = "RESERVATION"; }
        else if (itemId == R.id.nav_reports) dest = LostDamageReportsActivity.class;
        else if (itemId == R.id.nav_fines) dest = OverdueFinesActivity.class;
        else if (itemId == R.id.nav_recommendations) dest = RecommendationsActivity.class;
        else if (itemId == R.id.nav_cart) dest = MyCartActivity.class;
        if (dest != null) {
            Intent i = new Intent(BookDetailsActivity.this, dest);
            if (filter != null) i.putExtra("FILTER", filter);
            // Finishes this screen after starting the destination, so back does not return to this
            // book.
            startActivity(i);
            finish();
        }
    }

    /**
     * Without an ISBN the dialog opens on the cached count. Otherwise the book is fetched again
     * first, so the dialog's quantity bound starts from the current number of free copies.
     */
    private void showReservationDialog() {
        if (currentIsbn == null || currentIsbn.trim().isEmpty()) {
            buildAndShowReservationDialog(availableCopies);
            return;
        }

        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        api.getBooks(currentIsbn).enqueue(new Callback<BookResponse>() {
            @Override
            public void onResponse(Call<BookResponse> call, Response<BookResponse> response) {
                // Starts from the cached count, so a response with no matching ISBN leaves the
                // value unchanged.
                int latestAvailable = availableCopies;
                try {
                    if (response.isSuccessful() && response.body() != null
                            && response.body().getBooks() != null
                            && response.body().getBooks().getData() != null
                            && !response.body().getBooks().getData().isEmpty()) {
                        for (Book b : response.body().getBooks().getData()) {
                            // ISBNs are compared case-insensitively and the first match wins when
                            // the search returns several books.
                            if (b.getIsbn() != null && b.getIsbn().equalsIgnoreCase(currentIsbn)) {
                                latestAvailable = b.getAvailableCopies();
                                break;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Written back to the field so the reserve button's next tap checks the same fresh
                // value.
                availableCopies = latestAvailable;
                buildAndShowReservationDialog(latestAvailable);
            }

            @Override
            public void onFailure(Call<BookResponse> call, Throwable t) {
                // On a network failure the dialog still opens, using the count received earlier.
                buildAndShowReservationDialog(availableCopies);
            }
        });
    }

    /**
     * currentAvailable is fixed for this dialog. Later changes to the field do not alter the bound
     * used inside it.
     */
    private void buildAndShowReservationDialog(int currentAvailable) {
        // Clears any cap left over from an earlier dialog's date before the quantity bound is
        // first computed.
        dateCap = Integer.MAX_VALUE;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_reserve_book, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView).create();
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the dialog frame.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Bind dialog views
        ImageView btnClose = dialogView.findViewById(R.id.btnClose);
        TextView tvDialogBookTitle = dialogView.findViewById(R.id.tvDialogBookTitle);
        TextView tvDialogISBN = dialogView.findViewById(R.id.tvDialogISBN);
        TextView tvDialogAvailableCopies = dialogView.findViewById(R.id.tvDialogAvailableCopies);
        TextView tvSummaryBookTitle = dialogView.findViewById(R.id.tvSummaryBookTitle);
        ImageView btnMinus = dialogView.findViewById(R.id.btnMinus);
        ImageView btnPlus = dialogView.findViewById(R.id.btnPlus);
        TextView tvQuantity = dialogView.findViewById(R.id.tvQuantity);
        TextView tvMaxAllowed = dialogView.findViewById(R.id.tvMaxAllowed);
        TextView tvCurrentlyBorrowed = dialogView.findViewById(R.id.tvCurrentlyBorrowed);
        TextView tvActiveReservations = dialogView.findViewById(R.id.tvActiveReservations);
        TextView tvRemainingAllowed = dialogView.findViewById(R.id.tvRemainingAllowed);
        View btnSelectDate = dialogView.findViewById(R.id.btnSelectDate);
        TextView tvSelectedDate = dialogView.findViewById(R.id.tvSelectedDate);
        Spinner spinnerPickupTime = dialogView.findViewById(R.id.spinnerPickupTime);
        TextView tvExpectedReturnDate = dialogView.findViewById(R.id.tvExpectedReturnDate);

        // Single-element arrays serve as mutable state that the lambdas and async callbacks below
        // all read and update. Quantity starts at 1.
        int[] quantity = {1};

        // 3 is the limit unless the layout's tvMaxAllowed text parses as an integer. For example,
        // text "5" gives 5, while non-numeric text leaves 3.
        int maxAllowed = 3;
        if (tvMaxAllowed != null) {
            try {
                maxAllowed = Integer.parseInt(tvMaxAllowed.getText().toString());
            } catch (Exception ignored) {}
        }
        // Shared counters: the bound on quantity, the borrower's remaining allowance, the limit,
        // current loans and active reservations. Three async callbacks recompute them from each
        // other, in whatever order the responses arrive.
        final int[] maxReserveQuantity = {0};
        final int[] remainingAllowed = {0};
        final int[] maxAllowedFinal = {maxAllowed};
        final int[] currentlyBorrowed = {0};
        final int[] activeReservations = {0};

        // Initialize remaining quantity allowed and max quantity reserve (so we can use them before borrower fetch completes)
        remainingAllowed[0] = Math.max(0, maxAllowedFinal[0]);
        // The bound is max(0, min(available, remaining, dateCap)). For example, 2 copies,
        // remaining 3 and no date chosen give 2.
        maxReserveQuantity[0] = Math.max(0, Math.min(Math.min(currentAvailable, remainingAllowed[0]), dateCap));

        // Set once the policy response carries all three borrower counts. After that, the loan and
        // reservation callbacks skip their updates; responses that arrived earlier are overwritten
        // by the server's counts.
        final boolean[] serverCounts = {false};

        // Starts at the current moment. Picking a date overwrites only year, month and day, and
        // the date-only formatter ignores the time part.
        Calendar selectedCalendar = Calendar.getInstance();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat time24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Tells the policy callback whether a pickup date already exists whose return date must be
        // recomputed.
        final boolean[] dateSelected = {false};

        // Fetch library-wide borrowing policy (max days, max books allowed per borrower)
        ApiService policyApiService = RetrofitClient.getClient(this).create(ApiService.class);
        Call<BorrowingPolicyResponse> borrowingPolicy = policyApiService.getBorrowingPolicy();

        // Retrofit delivers this callback on the main thread, so it cannot run until this method
        // has returned and the dialog is showing.
        Callback policyCallback = new Callback<BorrowingPolicyResponse>() {
            @Override
            public void onResponse(Call<BorrowingPolicyResponse> call, Response<BorrowingPolicyResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // apply the policy and refresh the pickup time spinner
                    ReservationTimeUtil.applyPolicy(response.body());
                    ReservationTimeUtil.refreshSpinner(BookDetailsActivity.this, spinnerPickupTime);

                    // Stored in the field, so both an existing date and later date picks compute
                    // their return date from it.
                    maximumBorrowDays = response.body().getMaximumBorrowDays();

                    // If a date was picked before the policy arrived, its expected return date is
                    // recomputed now that the loan length is known.
                    if (dateSelected[0]) {
                        refreshExpectedReturn(dialogView, selectedCalendar, tvExpectedReturnDate, sdfDate);
                    }

                    int maximumBooks = response.body().getMaximumBooks();
                    // A positive limit replaces the default. For example, limit 5 with 1 loan and
                    // 1 reservation counted so far gives remaining 3; with 2 copies the bound
                    // becomes 2.
                    if (maximumBooks > 0) {
                        maxAllowedFinal[0] = maximumBooks;
                        if (tvMaxAllowed != null) tvMaxAllowed.setText(String.valueOf(maxAllowedFinal[0]));

                        // Recalculate remaining, quantity limits and update UI
                        remainingAllowed[0] = Math.max(0, maxAllowedFinal[0] - (currentlyBorrowed[0] + activeReservations[0]));
                        maxReserveQuantity[0] = Math.max(0, Math.min(Math.min(currentAvailable, remainingAllowed[0]), dateCap));
                        if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));
                        // Only the plus button is updated here. The confirm step checks the
                        // quantity against the bound again before submitting.
                        if (btnPlus != null) btnPlus.setEnabled(quantity[0] < maxReserveQuantity[0]);
                    }

                    // Populate borrower-specific counts from the borrowingPolicy endpoint when available
                    BorrowingPolicyResponse bp = response.body();
                    // All three counts must be present. Remaining then comes straight from the
                    // server instead of being derived from the limit; a server value of -1 is
                    // stored as 0.
                    if (bp.getRemainingAllowed() != null && bp.getCurrentlyBorrowed() != null && bp.getActiveReservations() != null) {
                        serverCounts[0] = true;
                        currentlyBorrowed[0] = bp.getCurrentlyBorrowed();
                        activeReservations[0] = bp.getActiveReservations();
                        remainingAllowed[0] = Math.max(0, bp.getRemainingAllowed());

                        maxReserveQuantity[0] = Math.max(0, Math.min(Math.min(currentAvailable, remainingAllowed[0]), dateCap));

                        if (tvCurrentlyBorrowed != null) tvCurrentlyBorrowed.setText(String.valueOf(currentlyBorrowed[0]));
                        if (tvActiveReservations != null) tvActiveReservations.setText(String.valueOf(activeReservations[0]));
                        if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));
                        if (btnPlus != null) btnPlus.setEnabled(quantity[0] < maxReserveQuantity[0]);
                    }
                }
            }

            @Override
            public void onFailure(Call<BorrowingPolicyResponse> call, Throwable t) {
                // Leaves the loan length at 0, so any return date shows "Unable to determine
                // return date".
                maximumBorrowDays = 0;
            }
        };
        borrowingPolicy.enqueue(policyCallback);

        // Populate details
        if (tvDialogBookTitle != null) tvDialogBookTitle.setText(tvBookTitle.getText());
        if (tvSummaryBookTitle != null) tvSummaryBookTitle.setText(tvBookTitle.getText());
        if (tvDialogISBN != null) tvDialogISBN.setText(String.format("ISBN: %s", tvIsbn.getText()));
        if (tvDialogAvailableCopies != null) tvDialogAvailableCopies.setText(String.format("Available: %s", String.valueOf(currentAvailable)));

        // Force update the available copies field in data card
        EditText etAvailableCopies = dialogView.findViewById(R.id.etAvailableCopies);
        if (etAvailableCopies != null) {
            etAvailableCopies.setText(String.valueOf(currentAvailable));
        }

        // Shows the starting values: the limit, 0 loans, 0 reservations and remaining equal to the
        // limit. The callbacks overwrite these as responses arrive.
        if (tvMaxAllowed != null) tvMaxAllowed.setText(String.valueOf(maxAllowedFinal[0]));
        if (tvCurrentlyBorrowed != null) tvCurrentlyBorrowed.setText(String.valueOf(currentlyBorrowed[0]));
        if (tvActiveReservations != null) tvActiveReservations.setText(String.valueOf(activeReservations[0]));
        if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));

        // Try to fetch user's active loans and reservations, but keep everything responsive!
        if (borrowerId > 0) {
            // Both fallback lookups need a borrower id. Without one, only the policy response can
            // change the counts.
            ApiService apiService = RetrofitClient.getClient().create(ApiService.class);

            // 1. Fetch borrowed list as fallback
            Call<BorrowedBooksResponse> borrowedBooks = apiService.getBorrowedBooks();
            borrowedBooks.enqueue(new Callback<BorrowedBooksResponse>() {
                @Override
                public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                    // Applied only while serverCounts is false, so the policy's own borrower
                    // counts take precedence over this list.
                    if (response.isSuccessful() && response.body() != null && !serverCounts[0]) {
                        BorrowedBooksResponse borrowedResponse = response.body();
                        List<Transaction> transactions = borrowedResponse.getBorrowedBooks();
                        if (transactions != null) {
                            // Counts each returned transaction as one borrowed book.
                            currentlyBorrowed[0] = transactions.size();
                            if (tvCurrentlyBorrowed != null) tvCurrentlyBorrowed.setText(String.valueOf(currentlyBorrowed[0]));

                            remainingAllowed[0] = Math.max(0, maxAllowedFinal[0] - (currentlyBorrowed[0] + activeReservations[0]));
                            maxReserveQuantity[0] = Math.max(0, Math.min(Math.min(currentAvailable, remainingAllowed[0]), dateCap));
                            if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));

                            // When the new bound falls below the chosen quantity, the quantity
                            // drops to the bound but never below 1. With a bound of 0 it stays at
                            // 1, and confirm is then refused.
                            if (quantity[0] > maxReserveQuantity[0]) {
                                quantity[0] = Math.max(1, maxReserveQuantity[0]);
                                if (tvQuantity != null) tvQuantity.setText(String.valueOf(quantity[0]));
                            }
                            if (btnPlus != null) btnPlus.setEnabled(quantity[0] < maxReserveQuantity[0]);
                        }
                    }
                }
                @Override
                public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                    // Fail silently, keep the dialog responsive
                }
            });

            // 2. Fetch reservations list as fallback
            Call<List<Transaction>> myReservations = apiService.getMyReservations(borrowerId);
            myReservations.enqueue(new Callback<List<Transaction>>() {
                @Override
                public void onResponse(Call<List<Transaction>> call, Response<List<Transaction>> response) {
                    if (response.isSuccessful() && response.body() != null && !serverCounts[0]) {
                        int countReservations = 0;
                        for (Transaction r : response.body()) {
                            // Any status text containing "pending" or "ready", in any case, counts
                            // as active. Each adds its quantity, so one pending reservation for 2
                            // copies adds 2.
                            String st = (r.getStatusText() != null) ? r.getStatusText().toLowerCase() : "";
                            if (st.contains("pending") || st.contains("ready")) {
                                countReservations += r.getQuantity();
                            }
                        }
                        activeReservations[0] = countReservations;
                        if (tvActiveReservations != null) tvActiveReservations.setText(String.valueOf(activeReservations[0]));

                        remainingAllowed[0] = Math.max(0, maxAllowedFinal[0] - (currentlyBorrowed[0] + activeReservations[0]));
                        maxReserveQuantity[0] = Math.max(0, Math.min(Math.min(currentAvailable, remainingAllowed[0]), dateCap));
                        if (tvRemainingAllowed != null) tvRemainingAllowed.setText(String.valueOf(remainingAllowed[0]));

                        if (quantity[0] > maxReserveQuantity[0]) {
                            quantity[0] = Math.max(1, maxReserveQuantity[0]);
                            if (tvQuantity != null) tvQuantity.setText(String.valueOf(quantity[0]));
                        }
                        if (btnPlus != null) btnPlus.setEnabled(quantity[0] < maxReserveQuantity[0]);
                    }
                }
                @Override
                public void onFailure(Call<List<Transaction>> call, Throwable t) {
                    // Fail silently
                }
            });
        }

        // Quantity Listeners — + enforces the recomputed cap on every tap
        if (btnMinus != null) btnMinus.setOnClickListener(v -> {
            // The quantity never goes below 1. Each decrement updates both the counter and the
            // summary card.
            if (quantity[0] > 1) {
                quantity[0]--;
                tvQuantity.setText(String.valueOf(quantity[0]));

                // Update Summary card dynamically
                TextView tvSummaryQuantity = dialogView.findViewById(R.id.tvSummaryQuantity);
                if (tvSummaryQuantity != null) {
                    tvSummaryQuantity.setText(String.valueOf(quantity[0]));
                }

                // Lowering the quantity may bring it back under the bound, so plus is re-enabled
                // here.
                if (btnPlus != null) btnPlus.setEnabled(quantity[0] < maxReserveQuantity[0]);
            }
        });
        if (btnPlus != null) btnPlus.setOnClickListener(v -> {
            // Compares against the bound at tap time, which the async callbacks may have changed
            // since the dialog opened.
            if (quantity[0] < maxReserveQuantity[0]) {
                quantity[0]++;
                tvQuantity.setText(String.valueOf(quantity[0]));

                // Update Summary card dynamically
                TextView tvSummaryQuantity = dialogView.findViewById(R.id.tvSummaryQuantity);
                if (tvSummaryQuantity != null) {
                    tvSummaryQuantity.setText(String.valueOf(quantity[0]));
                }

                if (btnPlus != null) btnPlus.setEnabled(quantity[0] < maxReserveQuantity[0]);
            } else {
                // At the bound the tap only shows an error and disables plus until a callback or
                // minus enables it again.
                SnackbarUtil.showError(dialogView, "Cannot reserve more than your remaining allowance");
                if (btnPlus != null) btnPlus.setEnabled(false);
            }
        });

        // Date Selection
        if (btnSelectDate != null) btnSelectDate.setOnClickListener(v -> {
            // allOf accepts only dates that pass all three validators, so Sundays are always
            // greyed out, together with whatever the two pickup-window validators reject.
            CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder()
                    .setValidator(
                            CompositeDateValidator.allOf(
                                    Arrays.asList(
                                            ReservationTimeUtil.earliestPickupDateValidator(),
                                            ReservationTimeUtil.latestPickupDateValidator(),
                                            new NotSundayDateValidator()
                                    )
                            )
                    );
            MaterialDatePicker<Long> datePicker = MaterialDatePicker.Builder.datePicker()
                    .setTitleText("Select Pickup Date")
                    .setCalendarConstraints(constraintsBuilder.build())
                    .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                    .build();
            datePicker.addOnPositiveButtonClickListener(selection -> {
                // Convert UTC selection to local calendar date
                Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // The picker returns midnight UTC of the chosen day. Reading year, month and day
                // in UTC and copying them into the local calendar keeps the same calendar date in
                // time zones behind UTC, where converting the instant directly would give the
                // previous day.
                utcCal.setTimeInMillis(selection);
                selectedCalendar.set(Calendar.YEAR, utcCal.get(Calendar.YEAR));
                selectedCalendar.set(Calendar.MONTH, utcCal.get(Calendar.MONTH));
                selectedCalendar.set(Calendar.DAY_OF_MONTH, utcCal.get(Calendar.DAY_OF_MONTH));
                dateSelected[0] = true;
                // This text is what confirm later reads and sends as the pickup date, in
                // yyyy-MM-dd form.
                tvSelectedDate.setText(sdfDate.format(selectedCalendar.getTime()));
                tvSelectedDate.setTextColor(Color.parseColor("#0F172A"));

                // Update Summary pickup date dynamically
                TextView tvSummaryPickupDate = dialogView.findViewById(R.id.tvSummaryPickupDate);
                if (tvSummaryPickupDate != null) {
                    tvSummaryPickupDate.setText(sdfDate.format(selectedCalendar.getTime()));
                }

                // The return date is refreshed first. The forecast then resets and re-derives the
                // cap for the new date asynchronously.
                refreshExpectedReturn(dialogView, selectedCalendar, tvExpectedReturnDate, sdfDate);
                // Refresh the date-specific capacity breakdown + cap for the new date
                loadDateAvailability(dialogView, selectedCalendar,
                        quantity, maxReserveQuantity, remainingAllowed, currentAvailable);
            });
            datePicker.show(getSupportFragmentManager(), "PICKUP_DATE_PICKER");
        });

        // Pickup Time Spinner
        List<String> timeSlots = ReservationTimeUtil.pickupTimeOptions(this);
        // Index 0 of the options is the hint entry, which the listener and the confirm check treat
        // as no time chosen.
        spinnerPickupTime.setAdapter(new WebSelectAdapter(this, spinnerPickupTime, timeSlots, true, R.layout.spinner_item));
        WebSelectAdapter.openBelow(spinnerPickupTime, (View) spinnerPickupTime.getParent());
        spinnerPickupTime.setSelection(0);

        spinnerPickupTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Enforce the lunch-break guard: the hint (index 0) is always allowed.
                if (position != 0) {
                    String selected = parent.getItemAtPosition(position).toString();
                    // Choosing 12:00 PM shows the lunch-break error and resets the spinner to the
                    // hint. That reset triggers this listener again with position 0.
                    if ("12:00 PM".equals(selected)) {
                        SnackbarUtil.showError(dialogView,
                                "The library is closed for lunch break (12:00 PM - 1:00 PM). Please choose another pickup time.");
                        spinnerPickupTime.setSelection(0);
                        return;
                    }
                }
                // Clears the red tint that a failed confirm may have applied once a real time is
                // chosen.
                if (position != 0) spinnerPickupTime.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));

                // Update selected pick-up time summary
                TextView tvSummaryPickupTime = dialogView.findViewById(R.id.tvSummaryPickupTime);
                if (tvSummaryPickupTime != null && position != 0) {
                    tvSummaryPickupTime.setText(parent.getItemAtPosition(position).toString());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());

        // Final Confirmation Step
        MaterialButton btnConfirm = dialogView.findViewById(R.id.btnConfirmReservation);
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(v -> {
                String selectedDate = tvSelectedDate != null ? tvSelectedDate.getText().toString() : "";
                // A date counts as missing only for empty text or the two placeholder strings. Any
                // other text, including the picked yyyy-MM-dd date, is accepted.
                boolean isDateMissing = selectedDate.isEmpty() || selectedDate.equals("mm/dd/yyyy") || selectedDate.equals("dd/mm/yyyy");
                boolean isTimeMissing = spinnerPickupTime.getSelectedItemPosition() == 0;

                if (isDateMissing && isTimeMissing) {
                    if (tvSelectedDate != null) tvSelectedDate.setTextColor(Color.parseColor("#DC2626"));
                    spinnerPickupTime.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
                    SnackbarUtil.showError(dialogView, "Please select pick-up date and time");
                    return;
                } else if (isDateMissing) {
                    if (tvSelectedDate != null) tvSelectedDate.setTextColor(Color.parseColor("#DC2626"));
                    SnackbarUtil.showError(dialogView, "Please select pick-up date");
                    return;
                } else if (isTimeMissing) {
                    spinnerPickupTime.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
                    SnackbarUtil.showError(dialogView, "Please select pick-up time");
                    return;
                }

                // Final safety re-check against freshest counts before allowing confirm
                if (remainingAllowed[0] <= 0) {
                    // Blocks confirming when the freshest remaining allowance is 0, even with a
                    // quantity of 1.
                    SnackbarUtil.showError(dialogView, "You have reached your maximum allowed loans/reservations.");
                    return;
                }
                // A quantity above the bound is refused, for example after a forecast lowered the
                // bound to 0 while the quantity stayed at 1.
                if (quantity[0] > maxReserveQuantity[0]) {
                    SnackbarUtil.showError(dialogView, "Requested quantity exceeds your remaining allowance.");
                    return;
                }

                // The selected option is passed through as text. reserveBook parses it with the
                // "hh:mm a" pattern.
                String pickupTime = spinnerPickupTime.getSelectedItem().toString();
                String titleStr = tvDialogBookTitle != null ? tvDialogBookTitle.getText().toString() : (tvBookTitle != null ? tvBookTitle.getText().toString() : "this book");

                // Example message: Reserve "Title" on the chosen date at 10:00 AM for 2 item(s)?
                String confirmMsg = String.format("Reserve \"%s\" on %s at %s for %d item(s)?",
                        titleStr, selectedDate, pickupTime, quantity[0]);

                new AlertDialog.Builder(this).setTitle("Confirm Reservation").setMessage(confirmMsg)
                        .setPositiveButton("Confirm", (d, w) -> { btnConfirm.setEnabled(false); reserveBook(currentIsbn, quantity[0], selectedDate, pickupTime, dialog); })
                        .setNegativeButton("Cancel", null).show();
            });
        }

        dialog.show();
    }

    /**
     * Call the per-book availability forecast endpoint for the chosen pick-up date
     * and cap the reservation quantity to the copies available on that date.
     */
    private void loadDateAvailability(View dialogView, Calendar selectedCalendar,
                                      int[] quantity, int[] maxReserveQuantity,
                                      int[] remainingAllowed, int currentAvailable) {
        // Forecast state is read from the dialog's views, and the quantity arrays are shared with
        // buildAndShowReservationDialog's listeners.
        TextView tvForecast = dialogView.findViewById(R.id.tvDateAvailability);
        View confirmBtn = dialogView.findViewById(R.id.btnConfirmReservation);
        // Resets the cap and re-enables confirm so a rejection or a zero count for a previous date
        // does not carry over.
        dateCap = Integer.MAX_VALUE;
        if (confirmBtn != null) confirmBtn.setEnabled(true);
        // Without a forecast view, no request is made and the cap stays at MAX for this date.
        if (tvForecast == null) return;

        tvForecast.setTextColor(Color.parseColor("#64748B"));
        tvForecast.setText("Checking availability…");

        // Locale.US keeps the request date in ASCII digits whatever the device's language.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selectedCalendar.getTime());
        ApiService api = RetrofitClient.getClient().create(ApiService.class);
        api.getAvailability(currentIsbn, date).enqueue(new Callback<AvailabilityResponse>() {
            @Override
            public void onResponse(Call<AvailabilityResponse> call,
                                   Response<AvailabilityResponse> response) {
                AvailabilityResponse body = response.body();
                // Any unusable response leaves the cap at MAX and confirm enabled, and tells the
                // user that the library will confirm at reservation time.
                if (!response.isSuccessful() || body == null || !body.success || body.items == null || body.items.isEmpty()) {
                    tvForecast.setText("Availability could not be checked; the library will confirm when you reserve.");
                    return;
                }
                // Only the first forecast item is read, because the request is for a single ISBN.
                AvailabilityResponse.Item it = body.items.get(0);
                if (it.dateError != null) { // date rejected — block confirm
                    tvForecast.setTextColor(Color.parseColor("#DC2626"));
                    tvForecast.setText(it.dateError);
                    if (confirmBtn != null) confirmBtn.setEnabled(false);
                    return;
                }
                // Cap reservations to the forecast (and the borrower's remaining allowance).
                dateCap = Math.max(0, it.available);
                // Example: 4 copies, remaining 3, forecast 1 gives bound min(4, 3, 1) = 1, so a
                // quantity of 2 drops to 1 and plus becomes disabled.
                maxReserveQuantity[0] = Math.max(0, Math.min(Math.min(currentAvailable, remainingAllowed[0]), dateCap));
                if (quantity[0] > maxReserveQuantity[0]) {
                    quantity[0] = Math.max(1, maxReserveQuantity[0]);
                    TextView tvQuantity = dialogView.findViewById(R.id.tvQuantity);
                    TextView tvSummaryQuantity = dialogView.findViewById(R.id.tvSummaryQuantity);
                    if (tvQuantity != null) tvQuantity.setText(String.valueOf(quantity[0]));
                    if (tvSummaryQuantity != null) tvSummaryQuantity.setText(String.valueOf(quantity[0]));
                }
                View btnPlus = dialogView.findViewById(R.id.btnPlus);
                if (btnPlus != null) btnPlus.setEnabled(quantity[0] < maxReserveQuantity[0]);

                // A forecast below 1 turns the text red, adds the choose-another-date line and
                // disables confirm.
                boolean zero = it.available < 1;
                tvForecast.setTextColor(Color.parseColor(zero ? "#DC2626" : "#334155"));
                tvForecast.setText("Total copies: " + it.total + "   Available: " + it.available
                        + "   Borrowed: " + it.borrowed + "\nReserved: " + it.reserved
                        + "   Archived: " + it.archived
                        + (zero ? "\nNo copy is available on this date. Please choose another date." : ""));
                if (confirmBtn != null) confirmBtn.setEnabled(!zero);
            }

            @Override
            public void onFailure(Call<AvailabilityResponse> call, Throwable t) {
                // On a network failure the cap stays at MAX and confirm stays enabled, as the
                // reset above left them.
                tvForecast.setText("Availability could not be checked; the library will confirm when you reserve.");
            }
        });
    }

    /**
     * Called only from the confirm dialog, after the date, time and quantity checks have passed.
     */
    private void reserveBook(String isbn, int qty, String date, String time, AlertDialog dialog) {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);

        // Convert the 12-hour pickup time to 24-hour format for the request
        String formattedTime;
        try {
            // Example: "02:30 PM" becomes "14:30:00". Locale.US makes the AM/PM markers parse
            // whatever the device's language.
            SimpleDateFormat inputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date dateTime = inputFormat.parse(time);
            formattedTime = outputFormat.format(dateTime);
        } catch (ParseException e) {
            // An unparsable time ends here, before any request and without dismissing the form.
            SnackbarUtil.showError(findViewById(android.R.id.content), "Invalid pickup time.");
            return;
        }

        // The date is the yyyy-MM-dd text from the picker and the time is the converted 24-hour
        // string.
        ReservationRequest request = new ReservationRequest(isbn, qty, date, formattedTime);

        apiService.reserveBook(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccess()) {
                        dialog.dismiss();
                        String confirmedTitle = tvBookTitle != null ? tvBookTitle.getText().toString() : "this book";
                        // The success dialog shows the original 12-hour time, not the converted
                        // one.
                        showReservationConfirmedDialog(confirmedTitle, qty, date, time);

                        // Refresh the availability status after reserving
                        ApiService apiServiceRefresh = RetrofitClient.getClient().create(ApiService.class);
                        // After success the book is fetched again by ISBN so the field and the
                        // status line reflect the copies now left.
                        apiServiceRefresh.getBooks(isbn).enqueue(new Callback<BookResponse>() {
                            @Override
                            public void onResponse(Call<BookResponse> call, Response<BookResponse> resp) {
                                if (resp.isSuccessful() && resp.body() != null && resp.body().getBooks() != null && resp.body().getBooks().getData() != null && !resp.body().getBooks().getData().isEmpty()) {
                                    for (Book b : resp.body().getBooks().getData()) {
                                        if (b.getIsbn() != null && b.getIsbn().equalsIgnoreCase(isbn)) {
                                            // Updating the field means the next tap on the reserve
                                            // button checks the new count.
                                            availableCopies = b.getAvailableCopies();
                                            BookDetailsActivity.this.runOnUiThread(() -> {
                                                if (tvStatusLine != null) {
                                                    // The status line switches to white text on a full
                                                    // bg_badge_green or bg_badge_red background with
                                                    // "Available" or "Not Available", replacing the
                                                    // earlier copy-count wording.
                                                    tvStatusLine.setTextColor(Color.WHITE);
                                                    if (availableCopies > 0) {
                                                        tvStatusLine.setText("Available");
                                                        tvStatusLine.setBackgroundResource(R.drawable.bg_badge_green);
                                                    } else {
                                                        tvStatusLine.setText("Not Available");
                                                        tvStatusLine.setBackgroundResource(R.drawable.bg_badge_red);
                                                    }
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<BookResponse> call, Throwable t) {}
                        });
                    } else {
                        // A 2xx response whose body reports failure still closes the form and
                        // shows the server's message.
                        dialog.dismiss();
                        SnackbarUtil.showError(findViewById(android.R.id.content), response.body().getMessage());
                    }
                } else {
                    // For non-2xx responses ApiErrorUtil pulls a message from the response, with a
                    // generic retry text as the fallback.
                    String backendMsg = ApiErrorUtil.extractMessage(response, "Reservation failed. Please try again.");
                    dialog.dismiss();
                    SnackbarUtil.showError(findViewById(android.R.id.content), backendMsg);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                dialog.dismiss();
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    private void refreshExpectedReturn(View dialogView, Calendar selectedCalendar, TextView tvExpectedReturnDate, SimpleDateFormat sdfDate) {
        TextView tvSummaryExpectedReturn = dialogView.findViewById(R.id.tvSummaryExpectedReturn);

        if (maximumBorrowDays > 0) {
            // Cloned so the pickup calendar stays unchanged. Adding days to DAY_OF_YEAR rolls into
            // later months and years; for example, 14 days after the 25th lands in the next month.
            Calendar expectedReturnCalendar = (Calendar) selectedCalendar.clone();
            expectedReturnCalendar.add(Calendar.DAY_OF_YEAR, maximumBorrowDays);
            String returnStr = sdfDate.format(expectedReturnCalendar.getTime());
            if (tvExpectedReturnDate != null) tvExpectedReturnDate.setText(returnStr);
            if (tvSummaryExpectedReturn != null) tvSummaryExpectedReturn.setText(returnStr);
        } else {
            // With no known loan length, the field and the summary show different placeholder
            // texts.
            if (tvExpectedReturnDate != null) tvExpectedReturnDate.setText("Unable to determine return date");
            if (tvSummaryExpectedReturn != null) tvSummaryExpectedReturn.setText("Not Available");
        }
    }

    private void showReservationConfirmedDialog(String bookTitle, int qty, String date, String time) {
        // Sizes are given in dp and multiplied by screen density. For example, at density 2.0 the
        // 24 dp padding is 48 px and the 56 dp icon is 112 px.
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * dp);
        container.setPadding(pad, pad, pad, pad);

        ImageView ivCheck = new ImageView(this);
        int size = (int) (56 * dp);
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(size, size);
        ivCheck.setLayoutParams(ivParams);
        ivCheck.setImageResource(R.drawable.ic_check_circle);
        ivCheck.setColorFilter(Color.parseColor("#16A34A"));
        container.addView(ivCheck);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("Reservation Confirmed");
        tvTitle.setTextSize(13.0f);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        tvTitle.setTextColor(Color.parseColor("#0F172A"));
        tvTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = (int) (14 * dp);
        tvTitle.setLayoutParams(titleParams);
        container.addView(tvTitle);

        TextView tvMsg = new TextView(this);
        // Example text: the quoted title, then "2 item(s) • pickup" followed by the date and the
        // 12-hour time on the second line.
        String msg = String.format(Locale.getDefault(),
                "\"%s\"\n%d item(s) • pickup %s at %s", bookTitle, qty, date, time);
        tvMsg.setText(msg);
        tvMsg.setTextSize(11.0f);
        tvMsg.setTextColor(Color.parseColor("#334155"));
        tvMsg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.topMargin = (int) (8 * dp);
        tvMsg.setLayoutParams(msgParams);
        container.addView(tvMsg);

        // Cancelable, so back or an outside tap closes it as well as the Done button.
        AlertDialog confirmedDialog = new AlertDialog.Builder(this)
                .setView(container)
                .setCancelable(true)
                .setPositiveButton("Done", (d, which) -> d.dismiss())
                .create();
        confirmedDialog.show();
    }

    /**
     * Rejects Sundays in the date picker. The check uses UTC because the picker passes each day as
     * UTC midnight, so the weekday matches the day shown. Having no fields, it writes nothing to a
     * parcel and is rebuilt fresh through CREATOR when the picker's constraints are restored.
     */
    public static class NotSundayDateValidator implements CalendarConstraints.DateValidator {
        @Override
        public boolean isValid(long date) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(date);
            return calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Parcelable.Creator<NotSundayDateValidator> CREATOR =
                new Parcelable.Creator<NotSundayDateValidator>() {
                    @Override
                    public NotSundayDateValidator createFromParcel(Parcel in) {
                        return new NotSundayDateValidator();
                    }

                    @Override
                    public NotSundayDateValidator[] newArray(int size) {
                        return new NotSundayDateValidator[size];
                    }
                };
    }

    @Override
    protected void onRefreshRequested() {
        // recreate destroys and rebuilds the activity. onDestroy stops the old polling chain, and
        // onCreate runs again from the same intent, repeating every fetch.
        recreate();
    }
}
