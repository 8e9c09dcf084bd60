/*
 * Builds the notification pieces that several screens share: a dropdown under the header bell that
 * loads the borrower's notices, a background unread-count fetch, and helpers that turn one notice
 * into a title, a relative time and a destination screen. kindOf is the single classifier behind
 * both resolveTitle and navigateToSource, so a notice's title and the screen it opens always come
 * from the same kind. showNotifications shows its popup first and fills it when the request
 * answers. Unread counts go back through the caller's IntConsumer, which both showNotifications
 * and fetchNotifications use, so one badge method can stay in step with either.
 */
package com.example.borrowersapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared notification pieces: the header bell's popup and unread count, titles, relative times,
 * and opening the screen a notice is about.
 */
final class NotificationHelper {

    /** How many of the latest notices the bell popup lists. */
    private static final int POPUP_LIMIT = 5;

    /**
     * BLUE colours the two link texts in the popup; UNREAD_BG is the background of unread rows,
     * which the mark-all handler replaces with white.
     */
    private static final int BLUE = Color.parseColor("#0D6EFD");
    private static final int UNREAD_BG = Color.parseColor("#EBF4FE");

    /**
     * Only static members; the class is never instantiated.
     */
    private NotificationHelper() {}

    // ── times and titles ──

    /**
     * A server time ("yyyy-MM-dd HH:mm:ss", local time) as "just now", "5m ago", "3h ago",
     * "2d ago", or a date after a week. An unreadable value is returned as it is; null gives "".
     */
    static String formatRelativeTime(String createdAt) {
        // Blank input gives "", which row() takes as the signal to leave out the time line.
        if (createdAt == null || createdAt.trim().isEmpty()) return "";
        String value = createdAt.trim();
        Date date;
        try {
            // A fresh parser on each call, with Locale.US so digit parsing does not follow the
            // device locale; non-lenient parsing rejects out-of-range fields instead of rolling
            // them over.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            parser.setLenient(false);
            // Only the first 19 characters, the length of "yyyy-MM-dd HH:mm:ss", are parsed, so a
            // trailing part such as ".123" is dropped before parsing.
            date = parser.parse(value.length() > 19 ? value.substring(0, 19) : value);
        } catch (ParseException e) {
            // An unreadable time is shown as received rather than hidden.
            return value;
        }
        if (date == null) return value;

        // Worked example: a notice 7,500,000 ms old gives 7500 s, 125 minutes, then 2 hours, so
        // "2h ago"; integer division truncates, so 119 s reads "1m ago".
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        // A time slightly ahead of the device clock also reads "just now".
        if (seconds < 60) return "just now";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h ago";
        long days = hours / 24;
        // At 6 days 23 hours, days is 6 and the result is "6d ago"; from 7 full days on the date
        // is shown instead.
        if (days < 7) return days + "d ago";
        // The output date uses the device locale for month names, unlike the fixed US parser
        // above.
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(date);
    }

    /** The notice's title, or one named after what it is about when the title is empty. */
    static String resolveTitle(Notification n) {
        // A title of only spaces counts as empty; a usable title is returned untrimmed.
        if (n.getTitle() != null && !n.getTitle().trim().isEmpty()) return n.getTitle();
        // kindOf can return an unrecognised type such as "other"; that falls to the default title
        // here.
        switch (kindOf(n)) {
            case "reservation": return "Reservation Update";
            case "loan": return "Borrowed Book Update";
            case "fine": return "Fine Notice";
            case "report": return "Incident Report Update";
            case "forum": return "New Forum Activity";
            case "ebook": return "E-Book Update";
            default: return "Library Notice";
        }
    }

    /**
     * What the notice is about: its type, or when that is empty a guess from its title
     * ("reservation", "loan", "fine", "report", "forum", "ebook" or "").
     */
    private static String kindOf(Notification n) {
        // Lower-casing with Locale.ROOT keeps the prefix checks independent of the device locale.
        String type = n.getType() == null ? "" : n.getType().trim().toLowerCase(Locale.ROOT);
        if (!type.isEmpty()) {
            // Prefix matching, so "reservation_ready" and "reserved" both map to "reservation".
            if (type.startsWith("reserv")) return "reservation";
            if (type.startsWith("loan") || type.startsWith("borrow")) return "loan";
            if (type.startsWith("fine")) return "fine";
            if (type.startsWith("report") || type.startsWith("incident")) return "report";
            if (type.startsWith("forum")) return "forum";
            if (type.startsWith("ebook") || type.startsWith("e-book")) return "ebook";
            // A non-empty type that matches no prefix is returned lower-cased and the title is
            // never consulted; neither switch has a case for it, so it gets "Library Notice" and
            // the notifications list.
            return type;
        }
        // The title is only used when the type is empty or missing.
        String title = n.getTitle() == null ? "" : n.getTitle().toLowerCase(Locale.ROOT);
        // Checks run top to bottom and the first match wins: "Reservation due soon" is a
        // reservation, because "reserv" is tested before "due".
        if (title.contains("reserv")) return "reservation";
        if (title.contains("fine")) return "fine";
        if (title.contains("report") || title.contains("damage") || title.contains("lost")) return "report";
        if (title.contains("forum") || title.contains("discussion") || title.contains("repl")
                || title.contains("comment")) return "forum";
        if (title.contains("e-book") || title.contains("ebook")) return "ebook";
        // These loan words are broad, so they are tested last to let the more specific kinds win.
        if (title.contains("due") || title.contains("borrow") || title.contains("return")) return "loan";
        return "";
    }

    // ── opening the source ──

    /**
     * Opens the screen the notice is about: reservations or borrowed books, fines, incident
     * reports, the forum (opening the post named by the link), or e-books. Anything else opens
     * the notifications list, unless that is where the user already is.
     */
    static void navigateToSource(Activity activity, Notification n) {
        // Each case assigns intent; only the default can return without starting anything.
        Intent intent;
        switch (kindOf(n)) {
            case "reservation":
                intent = new Intent(activity, TransactionsActivity.class);
                // The same FILTER values the drawer uses for Borrowed Books and My Reservations.
                intent.putExtra("FILTER", "RESERVATION");
                break;
            case "loan":
                intent = new Intent(activity, TransactionsActivity.class);
                intent.putExtra("FILTER", "BORROWED");
                break;
            case "fine":
                intent = new Intent(activity, OverdueFinesActivity.class);
                break;
            case "report":
                intent = new Intent(activity, LostDamageReportsActivity.class);
                break;
            case "forum":
                intent = new Intent(activity, DiscussionForumActivity.class);
                // DiscussionForumActivity opens the post with this title once the list loads.
                if (n.getLink() != null && !n.getLink().trim().isEmpty()) {
                    intent.putExtra("OPEN_POST_TITLE", n.getLink().trim());
                }
                break;
            case "ebook":
                intent = new Intent(activity, EBookSharingActivity.class);
                break;
            default:
                if (activity instanceof NotificationsActivity) return;
                intent = new Intent(activity, NotificationsActivity.class);
                break;
        }
        // The calling activity is not finished, so back returns to it.
        activity.startActivity(intent);
    }

    // ── unread count ──

    /** Fetches the notices and passes the unread count to {@code onUnreadCount}. */
    static void fetchNotifications(Activity activity, int borrowerId, IntConsumer onUnreadCount) {
        // Uses the Activity-taking client, as the popup does.
        RetrofitClient.getClient(activity).create(ApiService.class).getNotifications(borrowerId)
                .enqueue(new Callback<NotificationResponse>() {
                    @Override
                    public void onResponse(Call<NotificationResponse> call,
                                           Response<NotificationResponse> response) {
                        // A closing activity or an error reply leaves the badge as it was; the
                        // consumer is only called with a real count.
                        if (activity.isFinishing() || !response.isSuccessful()
                                || response.body() == null) return;
                        // Counts across the whole list, not just the five rows the popup shows.
                        onUnreadCount.accept(countUnread(response.body().getNotifications()));
                    }

                    @Override
                    public void onFailure(Call<NotificationResponse> call, Throwable t) {
                        // Quiet: the badge keeps its last count until the next poll.
                    }
                });
    }

    private static int countUnread(List<Notification> notifications) {
        int unread = 0;
        // Example: three notices with read flags false, true, false give 2.
        for (Notification n : notifications) if (!n.isRead()) unread++;
        return unread;
    }

    // ── bell popup ──

    /**
     * Drops a panel under the bell with the latest notices. Tapping one marks it read and opens
     * its source; "Mark all as read" marks them all. {@code onUnreadCount} gets the unread count
     * when the list loads and after each change.
     */
    static void showNotifications(Activity activity, View anchor, int borrowerId,
                                  IntConsumer onUnreadCount) {
        // An anchor with no window token is not attached to a window, and the popup could not be
        // shown on it, so nothing happens.
        if (activity.isFinishing() || anchor == null || anchor.getWindowToken() == null) return;
        // Sizes below are dp multiplied by density; at density 2.0, pad is 24 px.
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * dp);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, Math.round(4 * dp), 0, Math.round(4 * dp));

        // Header: title and "Mark all as read".
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad + Math.round(4 * dp), pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText("Notifications");
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.parseColor("#0F172A"));
        // Width 0 with weight 1 lets the title fill the free space, pushing "Mark all as read" to
        // the end.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView markAll = new TextView(activity);
        markAll.setText("Mark all as read");
        markAll.setTextSize(13);
        markAll.setTextColor(BLUE);
        // Stays hidden until a loaded list holds at least one unread notice.
        markAll.setVisibility(View.GONE);
        header.addView(markAll);
        root.addView(header);
        root.addView(divider(activity));

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        // One status line shows the loading text, then an error or empty message; it is hidden
        // once rows are shown.
        TextView status = new TextView(activity);
        status.setText("Loading notifications...");
        status.setTextSize(13);
        status.setTextColor(Color.parseColor("#64748B"));
        status.setGravity(Gravity.CENTER);
        status.setPadding(pad, pad * 2, pad, pad * 2);
        root.addView(status);

        root.addView(divider(activity));
        TextView viewAll = new TextView(activity);
        viewAll.setText("View all notifications");
        viewAll.setTextSize(14);
        viewAll.setTypeface(Typeface.DEFAULT_BOLD);
        viewAll.setTextColor(BLUE);
        viewAll.setGravity(Gravity.CENTER);
        viewAll.setPadding(pad, pad, pad, pad);
        root.addView(viewAll);

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Example: at density 2.0 on a 600 px wide screen, width is min(640, 600 − 32) = 568 px,
        // so the panel never touches the screen edges.
        int width = Math.min(Math.round(320 * dp), screenWidth - Math.round(16 * dp));
        // The final true makes the popup focusable, so it takes key input such as back while open.
        PopupWindow popup = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(12 * dp);
        bg.setStroke(Math.max(1, Math.round(dp)), Color.parseColor("#E2E8F0"));
        popup.setBackgroundDrawable(bg);
        popup.setElevation(8 * dp);
        popup.setOutsideTouchable(true);

        viewAll.setOnClickListener(v -> {
            popup.dismiss();
            if (!(activity instanceof NotificationsActivity)) {
                activity.startActivity(new Intent(activity, NotificationsActivity.class));
            }
        });

        // Shown before the request, so the loading text appears at once; 4 dp below the bell,
        // aligned to its end edge.
        popup.showAsDropDown(anchor, 0, Math.round(4 * dp), Gravity.END);

        ApiService api = RetrofitClient.getClient(activity).create(ApiService.class);
        api.getNotifications(borrowerId).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                // The user may have closed the popup before the reply; then nothing is updated.
                if (activity.isFinishing() || !popup.isShowing()) return;
                if (!response.isSuccessful() || response.body() == null) {
                    status.setText("Could not load notifications.");
                    return;
                }
                List<Notification> all = response.body().getNotifications();
                // A one-element array so the click lambdas below can change the count; captured
                // locals must be effectively final.
                int[] unread = {countUnread(all)};
                // The badge is refreshed from this fresh list even when it turns out empty.
                onUnreadCount.accept(unread[0]);
                if (all.isEmpty()) {
                    status.setText("No notifications yet.");
                    return;
                }
                status.setVisibility(View.GONE);
                markAll.setVisibility(unread[0] > 0 ? View.VISIBLE : View.GONE);

                // Rows are taken from the start of the list, which the reply orders newest first.
                for (int i = 0; i < Math.min(POPUP_LIMIT, all.size()); i++) {
                    Notification n = all.get(i);
                    View row = row(activity, n, pad);
                    row.setOnClickListener(v -> {
                        // The count check stops it going below zero.
                        if (!n.isRead() && unread[0] > 0) {
                            // Marked without waiting; the badge drops at once.
                            api.markAsRead(n.getId()).enqueue(quiet());
                            unread[0]--;
                            onUnreadCount.accept(unread[0]);
                        }
                        popup.dismiss();
                        // Dismissed first, then the source screen opens on top of the current
                        // activity.
                        navigateToSource(activity, n);
                    });
                    list.addView(row);
                }

                // The handler is set only after loading; before that the link is hidden anyway.
                markAll.setOnClickListener(v -> {
                    // Disabled during the request so repeated taps do not send it again.
                    markAll.setEnabled(false);
                    api.markAllAsRead().enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> r) {
                            markAll.setEnabled(true);
                            // A failed reply re-enables the link but leaves counts and rows as
                            // they were.
                            if (!r.isSuccessful() || activity.isFinishing()) return;
                            unread[0] = 0;
                            onUnreadCount.accept(0);
                            markAll.setVisibility(View.GONE);
                            // Restyle the rows as read.
                            for (int j = 0; j < list.getChildCount(); j++) {
                                View row = list.getChildAt(j);
                                row.setBackgroundColor(Color.WHITE);
                                // Found by the "title" tag that row() sets.
                                View rowTitle = row.findViewWithTag("title");
                                if (rowTitle instanceof TextView) {
                                    ((TextView) rowTitle).setTypeface(Typeface.DEFAULT);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            markAll.setEnabled(true);
                        }
                    });
                });
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                // A network failure keeps the panel open with the error in place of the loading
                // text.
                if (activity.isFinishing() || !popup.isShowing()) return;
                status.setText("Could not load notifications. Check your connection.");
            }
        });
    }

    /** One notice in the popup: title (bold while unread), two lines of message, time. */
    private static View row(Activity activity, Notification n, int pad) {
        // The row is built in code; the left padding is pad plus a third, so 24 px pad gives 32
        // px.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad + pad / 3, pad, pad, pad);
        row.setBackgroundColor(n.isRead() ? Color.WHITE : UNREAD_BG);
        row.setClickable(true);

        TextView title = new TextView(activity);
        // This tag is what the mark-all handler uses to find and un-bold the title.
        title.setTag("title");
        title.setText(resolveTitle(n));
        title.setTextSize(14);
        title.setTextColor(Color.parseColor("#0F172A"));
        title.setTypeface(n.isRead() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title);

        // No message line when the message is null or empty.
        if (n.getMessage() != null && !n.getMessage().isEmpty()) {
            TextView message = new TextView(activity);
            message.setText(n.getMessage());
            message.setTextSize(13);
            message.setTextColor(Color.parseColor("#475569"));
            message.setMaxLines(2);
            message.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(message);
        }

        // A null or blank time gives "", so the row has no time line.
        String when = formatRelativeTime(n.getCreatedAt());
        if (!when.isEmpty()) {
            TextView time = new TextView(activity);
            time.setText(when);
            time.setTextSize(11);
            time.setTextColor(Color.parseColor("#94A3B8"));
            time.setPadding(0, pad / 3, 0, 0);
            row.addView(time);
        }
        return row;
    }

    private static View divider(Activity activity) {
        View line = new View(activity);
        line.setBackgroundColor(Color.parseColor("#E2E8F0"));
        // Height is one dp, but never below 1 px: density 0.75 rounds to 1, density 3.0 gives 3.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, Math.round(activity.getResources().getDisplayMetrics().density))));
        return line;
    }

    /**
     * Ignores both result and failure; the single mark-as-read has already updated the badge
     * before its request finishes.
     */
    private static Callback<ApiResponse> quiet() {
        return new Callback<ApiResponse>() {
            @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {}
            @Override public void onFailure(Call<ApiResponse> call, Throwable t) {}
        };
    }
}
