package com.example.borrowersapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The "Report Incident" confirmation modal. It shows the concerned book plus an
 * explicit type selector (LOST / DAMAGED).
 *
 * For DAMAGED it can also attach optional photo proof. Photo upload needs a host
 * that supplies a {@link PhotoPicker}; without one the dialog still submits damaged
 * reports, just without photos.
 */
public final class ReportIncidentDialog {

    /** Called after a report is successfully submitted so the caller can refresh. */
    public interface OnSubmitted {
        void onSubmitted();
    }

    /**
     * Host-provided photo picker. Implementations launch a picker and deliver the
     * chosen URIs to {@code onPicked}.
     */
    public interface PhotoPicker {
        void pick(Consumer<List<Uri>> onPicked);
    }

    private ReportIncidentDialog() {
    }

    /** Report dialog without photo support (for callers with no picker). */
    public static void show(Activity activity, Transaction txn, OnSubmitted onSubmitted) {
        show(activity, txn, onSubmitted, null);
    }

    /** Report dialog; pass a {@link PhotoPicker} to enable optional damage photos. */
    public static void show(Activity activity, Transaction txn, OnSubmitted onSubmitted,
                            PhotoPicker photoPicker) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_report_incident, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // getWindow() can be null. A transparent window background leaves only the inflated layout
        // visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Fallback keeps the label and the confirmation text readable when the title is missing.
        String bookTitle = txn.getTitle() != null ? txn.getTitle() : "this book";
        ((TextView) view.findViewById(R.id.tvReportDialogBook)).setText("Book: " + bookTitle);

        View btnLost = view.findViewById(R.id.btnTypeLost);
        View btnDamaged = view.findViewById(R.id.btnTypeDamaged);
        EditText etDescription = view.findViewById(R.id.etReportDescription);
        MaterialButton btnSubmit = view.findViewById(R.id.btnSubmitReport);

        // Explicit, required selection — defaults to LOST.
        final String[] type = {"Lost"};

        // Optional damage-proof photos (only wired when the host supplied a picker).
        final List<Uri> photos = new ArrayList<>();
        final LinearLayout photoRow = new LinearLayout(activity);
        final TextView tvPhotoCount = new TextView(activity);
        final LinearLayout thumbRow = new LinearLayout(activity);
        // Declared array so the picker callback + initial selection can re-render the
        // strip before its definition is bound (forward reference via Runnable[]).
        final Runnable[] renderThumbs = new Runnable[1];

        // The photo UI is built only when a picker is given and the description sits in a
        // ViewGroup to insert into. Otherwise photoRow and thumbRow stay detached, and
        // renderThumbs[0] stays null, which renderType checks.
        if (photoPicker != null && etDescription.getParent() instanceof ViewGroup) {
            float dp = activity.getResources().getDisplayMetrics().density;
            // Inject "Attach photos" + count + thumbnail strip right below the description.
            photoRow.setOrientation(LinearLayout.HORIZONTAL);
            photoRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            photoRow.setPadding(0, (int) (10 * dp), 0, 0);

            Button btnAttach = new Button(activity);
            btnAttach.setText("Attach photos");
            btnAttach.setAllCaps(false);
            btnAttach.setOnClickListener(v -> photoPicker.pick(uris -> {
                // Each pick replaces the earlier selection instead of adding to it.
                photos.clear();
                for (Uri uri : uris) {
                    // Keeps only the first 3 URIs in picker order and drops the rest silently. For
                    // example, picking 5 photos keeps the first 3.
                    if (photos.size() < 3) {
                        photos.add(uri);
                    }
                }
                // Always assigned by the time this runs. The attach button exists only inside the
                // same branch that assigns renderThumbs[0] below.
                renderThumbs[0].run();
            }));
            photoRow.addView(btnAttach);

            tvPhotoCount.setTextSize(12);
            tvPhotoCount.setTextColor(Color.parseColor("#64748B"));
            tvPhotoCount.setPadding((int) (12 * dp), 0, 0, 0);
            tvPhotoCount.setText("Optional: up to 3 photos of the damage");
            photoRow.addView(tvPhotoCount);

            ViewGroup parent = (ViewGroup) etDescription.getParent();
            parent.addView(photoRow, parent.indexOfChild(etDescription) + 1);
            // Only visible while DAMAGED is selected (toggled in renderType below).
            photoRow.setVisibility(View.GONE);

            // Thumbnail strip inserted directly under the attach row.
            thumbRow.setOrientation(LinearLayout.HORIZONTAL);
            thumbRow.setPadding(0, (int) (8 * dp), 0, 0);
            thumbRow.setVisibility(View.GONE);
            // Resulting order is description, attach row, thumbnail strip.
            parent.addView(thumbRow, parent.indexOfChild(photoRow) + 1);

            // Renders selected-photo thumbnails; each carries a red ✕ to remove it.
            // Assigned into the forward-declared holder so the picker callback and the
            // initial render (both defined above) can call it.
            renderThumbs[0] = () -> {
                thumbRow.removeAllViews();
                // Square 72dp cells; the thumbnail is decoded at that pixel size, e.g. 216 px at
                // density 3.
                int px = (int) (72 * dp);
                // Snapshot to avoid mutating the list we iterate.
                for (Uri uri : new ArrayList<>(photos)) {
                    FrameLayout cell = new FrameLayout(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
                    lp.setMarginEnd((int) (8 * dp));
                    cell.setLayoutParams(lp);

                    ImageView thumb = new ImageView(activity);
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Bitmap bmp = IncidentPhotos.thumbnail(activity, uri, px);
                    // When no bitmap comes back, the cell stays blank but keeps its remove badge,
                    // so the count still matches the list.
                    if (bmp != null) {
                        thumb.setImageBitmap(bmp);
                    }
                    cell.addView(thumb, new FrameLayout.LayoutParams(px, px));

                    // Remove badge (top-right) with its own round red background.
                    TextView remove = new TextView(activity);
                    remove.setText("✕");
                    remove.setTextColor(Color.WHITE);
                    remove.setTextSize(12);
                    remove.setGravity(android.view.Gravity.CENTER);
                    remove.setContentDescription("Remove this photo");
                    GradientDrawable badgeBg = new GradientDrawable();
                    badgeBg.setShape(GradientDrawable.OVAL);
                    badgeBg.setColor(Color.parseColor("#DC3545"));
                    remove.setBackground(badgeBg);
                    int badge = (int) (24 * dp);
                    FrameLayout.LayoutParams rp =
                            new FrameLayout.LayoutParams(badge, badge,
                                    android.view.Gravity.TOP | android.view.Gravity.END);
                    rp.setMargins(0, (int) (2 * dp), (int) (2 * dp), 0);
                    remove.setOnClickListener(v -> {
                        // Removes the first entry equal to this URI, then rebuilds the strip,
                        // which also refreshes the count text.
                        photos.remove(uri);
                        renderThumbs[0].run();
                    });
                    cell.addView(remove, rp);

                    thumbRow.addView(cell);
                }
                // Hidden when empty so the padded strip leaves no blank gap.
                thumbRow.setVisibility(photos.isEmpty() ? View.GONE : View.VISIBLE);
                tvPhotoCount.setText(photos.isEmpty() ? "Optional: up to 3 photos of the damage"
                        : photos.size() + (photos.size() == 1 ? " photo attached" : " photos attached"));
            };
        }

        // Toggles both buttons + the photo row from the current type. Defined as a
        // Runnable so it's reused by the click handlers and the initial render below.
        final Runnable renderType = () -> {
            // type holds exactly "Lost" or "Damaged". The same string drives the buttons, the
            // confirmation text, the multipart check in submit and the request sent.
            boolean isLost = "Lost".equals(type[0]);
            btnLost.setBackgroundResource(isLost
                    ? R.drawable.bg_report_type_lost : R.drawable.bg_report_type_unselected);
            btnDamaged.setBackgroundResource(isLost
                    ? R.drawable.bg_report_type_unselected : R.drawable.bg_report_type_damaged);
            // Photo proof only applies when DAMAGED is explicitly selected.
            photoRow.setVisibility((isLost || photoPicker == null) ? View.GONE : View.VISIBLE);
            // Switching to Lost discards picked photos. A Lost report never carries photos, and
            // switching back to Damaged starts empty.
            if (isLost) {
                photos.clear();
            }
            if (renderThumbs[0] != null) {
                renderThumbs[0].run();
            }
        };
        btnLost.setOnClickListener(v -> {
            type[0] = "Lost";
            renderType.run();
        });
        btnDamaged.setOnClickListener(v -> {
            type[0] = "Damaged";
            renderType.run();
        });
        // Apply the default (Lost) state immediately so the first state is consistent.
        renderType.run();

        // Copy quantity — only meaningful for title groups with more than one copy.
        final int copyCount = Math.max(1, txn.getGroupCopyCount());
        final int[] quantity = {1};
        if (copyCount > 1) {
            view.findViewById(R.id.rowReportQuantity).setVisibility(View.VISIBLE);
            TextView tvQuantity = view.findViewById(R.id.tvReportQuantity);
            TextView tvHint = view.findViewById(R.id.tvReportQuantityHint);
            View btnMinus = view.findViewById(R.id.btnReportQtyMinus);
            View btnPlus = view.findViewById(R.id.btnReportQtyPlus);
            Runnable renderQty = () -> {
                tvQuantity.setText(String.valueOf(quantity[0]));
                tvHint.setText("of " + copyCount + " copies");
                // Grey-out the bound so the limit is visually obvious.
                btnMinus.setEnabled(quantity[0] > 1);
                btnMinus.setAlpha(quantity[0] > 1 ? 1f : 0.35f);
                btnPlus.setEnabled(quantity[0] < copyCount);
                btnPlus.setAlpha(quantity[0] < copyCount ? 1f : 0.35f);
            };
            btnMinus.setOnClickListener(v -> {
                // Guarded in addition to the disabled button, keeping quantity within
                // 1..copyCount.
                if (quantity[0] > 1) {
                    quantity[0]--;
                }
                renderQty.run();
            });
            btnPlus.setOnClickListener(v -> {
                if (quantity[0] < copyCount) {
                    quantity[0]++;
                }
                renderQty.run();
            });
            renderQty.run();
        }

        view.findViewById(R.id.btnCloseReportDialog).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        btnSubmit.setOnClickListener(v -> {
            String description = etDescription.getText().toString().trim();
            // A description is required for both types. The error shows inline and the dialog
            // stays open.
            if (TextUtils.isEmpty(description)) {
                etDescription.setError("Please enter a description.");
                etDescription.requestFocus();
                return;
            }
            // Quantity is part of what's being confirmed, so spell it out.
            String copiesLabel = quantity[0] + (quantity[0] == 1 ? " copy" : " copies");
            // Confirm before submitting.
            new MaterialAlertDialogBuilder(activity)
                    .setTitle("Submit this report?")
                    .setMessage("You are reporting " + copiesLabel + " of \"" + bookTitle
                            + "\" as " + type[0] + ".\n\nThe librarian will review it and tell you "
                            + "the amount to settle, if any.")
                    .setNegativeButton("Go Back", null)
                    .setPositiveButton("Yes, Submit", (d, w) -> submit(activity, dialog, btnSubmit,
                            txn.getTransactionId(), type[0], description, quantity[0], photos, onSubmitted))
                    .show();
        });

        dialog.show();
        // Keep the dialog above the keyboard when the user types a description.
        if (dialog.getWindow() != null) {
            // Clearing these flags lets the description field take focus and the soft keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Sends the report. Only a successful HTTP response dismisses the dialog and calls
     * onSubmitted; on any other outcome the dialog stays open for another try.
     */
    private static void submit(Activity activity, AlertDialog dialog, MaterialButton btnSubmit,
                               int transactionId, String type, String description,
                               int quantity, List<Uri> photos, OnSubmitted onSubmitted) {
        // Disabled while the request is in flight so repeated taps can't send duplicates; both
        // callbacks re-enable it.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Submitting...");

        Callback<ApiResponse> callback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText("Submit Report");
                // Once the activity is finishing, no dialog or host views are touched.
                if (activity.isFinishing()) {
                    return;
                }
                if (response.isSuccessful()) {
                    dialog.dismiss();
                    // Attach to the host activity window since the dialog is being dismissed.
                    SnackbarUtil.showSuccess(activity.findViewById(android.R.id.content),
                            "Report submitted. The librarian will review it.");
                    if (onSubmitted != null) {
                        onSubmitted.onSubmitted();
                    }
                } else {
                    // Uses the dialog's own content view when present so the error appears above
                    // the still-open dialog.
                    SnackbarUtil.showError(dialog.findViewById(android.R.id.content) != null
                                    ? dialog.findViewById(android.R.id.content)
                                    : activity.findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Unable to submit report."));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnSubmit.setEnabled(true);
                btnSubmit.setText("Submit Report");
                SnackbarUtil.showError(activity.findViewById(android.R.id.content),
                        "Connection error: " + t.getMessage());
            }
        };

        ApiService api = RetrofitClient.getClient(activity).create(ApiService.class);
        // Damaged reports with attached photos go as multipart, prepared on a background
        // thread; everything else uses the JSON request.
        if ("Damaged".equals(type) && photos != null && !photos.isEmpty()) {
            // Copied so changes to the list after submitting don't affect the upload running on
            // the worker thread.
            List<Uri> picked = new ArrayList<>(photos);
            // prepare() reads the photos on this worker thread rather than the UI thread, before
            // the call is enqueued.
            new Thread(() -> api
                    .submitIncidentReportWithPhotos(
                            IncidentPhotos.text(String.valueOf(transactionId)),
                            IncidentPhotos.text(type),
                            IncidentPhotos.text(description),
                            IncidentPhotos.text(String.valueOf(quantity)),
                            IncidentPhotos.prepare(activity, picked))
                    .enqueue(callback)).start();
        } else {
            api.submitIncidentReport(new IncidentReportRequest(transactionId, type, description, quantity))
                    .enqueue(callback);
        }
    }
}
