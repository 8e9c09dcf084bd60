/*
 * Keeps the library's closing time and pickup time list as shared static state, fed by applyPolicy
 * from the borrowing policy and read by every other method. pickupTimeOptions and refreshSpinner
 * build spinner choices from that state, while the date validators bound a date picker between the
 * earliest allowed pickup day and MAX_PICKUP_DAYS_AHEAD days out. Call applyPolicy first; until
 * then the defaults below apply.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Shared pickup time spinner and pickup date helpers that respect the library's
 * closing time and pickup times from the borrowing policy.
 */
public class ReservationTimeUtil {

    /** Maximum days ahead a pickup may be reserved. */
    public static final int MAX_PICKUP_DAYS_AHEAD = 30;

    /**
     * Stays null until a policy arrives with a non-empty list, so the bundled resource array is
     * the fallback.
     */
    private static List<String> serverPickupTimes = null;
    /**
     * Closing time as minutes since midnight, compared against the current local time.
     */
    private static int closingMinutes = 17 * 60; // 17:00 default

    public static void applyPolicy(BorrowingPolicyResponse policy) {
        if (policy == null) {
            return;
        }
        String close = policy.getLibraryCloseTime();
        // Accepts "H:MM" or "HH:MM" with any suffix, e.g. "17:30:00" splits to "17" and "30",
        // giving 1050.
        if (close != null && close.matches("\\d{1,2}:\\d{2}.*")) {
            String[] parts = close.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            closingMinutes = hour * 60 + minute;
        }
        List<String> times = policy.getPickupTimes();
        // A null or empty list leaves earlier server times in place.
        if (times != null && !times.isEmpty()) {
            serverPickupTimes = new ArrayList<>(times);
        }
    }

    public static List<String> pickupTimeOptions(Context context) {
        List<String> options = new ArrayList<>();
        if (serverPickupTimes != null) {
            // Placeholder at index 0, which refreshSpinner treats as no choice.
            options.add("Select Time");
            options.addAll(serverPickupTimes);
        } else {
            options.addAll(Arrays.asList(context.getResources().getStringArray(R.array.pickup_times)));
        }
        return options;
    }

    public static void refreshSpinner(Context context, Spinner spinner) {
        if (spinner == null || !(spinner.getAdapter() instanceof ArrayAdapter)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        // Only a real choice past the placeholder is remembered, by its text.
        Object selected = spinner.getSelectedItemPosition() > 0 ? spinner.getSelectedItem() : null;

        List<String> options = pickupTimeOptions(context);
        adapter.clear();
        adapter.addAll(options);
        adapter.notifyDataSetChanged();

        // If the old choice is gone, indexOf gives -1 and the spinner falls back to position 0.
        int restored = selected != null ? options.indexOf(selected.toString()) : -1;
        spinner.setSelection(Math.max(restored, 0));
    }

    public static boolean isPastLibraryClosingTime() {
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The closing minute itself counts as closed: with 17:00, 16:59 is 1019 and allowed, 17:00
        // is 1020 and not.
        return nowMinutes >= closingMinutes;
    }

    /** Today when before closing; tomorrow onward once the library has closed. */
    public static CalendarConstraints.DateValidator earliestPickupDateValidator() {
        if (!isPastLibraryClosingTime()) {
            return DateValidatorPointForward.now();
        }

        // Takes tomorrow's local calendar date, then rebuilds it as UTC midnight, the form the
        // Material date picker uses for its dates.
        Calendar localTomorrow = Calendar.getInstance();
        localTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        int year = localTomorrow.get(Calendar.YEAR);
        int month = localTomorrow.get(Calendar.MONTH);
        int day = localTomorrow.get(Calendar.DAY_OF_MONTH);

        Calendar utcMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcMidnight.clear();
        utcMidnight.set(year, month, day, 0, 0, 0);
        return DateValidatorPointForward.from(utcMidnight.getTimeInMillis());
    }

    /** Up to {@link #MAX_PICKUP_DAYS_AHEAD} days ahead. */
    public static CalendarConstraints.DateValidator latestPickupDateValidator() {
        // Same local-date-to-UTC-midnight conversion as above, for the local date 30 days from
        // now.
        Calendar localLast = Calendar.getInstance();
        localLast.add(Calendar.DAY_OF_MONTH, MAX_PICKUP_DAYS_AHEAD);
        Calendar utcMidnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcMidnight.clear();
        utcMidnight.set(localLast.get(Calendar.YEAR), localLast.get(Calendar.MONTH),
                localLast.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return DateValidatorPointBackward.before(utcMidnight.getTimeInMillis());
    }
}
