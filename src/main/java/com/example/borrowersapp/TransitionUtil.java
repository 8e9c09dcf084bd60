/*
 * Runs short alpha animations on views for loading-to-content swaps. `crossFadeIn` fades content
 * in while fading the loader out and hiding it. `fadeSwap` fades a container out, runs the swap,
 * then fades it back in.
 */
package com.example.borrowersapp;

import android.view.View;

/**
 * Small helpers for soft content swaps.
 */
public final class TransitionUtil {

    private static final long DURATION_MS = 180;

    private TransitionUtil() {}

    /** Fade in {@code content} and fade out {@code loading}. */
    public static void crossFadeIn(View loading, View content) {
        if (content != null) {
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);
            content.animate().alpha(1f).setDuration(DURATION_MS).start();
        }
        if (loading != null) {
            loading.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> {
                loading.setVisibility(View.GONE);
                // Alpha is restored after hiding so the loader is fully opaque the next time it is
                // made visible.
                loading.setAlpha(1f);
            }).start();
        }
    }

    /**
     * Subtle fade-out, swap content, fade-in.
     */
    public static void fadeSwap(View container, Runnable swap) {
        // With no container, the swap runs immediately and unanimated.
        if (container == null) {
            swap.run();
            return;
        }
        // The fade-out takes half the duration (90 ms), then the swap runs and a full 180 ms
        // fade-in follows.
        container.animate().alpha(0f).setDuration(DURATION_MS / 2).withEndAction(() -> {
            swap.run();
            container.animate().alpha(1f).setDuration(DURATION_MS).start();
        }).start();
    }
}
