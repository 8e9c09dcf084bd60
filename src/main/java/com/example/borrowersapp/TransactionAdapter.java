/*
 * Binds a list of `Transaction` rows (reservations, active loans, overdue loans and returned
 * loans) into `item_transaction` cards for a `RecyclerView`. `onBindViewHolder` first fills the
 * fields every type shares and resets a few optional views. It then switches on the transaction
 * type to set captions, badge styling, steppers, alerts and buttons, using the private helpers for
 * covers, copy counts and stepper colours. Holders are recycled, so each branch sets the
 * visibility of every optional view it relies on. Cancel and report clicks go to listeners
 * supplied through the constructor and setter.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    /**
     * Held by reference, not copied; `getItemCount` and binding read it directly, so changes made
     * to it elsewhere show only after a notify call or `updateList`.
     */
    private List<Transaction> transactions;
    /**
     * When null, the report button falls back to launching `ReportIncidentActivity` itself.
     */
    private OnReportListener reportListener;
    
    // Optional external report click handler (called when user taps "Report" prompt)
    public interface OnReportListener {
        void onReport(Transaction transaction);
    }

    // Cancel-reservation listener — called when the borrower taps "Cancel Reservation"
    public interface OnCancelReservationListener {
        void onCancelReservation(Transaction transaction);
    }

    /**
     * Null when built with the one-argument constructor; cancel taps are then ignored even though
     * the button can still be visible.
     */
    private final OnCancelReservationListener cancelListener;

    public void setOnReportListener(OnReportListener l) {
        this.reportListener = l;
    }

    public TransactionAdapter(List<Transaction> transactions) {
        this(transactions, null);
    }

    public TransactionAdapter(List<Transaction> transactions, OnCancelReservationListener cancelListener) {
        this.transactions = transactions;
        this.cancelListener = cancelListener;
    }

    /**
     * Swaps in the new list and rebinds every row, since `notifyDataSetChanged` carries no
     * per-item change information.
     */
    public void updateList(List<Transaction> newList) {
        this.transactions = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with `attachToRoot` false because the `RecyclerView` attaches item views
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        Transaction t = transactions.get(position);

        // ── Shared setup ──────────────────────────────────────────────────────
        holder.tvBookTitle.setText(t.getTitle());
        holder.tvBookTitleOverlay.setText(t.getTitle());
        holder.tvAuthor.setText(t.getAuthor());
        holder.tvCopyId.setText("Copy: " + t.getCopyId());
        // The status and extra text set here are defaults; the type branches below overwrite or
        // hide them.
        holder.tvStatusBadge.setText(t.getStatusText());
        holder.tvExtraInfo.setText(t.getExtraInfo());
        
        // Both views are hidden before the switch, so a recycled row never keeps a deadline or
        // copies badge from its previous binding; only the reservation and loan branches turn them
        // back on.
        holder.tvPickupDeadline.setVisibility(View.GONE);
        holder.layoutCopiesBadge.setVisibility(View.GONE);
        bindCover(holder, t);

        // Green used for ready and claimed accents
        final String brandGreen = "#167044";

        switch (t.getType()) {

            case RESERVATION:
                // A null status is shown as "Pending" and also drives all the keyword checks
                // below.
                String status = t.getStatusText() != null ? t.getStatusText() : "Pending";
                // Matching is case-insensitive and substring-based: "Ready for Pickup" and
                // "Reserved" (exact match only) both count as ready. "Rejected", "Cancelled",
                // "Expired" and "Claimed" each set one final flag.
                String statusLower = status.toLowerCase();
                holder.tvStatusBadge.setText(status);

                // Determine if book is ready for pickup
                boolean isReady = statusLower.contains("ready") || statusLower.equals("reserved");
                boolean isRejected = statusLower.contains("reject");
                boolean isCancelled = statusLower.contains("cancel");
                boolean isExpired = statusLower.contains("expire");
                boolean isClaimed = statusLower.contains("claim");
                // Final states end the reservation: no cancel button and no active stepper.
                boolean isFinalState = isRejected || isCancelled || isExpired || isClaimed;

                // Date captions: borrow dates once claimed, reservation dates otherwise
                if (isClaimed) {
                    holder.tvDate1Caption.setText("Borrowed On");
                    holder.tvDate2Caption.setText("Due Date");
                } else {
                    holder.tvDate1Caption.setText("Reserved On");
                    holder.tvDate2Caption.setText("Requested Pickup");
                }
                holder.tvDate1Label.setText(t.getDate1());
                holder.tvDate2Label.setText(t.getDate2());

                // Style status badge color
                if (isRejected || isCancelled) {
                    holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_red);
                    holder.tvStatusBadge.setTextColor(Color.WHITE);
                } else if (isExpired) {
                    holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_yellow);
                    holder.tvStatusBadge.setTextColor(Color.WHITE);
                } else if (isClaimed) {
                    holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_soft_blue);
                    holder.tvStatusBadge.setTextColor(Color.parseColor("#1D4F91"));
                } else {
                    holder.layoutStatusBadge.setBackgroundResource(
                            isReady ? R.drawable.bg_badge_soft_green : R.drawable.bg_badge_soft_amber);
                    holder.tvStatusBadge.setTextColor(Color.parseColor(isReady ? brandGreen : "#8A5A00"));
                }

                // Show pickup deadline countdown when book is ready
                if (isReady && t.getPickupCountdown() != null && !t.getPickupCountdown().isEmpty()) {
                    holder.tvPickupDeadline.setText("⏰ Pickup Deadline: " + t.getPickupCountdown());
                    holder.tvPickupDeadline.setVisibility(View.VISIBLE);
                } else {
                    holder.tvPickupDeadline.setVisibility(View.GONE);
                }

                // The overdue branch shows this icon, so it must be hidden here for recycled rows.
                holder.ivStatusIcon.setVisibility(View.GONE);

                // Tail info / queue context
                boolean isWaitlisted = statusLower.contains("waitlist");
                if (isWaitlisted) {
                    // A null extra info falls back to "In line", giving "In line · a returned copy
                    // will be held for you".
                    String pos = t.getExtraInfo() != null ? t.getExtraInfo() : "In line";
                    holder.tvExtraInfo.setText(pos + " · a returned copy will be held for you");
                    holder.tvExtraInfo.setVisibility(View.VISIBLE);
                } else if (t.getQuantity() > 1) {
                    holder.tvExtraInfo.setText("Qty: " + t.getQuantity());
                    holder.tvExtraInfo.setVisibility(View.VISIBLE);
                } else {
                    holder.tvExtraInfo.setVisibility(View.GONE);
                }

                // Cancelling is offered only while the reservation is neither final nor ready.
                // "Pending" shows the button, while "Ready for Pickup" and "Claimed" hide it.
                boolean canCancel = !isFinalState && !isReady;
                holder.btnCancelReservation.setText(isWaitlisted ? "Leave Waitlist" : "Cancel Reservation");
                // Reservations never show the loan action row (the Report button).
                holder.layoutActionButtons.setVisibility(View.GONE);
                holder.btnCancelReservation.setVisibility(canCancel ? View.VISIBLE : View.GONE);

                // Rejected: show reason in the alert area
                if (isRejected && t.getRejectionReason() != null && !t.getRejectionReason().trim().isEmpty()) {
                    // The overdue alert area is reused as a rejection notice. Its title is only
                    // set here, so it is shown only for rejected rows with a non-blank reason.
                    holder.layoutOverdueAlert.setVisibility(View.VISIBLE);
                    holder.tvOverdueAlertTitle.setText("Reason for Rejection");
                    holder.tvOverdueText.setText(t.getRejectionReason());
                } else {
                    holder.layoutOverdueAlert.setVisibility(View.GONE);
                }

                // A rejected reservation shows neither the stepper nor the final-state panel; only
                // the badge and optional reason remain.
                if (isRejected) {
                    holder.layoutReservationProgress.setVisibility(View.GONE);
                    holder.layoutReservationFinalState.setVisibility(View.GONE);
                } else if (isCancelled || isExpired || isClaimed) {
                    holder.layoutReservationProgress.setVisibility(View.GONE);
                    holder.layoutReservationFinalState.setVisibility(View.VISIBLE);

                    // Claimed uses the brand green, cancelled the first alternative and expired
                    // the second. The same accent tints the icon and the label.
                    int accent = Color.parseColor(isClaimed ? brandGreen : (isCancelled ? "#DC2626" : "#B45309"));
                    holder.ivReservationFinalIcon.setImageResource(
                            isClaimed ? R.drawable.ic_check_circle : R.drawable.ic_error);
                    holder.ivReservationFinalIcon.setColorFilter(accent);
                    holder.tvReservationFinalLabel.setTextColor(accent);
                    holder.tvReservationFinalLabel.setText(
                            isClaimed ? "Book Claimed" :
                            isCancelled ? "Reservation Cancelled" : "Reservation Expired");
                } else {
                    // Show reservation lifecycle for active/ready reservations
                    holder.layoutReservationFinalState.setVisibility(View.GONE);
                    holder.layoutReservationProgress.setVisibility(View.VISIBLE);
                    // Ready reservations mark step 2 as current; all others, including waitlisted
                    // ones, stay on step 1.
                    setReservationStepState(holder, isReady ? 2 : 1);
                }
                // The loan stepper belongs to loan rows and is hidden so a recycled loan view does
                // not leak into a reservation.
                holder.layoutBorrowedProgress.setVisibility(View.GONE);
                break;

            case BORROWED:
                holder.tvDate1Caption.setText("Borrowed");
                holder.tvDate2Caption.setText("Due date");
                holder.tvDate1Label.setText(t.getDate1());
                holder.tvDate2Label.setText(t.getDate2());
                // The literal colour here matches `brandGreen`.
                holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_soft_green);
                holder.tvStatusBadge.setTextColor(Color.parseColor("#167044"));
                holder.tvStatusBadge.setText("Borrowed");
                holder.ivStatusIcon.setVisibility(View.GONE);
                // This also hides `tvExtraInfo`, so loan rows never show the reservation extra
                // text.
                showCopyCount(holder, t);
                // The action row, with the Report button, is shown for active loans.
                holder.layoutActionButtons.setVisibility(View.VISIBLE);
                holder.btnCancelReservation.setVisibility(View.GONE);
                holder.layoutOverdueAlert.setVisibility(View.GONE);
                // Stage 1 marks "Borrowed" as current and "Returned" as upcoming. The stepper
                // shows only when the loan carries a reservation status.
                showReservationOriginProgress(holder, t, 1);
                break;

            case OVERDUE:
                holder.tvDate1Caption.setText("Borrowed");
                holder.tvDate2Caption.setText("Due date");
                holder.tvDate1Label.setText(t.getDate1());
                holder.tvDate2Label.setText(t.getDate2());
                // Unlike the other branches, this one makes `ivStatusIcon` visible, which is why
                // every other branch hides it explicitly.
                setupOverdueStyle(holder);
                holder.tvStatusBadge.setText("Overdue");
                showCopyCount(holder, t);
                // Keep the Report action available on overdue rows
                holder.layoutActionButtons.setVisibility(View.VISIBLE);
                holder.btnCancelReservation.setVisibility(View.GONE);
                holder.layoutOverdueAlert.setVisibility(View.GONE);
                showReservationOriginProgress(holder, t, 1);
                break;

            case RETURNED:
                holder.tvDate1Caption.setText("Borrowed");
                holder.tvDate2Caption.setText("Returned");
                holder.tvDate1Label.setText(t.getDate1());
                // Prefers the actual return date and falls back to `date2` when none is recorded.
                holder.tvDate2Label.setText(t.getReturnDate() != null ? t.getReturnDate() : t.getDate2());
                holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_badge_soft_blue);
                holder.tvStatusBadge.setTextColor(Color.parseColor("#1D4F91"));
                holder.tvStatusBadge.setText("Returned");
                holder.ivStatusIcon.setVisibility(View.GONE);
                // Returned rows hide the extra text and the action row but do not touch the copies
                // badge, which stays hidden from the reset at the top.
                holder.tvExtraInfo.setVisibility(View.GONE);
                holder.layoutActionButtons.setVisibility(View.GONE);
                holder.btnCancelReservation.setVisibility(View.GONE);
                holder.layoutOverdueAlert.setVisibility(View.GONE);
                // Stage 2 colours both steps and the connecting line as done.
                showReservationOriginProgress(holder, t, 2);
                break;
        }

        // Hook up Cancel Reservation button
        holder.btnCancelReservation.setOnClickListener(v -> {
            // Listeners are re-attached on every bind so the lambda captures this position's
            // transaction, not one from an earlier binding of the recycled holder.
            if (cancelListener != null) cancelListener.onCancelReservation(t);
        });

        // Hook up Report button — delegate to external listener if provided,
        // otherwise launch ReportIncidentActivity from the adapter context.
        holder.btnAction2.setOnClickListener(v -> {
            // An external listener takes priority. Otherwise the row's title, author, copy id,
            // dates, copy count and cover URL are passed as intent extras, using the view's
            // context to start the activity.
            if (reportListener != null) {
                reportListener.onReport(t);
            } else {
                Intent it = new Intent(v.getContext(), ReportIncidentActivity.class);
                it.putExtra("TRANSACTION_ID", t.getTransactionId());
                it.putExtra("BOOK_TITLE", t.getTitle());
                it.putExtra("BOOK_AUTHOR", t.getAuthor());
                it.putExtra("BOOK_ISBN", t.getCopyId());
                it.putExtra("BORROW_DATE", t.getDate1());
                it.putExtra("DUE_DATE", t.getDate2());
                it.putExtra("COPY_COUNT", t.getGroupCopyCount());
                it.putExtra("COVER_URL", t.getCoverUrl());
                v.getContext().startActivity(it);
            }
        });
    }

    // ── Helper: show/hide "N copies" badge ────────────────────────────────────
    private void showCopyCount(TransactionViewHolder holder, Transaction t) {
        // A group count of 3 shows "3 copies"; 1 or 0 hides the badge.
        int count = t.getGroupCopyCount();
        holder.tvExtraInfo.setVisibility(View.GONE);
        if (count > 1) {
            holder.tvCopiesBadge.setText(count + " copies");
            holder.layoutCopiesBadge.setVisibility(View.VISIBLE);
        } else {
            holder.layoutCopiesBadge.setVisibility(View.GONE);
        }
    }

    private void bindCover(TransactionViewHolder holder, Transaction t) {
        String coverUrl = t.getCoverUrl();
        // A non-empty URL undoes the placeholder styling from the else branch (padding, fit,
        // colour filter, tint) before loading. Otherwise a recycled view would show the real cover
        // padded and tinted.
        if (coverUrl != null && !coverUrl.isEmpty()) {
            holder.ivBookCover.setPadding(0, 0, 0, 0);
            holder.ivBookCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.ivBookCover.clearColorFilter();
            holder.ivBookCover.setImageTintList(null);
            // Picasso shows `ic_book` while loading and again if the load fails.
            Picasso.get()
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_book)
                    .error(R.drawable.ic_book)
                    .into(holder.ivBookCover);
        } else {
            // Converts 9 dp to pixels for the fallback icon. At density 2.0 this gives 18 px of
            // padding on each side.
            int pad = (int) (9 * holder.itemView.getResources().getDisplayMetrics().density);
            holder.ivBookCover.setPadding(pad, pad, pad, pad);
            holder.ivBookCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.ivBookCover.setImageResource(R.drawable.ic_book);
            holder.ivBookCover.setColorFilter(Color.parseColor("#0D6EFD"));
        }
    }

    /**
     * Hides both reservation panels first, since loan rows may reuse a holder last bound as a
     * reservation. The loan stepper is shown only when the transaction has a non-null reservation
     * status.
     */
    private void showReservationOriginProgress(TransactionViewHolder holder, Transaction t, int currentStage) {
        holder.layoutReservationProgress.setVisibility(View.GONE);
        holder.layoutReservationFinalState.setVisibility(View.GONE);
        if (t.getReservationStatus() == null) {
            holder.layoutBorrowedProgress.setVisibility(View.GONE);
            return;
        }
        holder.layoutBorrowedProgress.setVisibility(View.VISIBLE);
        setBorrowStepState(holder, currentStage);
    }

    // ── Helper: update reservation stepper circle colors ──────────────────────
    // step: 1 = Requested, 2 = Ready
    private void setReservationStepState(TransactionViewHolder holder, int step) {
        // Step 1 colours Requested as current, Ready as upcoming and the line neutral. Step 2
        // colours Requested done, Ready current and the line done.
        int done    = Color.parseColor("#10B981");  // green — completed step
        int current = Color.parseColor("#0D6EFD");  // brand blue — active step
        int future  = Color.parseColor("#94A3B8");  // slate — upcoming step
        int line    = Color.parseColor("#E2E8F0");

        // Any value at or below 1 behaves as step 1, and any value at or above 2 as step 2.
        holder.ivResStepRequested.setColorFilter(step <= 1 ? current : done);
        holder.ivResStepConfirmed.setColorFilter(step >= 2 ? current : future);
        holder.viewResLine1.setBackgroundColor(step >= 2 ? done : line);
    }

    /**
     * Step 1 marks Borrowed current, the line neutral and Returned upcoming. Step 2 or more marks
     * all three done.
     */
    private void setBorrowStepState(TransactionViewHolder holder, int step) {
        int done    = Color.parseColor("#10B981");
        int current = Color.parseColor("#0D6EFD");

        holder.ivBorrowStepBorrowed.setColorFilter(step >= 2 ? done : current);
        holder.viewBorrowLine1.setBackgroundColor(step >= 2 ? done : Color.parseColor("#E2E8F0"));
        holder.ivBorrowStepReturned.setColorFilter(step >= 2 ? done : Color.parseColor("#94A3B8"));
    }

    // ── Helper: apply overdue badge styling ───────────────────────────────────
    private void setupOverdueStyle(TransactionViewHolder holder) {
        // Badge and icon use the same text colour so the overdue badge reads as one unit.
        holder.layoutStatusBadge.setBackgroundResource(R.drawable.bg_overdue_badge);
        holder.tvStatusBadge.setTextColor(Color.parseColor("#B42318"));
        holder.ivStatusIcon.setVisibility(View.VISIBLE);
        holder.ivStatusIcon.setImageResource(R.drawable.ic_error);
        holder.ivStatusIcon.setColorFilter(Color.parseColor("#B42318"));
    }

    @Override
    public int getItemCount() { return transactions.size(); }

    /**
     * Looks up every child view once when the item is inflated, so binding does no `findViewById`
     * calls.
     */
    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView tvBookTitle, tvBookTitleOverlay, tvAuthor, tvStatusBadge;
        TextView tvDate1Label, tvDate2Label, tvDate1Caption, tvDate2Caption;
        TextView tvCopyId, tvExtraInfo, tvOverdueText, tvOverdueAlertTitle, tvPickupDeadline;
        LinearLayout layoutActionButtons, layoutOverdueAlert, layoutStatusBadge, layoutCopiesBadge;
        TextView tvCopiesBadge;
        ImageView ivBookCover, ivStatusIcon;
        MaterialButton btnAction2;
        MaterialButton btnCancelReservation;
        LinearLayout layoutReservationProgress;
        LinearLayout layoutReservationFinalState;
        LinearLayout layoutBorrowedProgress;
        ImageView ivResStepRequested, ivResStepConfirmed;
        ImageView ivBorrowStepBorrowed, ivBorrowStepReturned, ivReservationFinalIcon;
        View viewResLine1, viewBorrowLine1;
        TextView tvReservationFinalLabel;

        public TransactionViewHolder(@NonNull View v) {
            super(v);
            tvBookTitle            = v.findViewById(R.id.tvBookTitle);
            tvBookTitleOverlay     = v.findViewById(R.id.tvBookTitleOverlay);
            tvAuthor               = v.findViewById(R.id.tvAuthor);
            tvStatusBadge          = v.findViewById(R.id.tvStatusBadge);
            tvDate1Label           = v.findViewById(R.id.tvDate1Label);
            tvDate2Label           = v.findViewById(R.id.tvDate2Label);
            tvDate1Caption         = v.findViewById(R.id.tvDate1Caption);
            tvDate2Caption         = v.findViewById(R.id.tvDate2Caption);
            tvCopyId               = v.findViewById(R.id.tvCopyId);
            tvExtraInfo            = v.findViewById(R.id.tvExtraInfo);
            tvOverdueText          = v.findViewById(R.id.tvOverdueText);
            tvOverdueAlertTitle    = v.findViewById(R.id.tvOverdueAlertTitle);
            tvPickupDeadline       = v.findViewById(R.id.tvPickupDeadline);
            layoutActionButtons    = v.findViewById(R.id.layoutActionButtons);
            layoutOverdueAlert     = v.findViewById(R.id.layoutOverdueAlert);
            layoutStatusBadge      = v.findViewById(R.id.layoutStatusBadge);
            layoutCopiesBadge      = v.findViewById(R.id.layoutCopiesBadge);
            tvCopiesBadge          = v.findViewById(R.id.tvCopiesBadge);
            ivBookCover            = v.findViewById(R.id.ivBookCover);
            ivStatusIcon           = v.findViewById(R.id.ivStatusIcon);
            btnAction2             = v.findViewById(R.id.btnAction2);
            btnCancelReservation   = v.findViewById(R.id.btnCancelReservation);
            layoutReservationProgress = v.findViewById(R.id.layoutReservationProgress);
            layoutReservationFinalState = v.findViewById(R.id.layoutReservationFinalState);
            layoutBorrowedProgress = v.findViewById(R.id.layoutBorrowedProgress);
            ivResStepRequested     = v.findViewById(R.id.ivResStepRequested);
            ivResStepConfirmed     = v.findViewById(R.id.ivResStepConfirmed);
            ivBorrowStepBorrowed   = v.findViewById(R.id.ivBorrowStepBorrowed);
            ivBorrowStepReturned   = v.findViewById(R.id.ivBorrowStepReturned);
            ivReservationFinalIcon = v.findViewById(R.id.ivReservationFinalIcon);
            viewResLine1           = v.findViewById(R.id.viewResLine1);
            viewBorrowLine1        = v.findViewById(R.id.viewBorrowLine1);
            tvReservationFinalLabel = v.findViewById(R.id.tvReservationFinalLabel);
        }
    }
}
