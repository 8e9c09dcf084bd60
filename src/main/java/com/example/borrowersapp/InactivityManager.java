/*
 * Keeps the time of the last user interaction in the "UserPrefs" preferences and tells whether ten
 * minutes have passed since then.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.content.SharedPreferences;

class InactivityManager {
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    static final long TIMEOUT_MILLIS = 10 * 60 * 1000;

    private static final String PREFS = "UserPrefs";
    private static final String KEY_LAST_INTERACTION = "LAST_INTERACTION_AT";

    private InactivityManager() {}

    static void recordInteraction(Context context) {
        prefs(context).edit()
                .putLong(KEY_LAST_INTERACTION, System.currentTimeMillis())
                .apply();
    }

    static boolean isTimedOut(Context context) {
        // With no stored time, the default is now, so the gap is about zero and the result is not
        // timed out.
        long lastInteraction = prefs(context).getLong(KEY_LAST_INTERACTION, System.currentTimeMillis());
        // Example: last interaction at 1,000,000 ms and now 1,600,000 gives 600,000, which meets
        // the limit, so it returns true.
        return System.currentTimeMillis() - lastInteraction >= TIMEOUT_MILLIS;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
