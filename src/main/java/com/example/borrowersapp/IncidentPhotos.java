package com.example.borrowersapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Damage photos for an incident report: small previews, and the multipart parts for upload.
 */
final class IncidentPhotos {

    private static final int MAX_SIDE = 1600;

    private IncidentPhotos() {}

    /**
     * The picture at {@code uri} decoded at about {@code px} on its shorter side, or null when it
     * cannot be read.
     */
    static Bitmap thumbnail(Context context, Uri uri, int px) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            // Halve while the shorter side stays at least px, so a large photo is never decoded
            // whole.
            int sample = 1;
            int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
            while (px > 0 && shortSide / (sample * 2) >= px) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** A plain-text form field. */
    static RequestBody text(String value) {
        return RequestBody.create(value != null ? value : "", MediaType.parse("text/plain"));
    }

    /**
     * One "Photos[]" part per readable photo, named damage_1.jpg, damage_2.jpg… in order, scaled
     * to at most 1600 px on the longer side and sent as JPEG at quality 85. Unreadable photos are
     * skipped. Reads and encodes the files, so run it off the main thread.
     */
    static List<MultipartBody.Part> prepare(Context context, List<Uri> uris) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        int i = 0;
        for (Uri uri : uris) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (bmp == null) continue;
                int longSide = Math.max(bmp.getWidth(), bmp.getHeight());
                if (longSide > MAX_SIDE) {
                    float s = (float) MAX_SIDE / longSide;
                    bmp = Bitmap.createScaledBitmap(bmp,
                            Math.round(bmp.getWidth() * s), Math.round(bmp.getHeight() * s), true);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
                RequestBody body = RequestBody.create(out.toByteArray(), MediaType.parse("image/jpeg"));
                parts.add(MultipartBody.Part.createFormData("Photos[]", "damage_" + (++i) + ".jpg", body));
            } catch (Exception ignored) {
                // Skipped; the upload carries the photos that could be read.
            }
        }
        return parts;
    }
}
