package com.example.borrowersapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Utility for showing placeholder rows while content is loading.
 *
 * showInList/hideInList swap the RecyclerView's adapter in place: while loading,
 * a skeleton adapter (N fake rows, each the given row layout) is shown; hiding
 * restores the caller's original adapter and fades it in. The original adapter
 * is stashed in the list's tag and only re-applied via setAdapter, so adapters
 * need no skeleton awareness of their own.
 */
public final class SkeletonUtil {

    private SkeletonUtil() {}

    /**
     * Swap the list's adapter for N skeleton rows of the given layout.
     * Guarded against double-stashing if called again while already showing.
     */
    public static void showInList(RecyclerView list, int rowLayout, int count) {
        if (list == null) return;
        // Stash the real adapter once (so hide can restore it) — never overwrite
        // a stashed one with our own skeleton adapter on a repeated show.
        Object current = list.getAdapter();
        if (!(current instanceof SkeletonAdapter)) {
            // A null adapter is stashed as well, so a list that had none before gets none back on
            // hide.
            list.setTag(R.id.tag_real_adapter, current);
        }
        // A fresh adapter on every call. A count of 0 or less shows an empty list.
        list.setAdapter(new SkeletonAdapter(rowLayout, count));
        list.setVisibility(View.VISIBLE);
    }

    /** Restore the stashed real adapter (if any) and fade the list in. */
    public static void hideInList(RecyclerView list) {
        if (list == null) return;
        // Only act while a SkeletonAdapter is installed, so a live adapter is never clobbered.
        if (!(list.getAdapter() instanceof SkeletonAdapter)) return;
        Object real = list.getTag(R.id.tag_real_adapter);
        // Restore the stashed adapter; if nothing usable was stashed, the list gets no adapter.
        list.setAdapter(real instanceof RecyclerView.Adapter
                ? (RecyclerView.Adapter<?>) real : null);
        // Reset to fully transparent first so the 180 ms fade always starts from invisible, even
        // if the list was already showing.
        list.setAlpha(0f);
        list.animate().alpha(1f).setDuration(180).start();
    }

    /**
     * For containers populated with inflated views. Replaces children with
     * `count` skeleton rows.
     */
    public static void showInContainer(ViewGroup container, int rowLayout, int count) {
        if (container == null) return;
        // This discards all existing children, including real content. The caller must repopulate
        // the container after loading.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (int i = 0; i < count; i++) {
            // The view is inflated with attachToRoot false and then added, so it gets the
            // container's layout params without being attached twice.
            container.addView(inflater.inflate(rowLayout, container, false));
        }
    }

    /** Throwaway adapter that renders N inflated copies of one row layout. */
    private static class SkeletonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int rowLayout;
        private final int count;

        SkeletonAdapter(int rowLayout, int count) {
            this.rowLayout = rowLayout;
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { /* nothing to bind */ }

        @Override
        public int getItemCount() { return count; }
    }
}
