package com.example.borrowersapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One item_borrowed_book row per loan: title, author, due date and a status badge that turns red
 * for overdue loans.
 */
public class BorrowedBookAdapter extends RecyclerView.Adapter<BorrowedBookAdapter.VH> {

    private final Context context;
    /** The caller's list, held by reference; the caller notifies after changing it. */
    private final List<Transaction> transactions;

    public BorrowedBookAdapter(Context context, List<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_borrowed_book, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Transaction t = transactions.get(position);

        String title = t.getTitle() != null ? t.getTitle() : "Unknown Book";
        // Several copies on one loan show as "×N", as on the dashboard.
        if (t.getQuantity() > 1) title += "  ×" + t.getQuantity();
        holder.tvTitle.setText(title);
        holder.tvAuthor.setText(t.getAuthor() != null ? t.getAuthor() : "Unknown Author");
        holder.tvDueDate.setText("Due: " + (t.getDate2() != null ? t.getDate2() : "-"));

        // Every style is set both ways because holders are recycled.
        if (isOverdue(t)) {
            holder.tvStatus.setText("Overdue");
            holder.tvStatus.setBackgroundResource(R.drawable.bg_overdue_badge);
            holder.tvStatus.setTextColor(Color.parseColor("#B42318"));
            holder.tvDueDate.setTextColor(Color.parseColor("#B42318"));
        } else {
            holder.tvStatus.setText("Borrowed");
            holder.tvStatus.setBackgroundResource(R.drawable.bg_badge_soft_green);
            holder.tvStatus.setTextColor(Color.parseColor("#167044"));
            holder.tvDueDate.setTextColor(Color.parseColor("#334155"));
        }
    }

    /**
     * Overdue when the server's status says so, or when the due date (yyyy-MM-dd, a time after it
     * is ignored) is before today.
     */
    private static boolean isOverdue(Transaction t) {
        if (t.getStatusText() != null && t.getStatusText().toLowerCase(Locale.ROOT).contains("overdue")) {
            return true;
        }
        String due = t.getDate2();
        if (due == null || due.length() < 10) return false;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Same-format dates compare correctly as strings.
        return due.substring(0, 10).compareTo(today) < 0;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvDueDate, tvStatus;

        VH(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvBorrowedTitle);
            tvAuthor = itemView.findViewById(R.id.tvBorrowedAuthor);
            tvDueDate = itemView.findViewById(R.id.tvBorrowedDueDate);
            tvStatus = itemView.findViewById(R.id.tvBorrowedStatus);
        }
    }
}
