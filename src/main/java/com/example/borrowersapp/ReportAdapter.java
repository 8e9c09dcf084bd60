/*
 * Binds a list of Report objects into RecyclerView rows inflated from item_report, one row per
 * list element. The holder looks up each row's views once, and onBindViewHolder fills them from
 * the report at that position. It picks the badge color, the three-step timeline, the rejection
 * remarks, the penalty panel and the cancel button from the report's status and fields, with
 * setStepState doing the timeline coloring. The list reference and the optional cancel listener
 * are the only state the adapter keeps. updateList swaps the list and asks for a full rebind.
 */
package com.example.borrowersapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {

    // Timeline step states drive which icon is highlighted.
    private enum StepState { PENDING, APPROVED, REJECTED }

    // Callback for cancel-report actions.
    public interface OnCancelReportListener {
        void onCancelReport(Report report);
    }

    /**
     * Held by reference, not copied, and must be non-null before the first layout pass because
     * getItemCount calls size on it.
     */
    private List<Report> reports;
    /**
     * May be null, in which case every cancel button stays hidden.
     */
    private final OnCancelReportListener cancelListener;

    public ReportAdapter(List<Report> reports) {
        // Delegates with a null listener, so rows built through this constructor never show a
        // cancel button.
        this(reports, null);
    }

    public ReportAdapter(List<Report> reports, OnCancelReportListener cancelListener) {
        this.reports = reports;
        this.cancelListener = cancelListener;
    }

    public void updateList(List<Report> newList) {
        this.reports = newList;
        // Reports that every row may have changed, so all visible rows are rebound from the new
        // list.
        notifyDataSetChanged();
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attach is false because RecyclerView adds the row
        // to itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position) {
        // Rows are recycled, so each view touched below is set again on every bind; otherwise
        // values from a previously shown report would remain.
        Report report = reports.get(position);

        holder.tvTitle.setText(report.getTitle());
        holder.tvAuthor.setText(report.getAuthor());
        holder.tvCopy.setText("ISBN: " + report.getIsbn());
        holder.tvCopyId.setText("Report #" + report.getIncidentId());
        holder.tvDue.setText("Due: " + report.getDueDate());
        holder.tvSubmitted.setText("Reported: " + report.getSubmittedDate());
        holder.tvReason.setText(report.getReason());

        // Report type badge
        holder.tvTypeBadge.setText(report.getReportType());
        // The match ignores case, so "lost" and "LOST" also get the red badge; any other type,
        // including null, falls through to yellow.
        if ("Lost".equalsIgnoreCase(report.getReportType()))
            holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_badge_red);
        else
            holder.tvTypeBadge.setBackgroundResource(R.drawable.bg_badge_yellow);

        // Timeline step highlighting
        switch (report.getStatus()) {
            case PENDING:  setStepState(holder, StepState.PENDING);  break;
            case APPROVED: setStepState(holder, StepState.APPROVED); break;
            case REJECTED: setStepState(holder, StepState.REJECTED); break;
        }

        // Rejection remarks shown only for rejected reports.
        boolean hasRejectionRemarks = report.getStatus() == Report.Status.REJECTED
                && report.getRemarks() != null
                && !report.getRemarks().trim().isEmpty();
        holder.layoutRejectionRemarks.setVisibility(
                hasRejectionRemarks ? View.VISIBLE : View.GONE
        );
        // Text is set only when the layout is shown. A hidden layout may still hold an earlier
        // row's text, which never appears while it is GONE.
        if (hasRejectionRemarks) {
            holder.tvRejectionRemarks.setText(report.getRemarks());
        }

        final Double amount = report.getPenaltyAmount();
        // Example: an APPROVED report with an amount of null or 0.0 hides the panel, while 150.0
        // shows it; PENDING and REJECTED reports never show it.
        final boolean showPenalty =
                report.getStatus() == Report.Status.APPROVED
                        && amount != null
                        && amount > 0;

        holder.layoutPenalty.setVisibility(showPenalty ? View.VISIBLE : View.GONE);
        if (showPenalty) {
            // Boolean.TRUE.equals treats a null settled flag as unsettled.
            final boolean settled = Boolean.TRUE.equals(report.getPenaltySettled());
            // Example: 1234.5 becomes ₱1,234.50 under a locale that groups with commas; separators
            // follow the device locale.
            holder.tvPenaltyAmount.setText(
                    String.format(Locale.getDefault(), "₱%,.2f", amount)
            );
            holder.tvPenaltyNote.setText(
                    settled
                            ? "Settled. Thank you!"
                            : "Please pay this at the library counter. You can't borrow or reserve books until it's settled."
            );

            final int accent = Color.parseColor(settled ? "#166534" : "#7F1D1D");
            holder.tvPenaltyAmount.setTextColor(accent);
            holder.tvPenaltyNote.setTextColor(accent);
            holder.tvPenaltyLabel.setTextColor(
                    Color.parseColor(settled ? "#166534" : "#B42318")
            );
            holder.layoutPenalty.setBackgroundResource(
                    settled ? R.drawable.bg_badge_soft_green : R.drawable.bg_overdue_alert
            );
        }

        // Cancel button only for pending reports when a listener is set.
        boolean isPending = report.getStatus() == Report.Status.PENDING;
        holder.btnCancelReport.setVisibility(isPending && cancelListener != null
                ? View.VISIBLE : View.GONE);
        // The listener is set on every bind so that the lambda captures this position's report.
        // This replaces the report captured when the recycled holder was last bound.
        holder.btnCancelReport.setOnClickListener(v -> {
            if (cancelListener != null) cancelListener.onCancelReport(report);
        });
    }

    // Applies highlighted (colored) state to active timeline steps
    // and sets the final step according to whether the report was approved or rejected.
    private void setStepState(ReportViewHolder holder, StepState state) {
        int green  = Color.parseColor("#10B981");
        int blue   = Color.parseColor("#0D6EFD");
        int gray   = Color.parseColor("#94A3B8");
        int red    = Color.parseColor("#DC2626");
        int lineOff = Color.parseColor("#E2E8F0");

        // Step 1 – Reported: always active / done
        holder.ivStepReported.setColorFilter(green);
        holder.viewLine1.setBackgroundColor(green);

        // Step 2 – Review: done once reviewed (APPROVED or REJECTED)
        boolean reviewed = (state != StepState.PENDING);
        // A PENDING report shows the review step in blue with the second line muted, marking
        // review as the current step.
        holder.ivStepReview.setColorFilter(reviewed ? green : blue);
        holder.viewLine2.setBackgroundColor(reviewed ? green : lineOff);

        // Step 3 – Final outcome
        if (state == StepState.APPROVED) {
            holder.ivStepResolved.setColorFilter(green);
            holder.tvStepResolvedLabel.setText("Resolved");
            holder.tvStepResolvedLabel.setTextColor(Color.parseColor("#64748B"));
        } else if (state == StepState.REJECTED) {
            holder.ivStepResolved.setColorFilter(red);
            holder.tvStepResolvedLabel.setText("Rejected");
            holder.tvStepResolvedLabel.setTextColor(red);
        } else {
            // The PENDING branch also restores the "Resolved" label and its color, undoing a
            // "Rejected" label left on a recycled row.
            holder.ivStepResolved.setColorFilter(gray);
            holder.tvStepResolvedLabel.setText("Resolved");
            holder.tvStepResolvedLabel.setTextColor(Color.parseColor("#64748B"));
        }
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    /**
     * Caches every row view once per inflated item, so binding does no view lookups.
     */
    static class ReportViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvCopy, tvCopyId, tvDue,
                tvSubmitted, tvReason, tvTypeBadge, tvStepResolvedLabel;
        ImageView ivStepReported, ivStepReview, ivStepResolved;
        View viewLine1, viewLine2;
        View layoutRejectionRemarks;
        TextView tvRejectionRemarks;
        View btnCancelReport;
        View layoutPenalty;
        TextView tvPenaltyLabel;
        TextView tvPenaltyAmount;
        TextView tvPenaltyNote;

        public ReportViewHolder(View itemView) {
            super(itemView);
            tvTitle               = itemView.findViewById(R.id.tvReportBookTitle);
            tvAuthor              = itemView.findViewById(R.id.tvReportAuthor);
            tvCopy                = itemView.findViewById(R.id.tvReportCopy);
            // onBindViewHolder writes "Report #" plus the incident id into this view.
            tvCopyId              = itemView.findViewById(R.id.tvReportCopyId);
            tvDue                 = itemView.findViewById(R.id.tvReportDue);
            tvSubmitted           = itemView.findViewById(R.id.tvReportSubmitted);
            tvReason              = itemView.findViewById(R.id.tvReportReason);
            tvTypeBadge           = itemView.findViewById(R.id.tvReportTypeBadge);
            ivStepReported        = itemView.findViewById(R.id.ivStepReported);
            ivStepReview          = itemView.findViewById(R.id.ivStepReview);
            ivStepResolved        = itemView.findViewById(R.id.ivStepResolved);
            tvStepResolvedLabel   = itemView.findViewById(R.id.tvStepResolvedLabel);
            viewLine1             = itemView.findViewById(R.id.viewLine1);
            viewLine2             = itemView.findViewById(R.id.viewLine2);
            layoutRejectionRemarks = itemView.findViewById(R.id.layoutRejectionRemarks);
            tvRejectionRemarks = itemView.findViewById(R.id.tvRejectionRemarks);
            btnCancelReport       = itemView.findViewById(R.id.btnCancelReport);
            layoutPenalty         = itemView.findViewById(R.id.layoutPenalty);
            tvPenaltyLabel        = itemView.findViewById(R.id.tvPenaltyLabel);
            tvPenaltyAmount       = itemView.findViewById(R.id.tvPenaltyAmount);
            tvPenaltyNote         = itemView.findViewById(R.id.tvPenaltyNote);
        }
    }
}
