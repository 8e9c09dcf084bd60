/*
 * Feeds a RecyclerView either a fixed set of grey placeholder cards or one card per book, chosen
 * by the loading flag. showLoading and submit both reset the book list and the ISBN-to-reason map,
 * then refresh the whole list. getItemViewType and getItemCount read that flag, so the strip is
 * all placeholders or all cards, never mixed. Binding a card sets its title and author with
 * fallbacks and an optional reason line. It also sets a cover loaded with Picasso or a padded
 * default icon, and a click that opens the book's details.
 */
package com.example.borrowersapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cards for a horizontal recommendation strip: cover, title, author and the reason it is
 * recommended. showLoading fills the strip with grey placeholder cards until submit.
 */
public class RecommendationCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SKELETON = 0;
    private static final int TYPE_CARD = 1;
    /**
     * Four placeholders show while loading, however many books were shown before.
     */
    private static final int SKELETON_COUNT = 4;

    private final List<Book> books = new ArrayList<>();
    /**
     * Reasons are keyed by ISBN, so a book without an ISBN never shows one, and books sharing an
     * ISBN share a reason.
     */
    private final Map<String, String> reasonByIsbn = new HashMap<>();
    private boolean loading = false;

    /** Replaces the cards with placeholders. */
    public void showLoading() {
        loading = true;
        books.clear();
        reasonByIsbn.clear();
        notifyDataSetChanged();
    }

    /** Shows these books; a book's reason is looked up by its ISBN and may be missing. */
    public void submit(List<Book> newBooks, Map<String, String> reasons) {
        loading = false;
        books.clear();
        // A null list or map leaves that collection empty; a null list gives zero cards rather
        // than placeholders.
        if (newBooks != null) books.addAll(newBooks);
        reasonByIsbn.clear();
        if (reasons != null) reasonByIsbn.putAll(reasons);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return loading ? TYPE_SKELETON : TYPE_CARD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SKELETON) {
            // Nothing to bind on a placeholder; ViewHolder is abstract, hence the empty subclass.
            return new RecyclerView.ViewHolder(
                    inflater.inflate(R.layout.item_recommendation_skeleton, parent, false)) {};
        }
        return new CardVH(inflater.inflate(R.layout.item_recommendation_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders have nothing to fill.
        if (!(holder instanceof CardVH)) return;
        CardVH h = (CardVH) holder;
        Book book = books.get(position);

        h.tvTitle.setText(book.getTitle() != null ? book.getTitle() : "Untitled");
        h.tvAuthor.setText(book.getAuthor() != null ? book.getAuthor() : "Unknown Author");

        String reason = book.getIsbn() != null ? reasonByIsbn.get(book.getIsbn()) : null;
        // Hidden for a missing or empty reason. The text is still set, so a recycled holder never
        // keeps an earlier book's reason.
        h.tvReason.setVisibility(reason != null && !reason.isEmpty() ? View.VISIBLE : View.GONE);
        h.tvReason.setText(reason);

        // Padding and scaling are set both ways because holders are recycled.
        String cover = book.getCoverUrl();
        if (cover != null && !cover.isEmpty()) {
            h.ivCover.setPadding(0, 0, 0, 0);
            h.ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.get().load(cover).placeholder(R.drawable.ic_book).error(R.drawable.ic_book).into(h.ivCover);
        } else {
            // Cancels any load still pending from a book this holder showed before, so it cannot
            // overwrite the default icon.
            Picasso.get().cancelRequest(h.ivCover);
            // Puts 36 dp around the icon (for example, 108 px at density 3.0), so the small icon
            // sits centered instead of filling the cover.
            int pad = (int) (36 * h.itemView.getResources().getDisplayMetrics().density);
            h.ivCover.setPadding(pad, pad, pad, pad);
            h.ivCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            h.ivCover.setImageResource(R.drawable.ic_book);
        }

        // The listener captures this position's book, so it is set again on each bind.
        h.itemView.setOnClickListener(v -> DiscussionBookViews.openBookDetails(v.getContext(), book));
    }

    @Override
    public int getItemCount() {
        return loading ? SKELETON_COUNT : books.size();
    }

    static class CardVH extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvTitle, tvAuthor, tvReason;

        CardVH(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.ivRecCover);
            tvTitle = itemView.findViewById(R.id.tvRecTitle);
            tvAuthor = itemView.findViewById(R.id.tvRecAuthor);
            tvReason = itemView.findViewById(R.id.tvRecReason);
        }
    }
}
