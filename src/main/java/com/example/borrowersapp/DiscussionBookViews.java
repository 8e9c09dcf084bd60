/*
 * Binds a discussion's supporting Book into two layouts: a full card with cover, title, author,
 * availability and optional click-through, and a compact chip with cover and title. Both binders
 * look for their container inside the given root, do nothing when it is absent, and hide it when
 * the book is null. Cover loading is shared through loadCover, and every click on a card or chip
 * goes to openBookDetails, which packs the book into an Intent for BookDetailsActivity.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

// Renders a supporting-book card (and the compact post-card chip) for a discussion: cover,
// title/author, availability and click-through to the book details screen.
public final class DiscussionBookViews {

    /**
     * Private constructor, so the class is used only through its static helpers.
     */
    private DiscussionBookViews() {}

    // Binds (or hides) the supporting-book card found inside root. A null book hides the card.
    public static void bindCard(View root, Book book, boolean clickable) {
        View card = root.findViewById(R.id.cardDiscussionBook);
        // A layout without the card view turns the call into a no-op, so callers may pass any
        // root.
        if (card == null) {
            return;
        }

        if (book == null) {
            card.setVisibility(View.GONE);
            return;
        }

        card.setVisibility(View.VISIBLE);

        TextView tvTitle = card.findViewById(R.id.tvDiscussionBookTitle);
        TextView tvAuthor = card.findViewById(R.id.tvDiscussionBookAuthor);
        View tvCta = card.findViewById(R.id.tvDiscussionBookCta);
        TextView tvAvailability = card.findViewById(R.id.tvDiscussionBookAvailability);
        ImageView ivCover = card.findViewById(R.id.ivDiscussionBookCover);

        // A null title or author falls back to placeholder text instead of leaving the view empty.
        tvTitle.setText(book.getTitle() != null ? book.getTitle() : "Unknown Book");
        tvAuthor.setText(book.getAuthor() != null ? book.getAuthor() : "Unknown Author");

        // Availability depends only on availableCopies: 3 shows "Available (3)" in the first
        // colour, while 0 or a negative count shows "Currently unavailable" in the second.
        boolean isAvailable = book.getAvailableCopies() > 0;
        tvAvailability.setText(isAvailable
                ? "Available (" + book.getAvailableCopies() + ")"
                : "Currently unavailable");
        tvAvailability.setTextColor(Color.parseColor(isAvailable ? "#167044" : "#B42318"));

        loadCover(ivCover, book.getCoverUrl());
        // When not clickable, the call-to-action is hidden and the listener is set to null, so a
        // card bound earlier as clickable stops opening the details screen.
        tvCta.setVisibility(clickable ? View.VISIBLE : View.GONE);
        card.setClickable(clickable);
        card.setOnClickListener(clickable ? v -> openBookDetails(v.getContext(), book) : null);
    }

    // Binds (or hides) the compact supporting-book chip on a feed-post item.
    public static void bindChip(View root, Book book) {
        View chip = root.findViewById(R.id.chipDiscussionBook);
        if (chip == null) {
            return;
        }

        if (book == null) {
            chip.setVisibility(View.GONE);
            // Clearing the listener keeps a hidden chip from opening a book bound to it earlier if
            // the view is bound again.
            chip.setOnClickListener(null);
            return;
        }

        chip.setVisibility(View.VISIBLE);

        TextView tvTitle = chip.findViewById(R.id.tvChipBookTitle);
        ImageView ivCover = chip.findViewById(R.id.ivChipBookCover);

        tvTitle.setText(book.getTitle());
        loadCover(ivCover, book.getCoverUrl());
        chip.setOnClickListener(v -> openBookDetails(v.getContext(), book));
    }

    /**
     * Shows the cover from coverUrl through Picasso, with ic_book used as the placeholder and on
     * error; a null or empty URL shows ic_book directly, and a null ImageView is skipped.
     */
    private static void loadCover(ImageView iv, String coverUrl) {
        if (iv == null) {
            return;
        }
        if (coverUrl != null && !coverUrl.isEmpty()) {
            // Tint, padding and scale type are reset before loading so a real cover shows untinted
            // and fills the view; the ic_book-only branch leaves these settings unchanged.
            iv.setImageTintList(null);
            iv.setPadding(0, 0, 0, 0);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_book)
                    .error(R.drawable.ic_book)
                    .into(iv);
        } else {
            iv.setImageResource(R.drawable.ic_book);
        }
    }

    /**
     * Sends the whole Book under BOOK_OBJECT and also each field under its own BOOK_* key. The
     * book must be non-null because its getters are called directly.
     */
    public static void openBookDetails(Context context, Book book) {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.putExtra("BOOK_OBJECT", book);
        intent.putExtra("BOOK_TITLE", book.getTitle());
        intent.putExtra("BOOK_AUTHOR", book.getAuthor());
        intent.putExtra("BOOK_DESCRIPTION", book.getDescription());
        intent.putExtra("BOOK_SUBJECT", book.getSubject());
        intent.putExtra("BOOK_ISBN", book.getIsbn());
        intent.putExtra("BOOK_PUBLISHER", book.getPublisher());
        intent.putExtra("BOOK_DDC", book.getDdc());
        intent.putExtra("BOOK_AVAILABLE", book.getAvailableCopies());
        intent.putExtra("BOOK_TOTAL", book.getTotalCopies());
        intent.putExtra("BOOK_BORROWED", book.getBorrowedCopies());
        intent.putExtra("BOOK_YEAR", book.getPublicationYear());
        intent.putExtra("BOOK_GENRE", book.getCategory());
        intent.putExtra("BOOK_ACCESSION_DATE", book.getAccessionDate());
        intent.putExtra("BOOK_EDITION", book.getEdition());
        intent.putExtra("BOOK_SHELF", book.getLocation());
        intent.putExtra("BOOK_CALL_NUMBER", book.getCallNumber());
        intent.putExtra("BOOK_COVER_URL", book.getCoverUrl());
        intent.putExtra("BOOK_STATUS", book.getStatus());
        context.startActivity(intent);
    }
}
