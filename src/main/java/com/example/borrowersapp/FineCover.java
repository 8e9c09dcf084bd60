package com.example.borrowersapp;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Loads a book cover, or shows a consistent placeholder when the book has no
 * image or the image fails to load.
 */
final class FineCover {

    private FineCover() {}

    /**
     * Calling this with a null view does nothing. A blank URL goes straight to the placeholder.
     */
    static void load(ImageView view, String url) {
        if (view == null) return;

        if (url == null || url.trim().isEmpty()) {
            placeholder(view);
            return;
        }

        // Clear leftover padding/tint from an earlier placeholder.
        view.setPadding(0, 0, 0, 0);
        view.setImageTintList(null);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.get()
                .load(url)
                .fit()
                .centerCrop()
                .into(view, new Callback() {
                    // Nothing to do on success, because the placeholder styling was already
                    // cleared before loading.
                    @Override public void onSuccess() {}
                    // A failed load falls back to the same placeholder as a missing URL.
                    @Override public void onError(Exception e) { placeholder(view); }
                });
    }

    private static void placeholder(ImageView view) {
        float density = view.getResources().getDisplayMetrics().density;
        // The padding is 12 dp in pixels. At density 2.0 that is 24 px on each side.
        int pad = (int) (12 * density);
        view.setPadding(pad, pad, pad, pad);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageResource(R.drawable.ic_book);
        view.setImageTintList(
                ColorStateList.valueOf(Color.parseColor("#0D6EFD")));
    }
}
