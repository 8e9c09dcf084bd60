package com.example.borrowersapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Catalogue rows (item_book): cover, title, author, availability and a "Borrowed" mark. A row
 * opens BookDetailsActivity.
 */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.VH> {

    /**
     * The caller's list, held by reference. After changing it the caller calls filter, which
     * rebuilds the shown rows from it.
     */
    private final List<Book> books;
    private final List<Book> shown = new ArrayList<>();
    /** Lower-cased titles of the user's current loans. */
    private Set<String> borrowedTitles = new HashSet<>();

    public BookAdapter(List<Book> books) {
        this.books = books;
        shown.addAll(books);
    }

    /** Titles must be lower-cased; a null set clears the marks. */
    public void setBorrowedTitles(Set<String> titles) {
        borrowedTitles = titles != null ? titles : new HashSet<>();
        notifyDataSetChanged();
    }

    /**
     * Shows the books whose title, author or ISBN contains the query, ignoring case. An empty
     * query shows every book in the list.
     */
    public void filter(String query) {
        String q = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        shown.clear();
        for (Book b : books) {
            if (q.isEmpty() || contains(b.getTitle(), q) || contains(b.getAuthor(), q)
                    || contains(b.getIsbn(), q)) {
                shown.add(b);
            }
        }
        notifyDataSetChanged();
    }

    private static boolean contains(String value, String q) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(q);
    }

    private boolean isBorrowed(Book book) {
        // The same lower-casing OpacActivity uses when it fills the set.
        return book.getTitle() != null && borrowedTitles.contains(book.getTitle().toLowerCase());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Book book = shown.get(position);

        holder.tvTitle.setText(book.getTitle() != null ? book.getTitle() : "Untitled");
        holder.tvAuthor.setText(book.getAuthor() != null ? book.getAuthor() : "Unknown Author");

        int available = book.getAvailableCopies();
        if (available > 0) {
            holder.tvAvailability.setText("Available (" + available + ")");
            holder.tvAvailability.setTextColor(Color.parseColor("#167044"));
            holder.tvAvailability.setBackgroundResource(R.drawable.bg_badge_soft_green);
        } else {
            holder.tvAvailability.setText("Currently unavailable");
            holder.tvAvailability.setTextColor(Color.parseColor("#B42318"));
            holder.tvAvailability.setBackgroundResource(R.drawable.bg_badge_soft_red);
        }

        boolean borrowed = isBorrowed(book);
        holder.tvBorrowed.setVisibility(borrowed ? View.VISIBLE : View.GONE);

        // Padding, scaling and tint are set both ways because holders are recycled.
        String cover = book.getCoverUrl();
        if (cover != null && !cover.isEmpty()) {
            holder.ivCover.setPadding(0, 0, 0, 0);
            holder.ivCover.setImageTintList(null);
            holder.ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.get().load(cover).placeholder(R.drawable.ic_book).error(R.drawable.ic_book).into(holder.ivCover);
        } else {
            Picasso.get().cancelRequest(holder.ivCover);
            int pad = (int) (14 * holder.itemView.getResources().getDisplayMetrics().density);
            holder.ivCover.setPadding(pad, pad, pad, pad);
            holder.ivCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.ivCover.setImageResource(R.drawable.ic_book);
        }

        holder.itemView.setOnClickListener(v -> openDetails(v.getContext(), book, borrowed));
    }

    /**
     * Opens the details through DiscussionBookViews.openBookDetails, which puts the BOOK_* extras;
     * the wrapper adds BOOK_IS_BORROWED_BY_USER to that intent on its way out.
     */
    private static void openDetails(Context context, Book book, boolean borrowed) {
        DiscussionBookViews.openBookDetails(new ContextWrapper(context) {
            @Override
            public void startActivity(Intent intent) {
                intent.putExtra("BOOK_IS_BORROWED_BY_USER", borrowed);
                super.startActivity(intent);
            }
        }, book);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvTitle, tvAuthor, tvAvailability, tvBorrowed;

        VH(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.ivBookRowCover);
            tvTitle = itemView.findViewById(R.id.tvBookRowTitle);
            tvAuthor = itemView.findViewById(R.id.tvBookRowAuthor);
            tvAvailability = itemView.findViewById(R.id.tvBookRowAvailability);
            tvBorrowed = itemView.findViewById(R.id.tvBookRowBorrowed);
        }
    }
}
