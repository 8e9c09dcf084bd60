/*
 * Shows preview images for a book full screen, one URL per swipeable ViewPager2 page, with a "Page
 * n of m" counter kept in step with the pager. onCreate reads the URL list and start index from
 * the intent, clamps the index, installs PageAdapter, registers the page callback and then jumps
 * to the start page without animation. The activity and PageAdapter share the same URL list by
 * reference, and Picasso loads each page's image as it is bound.
 */
package com.example.borrowersapp;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer for a book's preview pages, swiped one page at a time. It opens at the page
 * tapped in BookDetailsActivity and closes straight away when no pages are passed.
 */
public class BookPreviewViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_preview_viewer);

        ImageView btnClose = findViewById(R.id.btnClosePreview);
        TextView tvCounter = findViewById(R.id.tvPreviewCounter);
        ViewPager2 pager = findViewById(R.id.vpPreviewPages);

        btnClose.setOnClickListener(v -> finish());

        // Null when the extra is absent, which the check below treats like an empty list.
        ArrayList<String> urls = getIntent().getStringArrayListExtra("PREVIEW_IMAGE_URLS");
        if (urls == null || urls.isEmpty()) {
            finish();
            return;
        }
        // An index outside the list opens the nearest end.
        int start = Math.max(0, Math.min(getIntent().getIntExtra("PREVIEW_START_INDEX", 0), urls.size() - 1));

        // The adapter must be set before setCurrentItem, since with no pages the jump has nothing
        // to land on.
        pager.setAdapter(new PageAdapter(urls));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // position counts from 0, so the first of 4 pages reads "Page 1 of 4".
                tvCounter.setText("Page " + (position + 1) + " of " + urls.size());
            }
        });
        pager.setCurrentItem(start, false);
        // Set directly because the jump may not raise onPageSelected when the pager is already on
        // the start page, e.g. start 0; with 5 URLs and start 2 this shows "Page 3 of 5".
        tvCounter.setText("Page " + (start + 1) + " of " + urls.size());
    }

    /** One full-size ImageView per page. */
    private static class PageAdapter extends RecyclerView.Adapter<PageAdapter.Holder> {
        private final List<String> urls;

        PageAdapter(List<String> urls) {
            this.urls = urls;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            // ViewPager2 requires pages that fill it.
            image.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("Preview page");
            return new Holder(image);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // The book icon shows while loading and stays on failure; loading into a reused
            // holder's view replaces any earlier Picasso request for it.
            Picasso.get().load(urls.get(position))
                    .placeholder(R.drawable.ic_book)
                    .error(R.drawable.ic_book)
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView image;

            Holder(ImageView image) {
                super(image);
                this.image = image;
            }
        }
    }
}
