/*
 * Builds and shows a bottom-sheet dialog that explains one fine, through two show overloads: one
 * for an overdue book still out, one for a fine record from history. Each overload inflates the
 * same sheet layout and wraps it in a dialog with open. It then fills the book header and status
 * badge and appends rows to the loan, fine, payment and received sections. Last, it calls reveal
 * to show the sheet fully expanded. The row and text helpers add children to the section
 * containers, and peso and day format money and dates for display.
 */
package com.example.borrowersapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Bottom sheet that explains where a fine comes from for one borrow record:
 * the loan dates, how the fine is calculated (days overdue x daily rate), the
 * penalties, and what was actually paid.
 */
final class FineDetailsSheet {

    /**
     * Text colours for badges and row values, parsed once when the class loads.
     */
    private static final int GREEN = Color.parseColor("#167044");
    private static final int RED = Color.parseColor("#B42318");
    private static final int GREY = Color.parseColor("#475569");
    private static final int AMBER = Color.parseColor("#8A5A00");
    private static final int INK = Color.parseColor("#0F172A");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private FineDetailsSheet() {}

    /** Details for a still-unreturned, overdue book (live accumulating fine). */
    static void show(Activity activity, FineResponse.OverdueFine fine) {
        // Inflated without a parent; open sets it as the dialog's content.
        View sheet = LayoutInflater.from(activity).inflate(R.layout.sheet_fine_details, null);
        BottomSheetDialog dialog = open(activity, sheet);

        ((TextView) sheet.findViewById(R.id.tvSheetHeading)).setText("Fine details");
        book(sheet, fine.getBook());
        // A book that is still out can have no recorded payment, so this status is fixed.
        status(sheet, "Overdue - fine still growing", RED, R.drawable.bg_badge_soft_red);

        LinearLayout loanBox = sheet.findViewById(R.id.llSheetLoan);
        row(loanBox, "Borrowed", day(fine.getBorrowDate()), INK);
        row(loanBox, "Due date", day(fine.getDueDate()), INK);
        row(loanBox, "Returned", "Not yet returned", RED);

        ((TextView) sheet.findViewById(R.id.tvSheetFineHeading)).setText("HOW THE FINE IS CALCULATED");
        LinearLayout fineBox = sheet.findViewById(R.id.llSheetFine);
        // The balance stays zero unless a fine applies, so a loan with fineApplies false shows a
        // green zero balance.
        double unpaid = 0;
        if (fine.fineApplies()) {
            int days = fine.getDaysOverdue();
            row(fineBox, "Days overdue", days + (days == 1 ? " day" : " days"), INK);
            row(fineBox, "Fine per day", peso(fine.getRate()), INK);
            // The label spells out the formula; e.g. 3 days at 5.00 reads 'Fine so far (3 x
            // ₱5.00)'. The value beside it is the server's FineAmount as sent, not recomputed from
            // days and rate.
            row(fineBox, "Fine so far (" + days + " x " + peso(fine.getRate()) + ")", peso(fine.getFineAmount()), RED, true);
            unpaid = fine.getFineAmount();
        } else {
            row(fineBox, "Late fine", peso(0), INK);
            text(fineBox, "Late fines are charged to students only.");
        }

        LinearLayout payBox = sheet.findViewById(R.id.llSheetPayment);
        // Nothing can be paid while the book is out, so paid is always zero here.
        row(payBox, "Amount paid", peso(0), INK);
        row(payBox, "Balance to pay", peso(unpaid), unpaid > 0 ? RED : GREEN, true);

        text(sheet.findViewById(R.id.llSheetReceived), "No payment has been recorded yet.");

        ((TextView) sheet.findViewById(R.id.tvSheetNote)).setText(fine.fineApplies()
                ? "The fine keeps growing each day until the book is returned. Return the book and pay the fine at the library; once the librarian records the payment it shows here."
                : "Please return the book as soon as possible.");

        reveal(dialog);
    }

    /** Details for a fine record (paid, waived, part-paid or unpaid). */
    static void show(Activity activity, FineResponse.FinePayment fine) {
        View sheet = LayoutInflater.from(activity).inflate(R.layout.sheet_fine_details, null);
        BottomSheetDialog dialog = open(activity, sheet);

        book(sheet, fine.getBook());

        boolean waived = fine.isWaived();
        boolean paid = fine.isPaid();
        // If the server sent an outstanding amount of zero or less on a record that is neither
        // paid nor waived, the whole fine amount is used instead; e.g. FineAmount 50, Outstanding
        // 0, IsPaid false gives 50. Waived then overrides and forces zero.
        double outstanding = fine.getOutstanding();
        if (outstanding <= 0 && !paid && !waived) outstanding = fine.getFineAmount();
        if (waived) outstanding = 0;

        // Badge precedence: waived, then paid, then any partial payment, else unpaid. A record
        // flagged both waived and paid shows Waived.
        if (waived) {
            status(sheet, "Waived", GREY, R.drawable.bg_date_box);
        } else if (paid) {
            status(sheet, "Paid", GREEN, R.drawable.bg_badge_soft_green);
        } else if (fine.getAmountPaid() > 0) {
            status(sheet, "Partially paid", AMBER, R.drawable.bg_badge_soft_amber);
        } else {
            status(sheet, "Unpaid", RED, R.drawable.bg_badge_soft_red);
        }

        // Loan dates.
        LinearLayout loanBox = sheet.findViewById(R.id.llSheetLoan);
        row(loanBox, "Borrowed", day(fine.getBorrowDate()), INK);
        row(loanBox, "Due date", day(fine.getDueDate()), INK);
        row(loanBox, "Returned", day(fine.getReturnDate()), INK);
        // The condition row appears only when the field is non-blank. Any value other than 'Good',
        // compared case-insensitively, is shown in red.
        if (fine.getBookCondition() != null && !fine.getBookCondition().trim().isEmpty()) {
            row(loanBox, "Condition when returned", fine.getBookCondition(),
                    "Good".equalsIgnoreCase(fine.getBookCondition()) ? INK : RED);
        }

        // Fine breakdown.
        LinearLayout fineBox = sheet.findViewById(R.id.llSheetFine);
        // Each charge line appears only when it is positive. A positive overdue charge with zero
        // days late is labelled 'Other charges'.
        if (fine.getOverdueCharge() > 0) {
            int daysLate = fine.getDaysLate();
            String label = daysLate > 0
                    ? "Overdue fine (" + daysLate + (daysLate == 1 ? " day" : " days") + " late)"
                    : "Other charges";
            row(fineBox, label, peso(fine.getOverdueCharge()), INK);
        }
        if (fine.getDamagePenalty() > 0) {
            row(fineBox, "Damaged book penalty", peso(fine.getDamagePenalty()), INK);
        }
        if (fine.getLostPenalty() > 0) {
            row(fineBox, "Lost book penalty (replacement cost)", peso(fine.getLostPenalty()), INK);
        }
        // getTotalFine falls back to FineAmount when TotalFine is absent. The total is shown as
        // sent, not summed from the lines above.
        row(fineBox, "Total fine", peso(fine.getTotalFine()), INK, true);

        // Payment.
        LinearLayout payBox = sheet.findViewById(R.id.llSheetPayment);
        row(payBox, "Amount paid", peso(fine.getAmountPaid()), fine.getAmountPaid() > 0 ? GREEN : INK);
        if (waived) {
            String waivedLabel = fine.getWaivedAmount() > 0
                    ? peso(fine.getWaivedAmount()) : "Fine waived";
            row(payBox, "Waived by the library", waivedLabel, GREY);
            // Shown only on waived records with a non-null reason; an empty string still gets a
            // row.
            if (fine.getWaiveReason() != null) {
                row(payBox, "Reason", fine.getWaiveReason(), INK);
            }
        }
        // Uses the adjusted outstanding from above, so a waived fine always shows a green zero.
        row(payBox, "Balance to pay", peso(outstanding), outstanding > 0 ? RED : GREEN, true);

        // Each recorded payment, with its date and source.
        LinearLayout receivedBox = sheet.findViewById(R.id.llSheetReceived);
        List<FineResponse.PaymentRecord> records = fine.getPayments();
        // One emphasised row per payment, with the date and source on two lines of the label;
        // missing fields get fallback text.
        if (records != null && !records.isEmpty()) {
            for (FineResponse.PaymentRecord p : records) {
                String when = p.getPaidAt() != null ? p.getPaidAt() : "Date not recorded";
                String who = p.getSource() != null ? p.getSource() : "Payment";
                row(receivedBox, when + "\n" + who, peso(p.getAmount()), GREEN, true);
            }
        } else {
            text(receivedBox, waived
                    ? "Nothing was paid: this fine was waived."
                    : "No payment has been recorded yet.");
        }

        TextView remarks = sheet.findViewById(R.id.tvSheetRemarks);
        // The view is switched to visible only for a non-blank note; otherwise it keeps the
        // layout's visibility.
        if (fine.getRemarks() != null && !fine.getRemarks().trim().isEmpty()) {
            remarks.setText("Librarian's note: " + fine.getRemarks().trim());
            remarks.setVisibility(View.VISIBLE);
        }

        ((TextView) sheet.findViewById(R.id.tvSheetNote)).setText(waived
                ? "The librarian waived this fine, so there is nothing to pay."
                : outstanding > 0
                        ? "Pay the balance at the library. Once the librarian records the payment it shows here."
                        : "This fine is fully settled. Thank you!");

        // Called last, once every section is filled.
        reveal(dialog);
    }

    /**
     * Creates the dialog, sets the sheet as its content and wires the close button to dismiss it.
     * The caller fills the sheet afterwards and then calls reveal.
     */
    private static BottomSheetDialog open(Activity activity, View sheet) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(sheet);
        sheet.findViewById(R.id.btnSheetClose).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    /** Show expanded instead of peeking. */
    private static void reveal(BottomSheetDialog dialog) {
        // The behaviour is adjusted after show. Skipping the collapsed state means the sheet opens
        // expanded and hides in one drag instead of stopping at a peek height.
        dialog.show();
        BottomSheetBehavior<?> behavior = dialog.getBehavior();
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Fills the header. A null book or missing fields give 'Unknown book' with a blank author and
     * ISBN, and a null cover URL makes FineCover show its placeholder.
     */
    private static void book(View sheet, Transaction.Book book) {
        ((TextView) sheet.findViewById(R.id.tvSheetTitle))
                .setText(book != null && book.getTitle() != null ? book.getTitle() : "Unknown book");
        ((TextView) sheet.findViewById(R.id.tvSheetAuthor))
                .setText(book != null && book.getAuthor() != null ? book.getAuthor() : "");
        ((TextView) sheet.findViewById(R.id.tvSheetIsbn))
                .setText(book != null && book.getIsbn() != null ? "ISBN " + book.getIsbn() : "");
        FineCover.load((ImageView) sheet.findViewById(R.id.ivSheetCover),
                book != null ? book.getCoverUrl() : null);
    }

    private static void status(View sheet, String label, int color, int background) {
        TextView badge = sheet.findViewById(R.id.tvSheetStatus);
        badge.setText(label);
        badge.setTextColor(color);
        badge.setBackgroundResource(background);
    }

    private static void row(LinearLayout container, String label, String value, int valueColor) {
        row(container, label, value, valueColor, false);
    }

    /**
     * Inflates one label/value row against the container without attaching it, then adds it.
     * Emphasised rows get a dark label and a 14sp value; other labels are slate grey.
     */
    private static void row(LinearLayout container, String label, String value, int valueColor, boolean emphasised) {
        View row = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_detail_row, container, false);
        TextView tvLabel = row.findViewById(R.id.tvDetailLabel);
        TextView tvValue = row.findViewById(R.id.tvDetailValue);
        tvLabel.setText(label);
        tvLabel.setTextColor(emphasised ? INK : Color.parseColor("#64748B"));
        tvValue.setText(value);
        tvValue.setTextColor(valueColor);
        if (emphasised) tvValue.setTextSize(14f);
        container.addView(row);
    }

    private static void text(LinearLayout container, String message) {
        TextView tv = new TextView(container.getContext());
        tv.setText(message);
        tv.setTextColor(Color.parseColor("#64748B"));
        tv.setTextSize(12f);
        // The padding values are raw pixels and are not scaled by density.
        tv.setPadding(0, 4, 0, 4);
        container.addView(tv);
    }

    /**
     * Uses the peso sign, digit grouping and two decimals in the device locale; e.g. 1234.5 gives
     * ₱1,234.50 in an English locale.
     */
    static String peso(double amount) {
        return String.format(Locale.getDefault(), "\u20b1%,.2f", amount);
    }

    /**
     * Blank input gives '-'. Text that fails to parse as yyyy-MM-dd is returned unchanged. parse
     * reads only the leading date, so a value with a time after it still yields just the day.
     */
    static String day(String value) {
        if (value == null || value.trim().isEmpty()) return "-";
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
            return d == null ? value : new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(d);
        } catch (Exception ignored) {
            return value;
        }
    }
}
