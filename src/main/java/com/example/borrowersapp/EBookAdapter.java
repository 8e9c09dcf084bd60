/*
 * Binds a list of e-books to list rows. Each row shows the title, author, category with access
 * level, upload date and an optional description. A Read button opens the reader screen, and, when
 * downloads are allowed, a Download button queues the file with the system DownloadManager. The
 * list is replaced as a whole through updateList.
 */
package com.example.borrowersapp;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class EBookAdapter extends RecyclerView.Adapter<EBookAdapter.EBookViewHolder> {

    private List<EBook> eBookList;

    public EBookAdapter(List<EBook> eBookList) {
        this.eBookList = eBookList;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateList(List<EBook> newList) {
        // Keeps the caller's list reference rather than a copy and rebinds every row.
        this.eBookList = newList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EBookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ebook, parent, false);
        return new EBookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EBookViewHolder holder, int position) {
        EBook ebook = eBookList.get(position);

        holder.tvTitle.setText(ebook.getTitle());
        holder.tvAuthor.setText(ebook.getAuthor());

        String category = ebook.getCategory();
        holder.tvCategory.setText(category != null && !category.isEmpty()
                ? category + " · " + ebook.getAccessLevel()
                : ebook.getAccessLevel());

        // The upload date goes into the view named for pages; an absent date clears that view.
        holder.tvPages.setText(ebook.getUploadedDate() != null
                ? "Uploaded: " + ebook.getUploadedDate()
                : "");

        // Status is always hidden in these rows.
        holder.tvStatus.setVisibility(View.GONE);

        if (ebook.getDescription() != null && !ebook.getDescription().trim().isEmpty()) {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(ebook.getDescription());
        } else {
            holder.tvDescription.setVisibility(View.GONE);
        }

        // Listeners and visibilities are set on every bind because holders are reused for other
        // books. The Read click does nothing when the book has no PDF URL.
        holder.btnRead.setOnClickListener(v -> {
            if (ebook.getPdfUrl() != null) {
                Intent intent = new Intent(v.getContext(), EBookReaderActivity.class);
                intent.putExtra("EBOOK_PDF_URL", ebook.getPdfUrl());
                intent.putExtra("EBOOK_TITLE", ebook.getTitle());
                v.getContext().startActivity(intent);
            }
        });

        if (ebook.isAllowDownload()) {
            holder.btnDownload.setVisibility(View.VISIBLE);
            holder.btnDownload.setOnClickListener(v -> {
                if (ebook.getDownloadUrl() != null) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ebook.getDownloadUrl()));
                    // The system shows the download in its notifications, including after it
                    // completes.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The file name keeps letters, digits, dots and spaces and replaces every
                    // other character with "_"; e.g. "C++: Intro" becomes "C___ Intro.pdf".
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                            ebook.getTitle().replaceAll("[^a-zA-Z0-9. ]", "_") + ".pdf");
                    DownloadManager manager = (DownloadManager) v.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    if (manager != null) {
                        manager.enqueue(request);
                        SnackbarUtil.showSuccess(v, "Downloading \"" + ebook.getTitle() + "\"");
                    }
                }
            });
        } else {
            // Hidden explicitly so a recycled row from a downloadable book does not keep its
            // button.
            holder.btnDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return eBookList.size();
    }

    /**
     * Looks up the row's views once when the row is created, so binding reuses them instead of
     * searching again.
     */
    public static class EBookViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvAuthor, tvCategory, tvPages, tvStatus, tvDescription;
        Button btnRead, btnDownload;

        public EBookViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvEBookTitle);
            tvAuthor = itemView.findViewById(R.id.tvEBookAuthor);
            tvCategory = itemView.findViewById(R.id.tvEBookCategory);
            tvPages = itemView.findViewById(R.id.tvEBookPages);
            tvStatus = itemView.findViewById(R.id.tvEBookStatus);
            tvDescription = itemView.findViewById(R.id.tvEBookDescription);
            btnRead = itemView.findViewById(R.id.btnRead);
            btnDownload = itemView.findViewById(R.id.btnDownload);
        }
    }
}
