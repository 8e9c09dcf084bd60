package com.example.borrowersapp;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * Avatar helpers for author circles: the name initial underneath, and the photo laid over it
 * when the author has one.
 */
final class AvatarUtil {

    private AvatarUtil() {}

    /** First letter of the name in upper case, or "?" for a missing name. */
    static String initial(String name) {
        if (name == null || name.trim().isEmpty()) return "?";
        String trimmed = name.trim();
        return trimmed.substring(0, Character.charCount(trimmed.codePointAt(0)))
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Shows the photo over the initial, or hides the image view (so the initial shows) when
     * there is no URL or the photo fails to load. Cancels any earlier load, so a recycled row
     * never shows another author's photo.
     */
    static void bindPhoto(ImageView photo, String url) {
        if (photo == null) return;
        if (url == null || url.trim().isEmpty()) {
            // Only a shown photo can have a load in flight.
            if (photo.getVisibility() == View.VISIBLE) Picasso.get().cancelRequest(photo);
            photo.setImageDrawable(null);
            photo.setVisibility(View.GONE);
            return;
        }
        photo.setImageDrawable(null);
        photo.setVisibility(View.VISIBLE);
        Picasso.get().load(url.trim()).fit().centerCrop().into(photo, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                photo.setVisibility(View.GONE);
            }
        });
    }
}
