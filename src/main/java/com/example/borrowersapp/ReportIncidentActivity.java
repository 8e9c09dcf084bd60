/*
 * Lets a borrower report a borrowed loan as lost or damaged, optionally with up to three damage
 * photos, and submit it to the server. onCreate reads the signed-in borrower from shared
 * preferences and the loan details from the launching intent, then wires the type selector, the
 * copy-quantity stepper, the photo row, the navigation drawer and a 30-second notification poll.
 * Submitting goes through a confirmation dialog. It then sends either a plain request or, for
 * Damaged reports with photos, a multipart upload built on a background thread. The shared fields
 * selectedType, reportQuantity and photoUris are read at send time, so the UI handlers must keep
 * them consistent.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for filing an incident report against one transaction; the drawer, notification badge and
 * report form all live in this activity.
 */
public class ReportIncidentActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView tvNotifBadge;
    
    // Views
    private TextView tvReportBookTitle, tvBookAuthor, tvBookISBN, tvBorrowDate, tvDueDate;
    private View btnTypeLost, btnTypeDamaged;
    private EditText etReportDescription;
    private MaterialButton btnSubmitReport, btnCancel;
    private View btnNotificationsFrame;

    private int transactionId;
    private int borrowerId;
    /**
     * Report type sent to the server; only "Lost" or "Damaged" are ever assigned, and it starts as
     * "Lost" to match the initial highlight drawn by updateSelectionUI.
     */
    private String selectedType = "Lost";

    private int copyCount = 1;     // how many copies were borrowed in this transaction
    private int reportQuantity = 1; // how many they're reporting

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_incident);

        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        // A missing borrower id falls back to 0, which is still passed to the notification calls.
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);
        String fullName = sharedPref.getString("USER_NAME", "User");

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ImageView btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);
        
        tvReportBookTitle = findViewById(R.id.tvReportBookTitle);
        tvBookAuthor = findViewById(R.id.tvBookAuthor);
        tvBookISBN = findViewById(R.id.tvBookISBN);
        tvBorrowDate = findViewById(R.id.tvBorrowDate);
        tvDueDate = findViewById(R.id.tvDueDate);
        
        btnTypeLost = findViewById(R.id.btnTypeLost);
        btnTypeDamaged = findViewById(R.id.btnTypeDamaged);
        etReportDescription = findViewById(R.id.etReportDescription);
        btnSubmitReport = findViewById(R.id.btnSubmitReport);
        btnCancel = findViewById(R.id.btnCancel);

        // Get data from intent
        transactionId = getIntent().getIntExtra("TRANSACTION_ID", 0);
        tvReportBookTitle.setText(getIntent().getStringExtra("BOOK_TITLE"));
        tvBookAuthor.setText(getIntent().getStringExtra("BOOK_AUTHOR"));
        tvBookISBN.setText("ISBN: " + getIntent().getStringExtra("BOOK_ISBN"));
        tvBorrowDate.setText(getIntent().getStringExtra("BORROW_DATE"));
        tvDueDate.setText(getIntent().getStringExtra("DUE_DATE"));
        bindCover(getIntent().getStringExtra("COVER_URL"));

        if (btnMenu != null) btnMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v -> NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        // The order matters at the end of this block: buildPhotoRow must run before updatePhotoRow
        // so the row exists and is hidden for the default Lost type; earlier calls to
        // updatePhotoRow simply return while photoRow is null.
        setupNavigation(fullName);
        setupSelectionLogic();
        setupQuantityStepper();

        btnSubmitReport.setOnClickListener(v -> confirmAndSubmit());
        buildPhotoRow();
        updatePhotoRow();
        btnCancel.setOnClickListener(v -> finish());

        // Polling starts last so the badge view and borrowerId are ready before the first
        // immediate fetch.
        startNotificationPolling();
    }

    private void setupNavigation(String fullName) {
        if (navigationView != null) {
            // Every selected item closes the drawer and is reported as handled, even ids
            // handleNavigation does not act on.
            navigationView.setNavigationItemSelectedListener(item -> {
                handleNavigation(item.getItemId());
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            });
            navigationView.setCheckedItem(R.id.nav_reports);
            
            // Setup Drawer Header
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                TextView tvNavUserName = headerView.findViewById(R.id.tvUserName);
                TextView tvNavAvatar = headerView.findViewById(R.id.tvAvatar);
                if (tvNavUserName != null) tvNavUserName.setText(fullName);
                if (tvNavAvatar != null && !fullName.isEmpty()) {
                    // The avatar shows the first character of the name, upper-cased with
                    // Locale.ROOT so the result does not vary with the device language; an empty
                    // name leaves the avatar untouched.
                    tvNavAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase(Locale.ROOT));
                }
                
                ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
                if (btnCloseDrawer != null) {
                    btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
                }
            }
        }
    }

    private void setupSelectionLogic() {
        updateSelectionUI();
        
        // Choosing Lost calls updatePhotoRow, which hides the photo row and discards any photos
        // already picked, so switching back to Damaged starts with none.
        btnTypeLost.setOnClickListener(v -> {
            selectedType = "Lost";
            updatePhotoRow();
            updateSelectionUI();
        });
        
        btnTypeDamaged.setOnClickListener(v -> {
            selectedType = "Damaged";
            updatePhotoRow();
            updateSelectionUI();
        });
    }

    private void updateSelectionUI() {
        // Any value other than "Lost" is drawn as Damaged.
        if ("Lost".equals(selectedType)) {
            btnTypeLost.setBackgroundResource(R.drawable.bg_report_type_lost);
            btnTypeDamaged.setBackgroundResource(R.drawable.bg_report_type_unselected);
        } else {
            btnTypeLost.setBackgroundResource(R.drawable.bg_report_type_unselected);
            btnTypeDamaged.setBackgroundResource(R.drawable.bg_report_type_damaged);
        }
    }

    private void bindCover(String coverUrl) {
        ImageView ivCover = findViewById(R.id.ivBookCover);
        // Without a URL the cover keeps its layout default, including its tint; the tint is
        // cleared only when a real image is loaded, so the picture shows in its own colours.
        if (ivCover == null || coverUrl == null || coverUrl.isEmpty()) return;
        ivCover.setImageTintList(null);
        com.squareup.picasso.Picasso.get().load(coverUrl)
                .placeholder(R.drawable.ic_book)
                .error(R.drawable.ic_book)
                .into(ivCover);
    }

    /** Show the quantity stepper only for multi-copy transactions; 1-copy reports the whole loan. */
    private void setupQuantityStepper() {
        // Math.max guards against a missing, zero or negative COPY_COUNT; all of these become 1.
        // The stepper then stays hidden and reportQuantity keeps its default of 1, so the whole
        // loan is reported.
        copyCount = Math.max(1, getIntent().getIntExtra("COPY_COUNT", 1));
        View row = findViewById(R.id.rowReportQuantity);
        if (copyCount <= 1 || row == null) return;

        row.setVisibility(View.VISIBLE);
        android.widget.TextView tvQuantity = findViewById(R.id.tvReportQuantity);
        android.widget.TextView tvHint = findViewById(R.id.tvReportQuantityHint);
        View btnMinus = findViewById(R.id.btnReportQtyMinus);
        View btnPlus = findViewById(R.id.btnReportQtyPlus);

        // Redraws the count and button states from the fields. With copyCount 3 and reportQuantity
        // 1, minus is disabled at 0.35 alpha and plus is enabled; two taps on plus reach 3, where
        // plus is disabled. reportQuantity therefore stays within 1..copyCount.
        Runnable render = () -> {
            tvQuantity.setText(String.valueOf(reportQuantity));
            tvHint.setText("of " + copyCount + " copies");
            btnMinus.setEnabled(reportQuantity > 1);
            btnMinus.setAlpha(reportQuantity > 1 ? 1f : 0.35f);
            btnPlus.setEnabled(reportQuantity < copyCount);
            btnPlus.setAlpha(reportQuantity >= copyCount ? 0.35f : 1f);
        };
        btnMinus.setOnClickListener(v -> { if (reportQuantity > 1) reportQuantity--; render.run(); });
        btnPlus.setOnClickListener(v -> { if (reportQuantity < copyCount) reportQuantity++; render.run(); });
        render.run();
    }

    /**
     * Bound to the main looper, so each poll and its badge update run on the UI thread.
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    private Runnable pollingRunnable;

    private void startNotificationPolling() {
        // Each run fetches the unread count and then re-posts itself 30 seconds later. The first
        // post runs immediately, and the loop continues until onDestroy removes the callback.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                NotificationHelper.fetchNotifications(ReportIncidentActivity.this, borrowerId, count -> {
                    updateNotifBadge(count);
                });
                pollingHandler.postDelayed(this, 30000);
            }
        };
        pollingHandler.post(pollingRunnable);
    }

    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            // Zero or a negative count hides the badge with INVISIBLE rather than GONE, so it
            // keeps its layout space.
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void handleNavigation(int itemId) {
        // Logout is delegated to LogoutHelper; every other id is mapped to a destination activity.
        if (itemId == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
        } else {
            Class<?> targetClass = null;
            String filter = null;

            if (itemId == R.id.nav_dashboard) targetClass = DashboardActivity.class;
            else if (itemId == R.id.nav_borrowed_books) {
                targetClass = TransactionsActivity.class;
                filter = "BORROWED";
            } else if (itemId == R.id.nav_my_reservations) {
                targetClass = TransactionsActivity.class;
                filter = "RESERVATION";
            } else if (itemId == R.id.nav_account) targetClass = BorrowerAccountActivity.class;
            else if (itemId == R.id.nav_opac) targetClass = OpacActivity.class;
            else if (itemId == R.id.nav_ebook) targetClass = EBookSharingActivity.class;
            else if (itemId == R.id.nav_forum) targetClass = DiscussionForumActivity.class;
            else if (itemId == R.id.nav_fines) targetClass = OverdueFinesActivity.class;
            else if (itemId == R.id.nav_recommendations) targetClass = RecommendationsActivity.class;
            else if (itemId == R.id.nav_cart) targetClass = MyCartActivity.class;

            // Ids with no mapping, including this screen's own reports item, do nothing. A mapped
            // item starts its target and finishes this screen, so it is not left in the back
            // stack.
            if (targetClass != null) {
                Intent intent = new Intent(this, targetClass);
                if (filter != null) intent.putExtra("FILTER", filter);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback stops the self-reposting poll; without this it would keep firing
        // against a destroyed activity.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    /** Confirm with the borrower before submitting — reports reach the librarian. */
    private void confirmAndSubmit() {
        // Empty or whitespace-only text is refused before the dialog opens; submitReport checks it
        // again because it reads the field afresh.
        String description = etReportDescription.getText().toString().trim();
        if (TextUtils.isEmpty(description)) {
            etReportDescription.setError("Please enter a description.");
            etReportDescription.requestFocus();
            return;
        }

        // Falls back to "this book" when the title extra was missing and the view is empty.
        String title = tvReportBookTitle.getText() != null && tvReportBookTitle.getText().length() > 0
                ? tvReportBookTitle.getText().toString() : "this book";
        // Pluralises for the message, e.g. 1 gives "1 copy" and 3 gives "3 copies".
        String copies = reportQuantity + (reportQuantity == 1 ? " copy" : " copies");

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Submit this report?")
                .setMessage("You are reporting " + copies + " of \"" + title + "\" as "
                        + selectedType + ".\n\nThe librarian will review it. You can cancel it from "
                        + "Lost & Damage Reports while it's still pending.")
                .setNegativeButton("Go Back", null)
                .setPositiveButton("Yes, Submit", (dialog, which) -> submitReport())
                .show();
    }

    private void submitReport() {
        if (transactionId <= 0) {
            SnackbarUtil.showError(findViewById(android.R.id.content), "Invalid transaction.");
            return;
        }

        String description = etReportDescription.getText().toString().trim();
        if (TextUtils.isEmpty(description)) {
            etReportDescription.setError("Please enter a description.");
            etReportDescription.requestFocus();
            return;
        }

        // The type is copied so the request and the multipart fields use the value chosen at
        // submit time, even if the selection changes while the upload is being prepared.
        String type = selectedType;

        // The button is disabled while the request is in flight, and both callback paths re-enable
        // it.
        btnSubmitReport.setEnabled(false);
        btnSubmitReport.setText("Submitting...");

        // The JSON request object is built on every submit, but it is only sent on the non-photo
        // path.
        IncidentReportRequest request = new IncidentReportRequest(transactionId, type, description, reportQuantity);
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);

        Callback<ApiResponse> reportCallback = new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnSubmitReport.setEnabled(true);
                btnSubmitReport.setText("Submit Report");

                // On success the reports list is opened with FLAG_ACTIVITY_CLEAR_TOP, which reuses
                // an existing instance in the task and clears activities above it. This screen
                // then finishes.
                if (response.isSuccessful()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Report submitted successfully.");
                    android.content.Intent intent = new android.content.Intent(
                            ReportIncidentActivity.this, LostDamageReportsActivity.class);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // The server's error message is preferred, with a generic text as the
                    // fallback.
                    String message = ApiErrorUtil.extractMessage(response, "Unable to submit report.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnSubmitReport.setEnabled(true);
                btnSubmitReport.setText("Submit Report");
                SnackbarUtil.showError(findViewById(android.R.id.content), "Connection error: " + t.getMessage());
            }
        };

        // Damaged + photos → multipart upload.
        // Anything else → plain JSON
        if ("Damaged".equals(type) && !photoUris.isEmpty()) {
            // Reading, decoding and compressing the photos happen on a new thread rather than the
            // main thread; the call is enqueued from there once the parts are ready.
            new Thread(() -> {
                java.util.List<MultipartBody.Part> parts = preparePhotos();
                MediaType text = MediaType.parse("text/plain");
                // Each scalar field is sent as a text/plain part alongside the photo parts. If
                // every photo failed to decode, the parts list is empty but the multipart call is
                // still made.
                apiService.submitIncidentReportWithPhotos(
                        RequestBody.create(text, String.valueOf(transactionId)),
                        RequestBody.create(text, type),
                        RequestBody.create(text, description),
                        RequestBody.create(text, String.valueOf(reportQuantity)),
                        parts).enqueue(reportCallback);
            }).start();
        } else {
            apiService.submitIncidentReport(request).enqueue(reportCallback);
        }
    }

    // ---- Optional damage photos (for Damaged reports) ----

    private static final int MAX_REPORT_PHOTOS = 3;
    private final java.util.List<Uri> photoUris = new java.util.ArrayList<>();
    private android.widget.LinearLayout photoRow;
    private android.widget.TextView tvPhotoCount;

    /**
     * Registered as a field initialiser so the launcher exists before the activity starts, which
     * the Activity Result API requires.
     */
    private final androidx.activity.result.ActivityResultLauncher<String> pickPhotos =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents(),
                    uris -> {
                        // A cancelled pick (null or empty) keeps the earlier selection.
                        if (uris == null || uris.isEmpty()) return;
                        // Otherwise the new pick replaces the earlier one. Picking 5 images keeps
                        // the first 3 and shows the info message.
                        photoUris.clear();
                        for (Uri u : uris) {
                            if (photoUris.size() < MAX_REPORT_PHOTOS) photoUris.add(u);
                        }
                        if (uris.size() > MAX_REPORT_PHOTOS) {
                            SnackbarUtil.showInfo(findViewById(android.R.id.content),
                                    "Only the first " + MAX_REPORT_PHOTOS + " photos are attached.");
                        }
                        updatePhotoRow();
                    });

    /** Builds the photo row programmatically and slots it under the description field. */
    private void buildPhotoRow() {
        // The row is inserted directly after the description field in that field's parent. If the
        // field has no parent, photoRow stays null and the photo feature never appears.
        android.view.ViewGroup parent = (android.view.ViewGroup) etReportDescription.getParent();
        if (parent == null) return;
        // Screen density converts dp to pixels, so 10 dp of top padding becomes 30 px at density
        // 3.0.
        float d = getResources().getDisplayMetrics().density;

        photoRow = new android.widget.LinearLayout(this);
        photoRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        photoRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        photoRow.setPadding(0, (int) (10 * d), 0, 0);

        android.widget.Button attach = new android.widget.Button(this);
        attach.setText("Attach photos");
        attach.setAllCaps(false);
        attach.setOnClickListener(v -> pickPhotos.launch("image/*"));
        photoRow.addView(attach);

        tvPhotoCount = new android.widget.TextView(this);
        tvPhotoCount.setTextSize(12f);
        tvPhotoCount.setTextColor(Color.parseColor("#64748B"));
        tvPhotoCount.setPadding((int) (12 * d), 0, 0, 0);
        photoRow.addView(tvPhotoCount);

        int index = parent.indexOfChild(etReportDescription);
        parent.addView(photoRow, index + 1);
    }

    private void updatePhotoRow() {
        if (photoRow == null) return;
        boolean damaged = "Damaged".equals(selectedType);
        photoRow.setVisibility(damaged ? View.VISIBLE : View.GONE);
        // Leaving Damaged drops any attached photos so they are not carried over.
        if (!damaged) photoUris.clear();
        // The label shows the limit when nothing is attached, otherwise a pluralised count, e.g.
        // "2 photos attached".
        tvPhotoCount.setText(photoUris.isEmpty()
                ? "Optional: up to " + MAX_REPORT_PHOTOS + " photos of the damage"
                : photoUris.size() + (photoUris.size() == 1 ? " photo attached" : " photos attached"));
    }

    /** Reads, resizes (max 1600px) and JPEG-compresses each photo into multipart parts. */
    private java.util.List<MultipartBody.Part> preparePhotos() {
        java.util.List<MultipartBody.Part> parts = new java.util.ArrayList<>();
        // The counter only advances for photos that encode, so file names stay contiguous
        // (damage_1.jpg, damage_2.jpg) even when one is skipped.
        int i = 0;
        for (Uri uri : photoUris) {
            try (java.io.InputStream in = getContentResolver().openInputStream(uri)) {
                android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
                // A stream that cannot be decoded is skipped. An exception while opening or
                // reading also skips that photo through the empty catch, so the returned list may
                // be shorter than photoUris.
                if (bmp == null) continue;
                int longSide = Math.max(bmp.getWidth(), bmp.getHeight());
                // Scales so the longer side becomes 1600 px while keeping the aspect ratio; a
                // 4000x3000 photo gives s = 0.4 and becomes 1600x1200. Smaller images are left as
                // they are.
                if (longSide > 1600) {
                    float s = 1600f / longSide;
                    bmp = android.graphics.Bitmap.createScaledBitmap(bmp,
                            Math.round(bmp.getWidth() * s), Math.round(bmp.getHeight() * s), true);
                }
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                // Every photo is re-encoded as JPEG at quality 85, whatever its source format,
                // which matches the image/jpeg type below.
                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
                RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), out.toByteArray());
                // Every part uses the same "Photos[]" field name, so the server receives them as
                // one array.
                parts.add(MultipartBody.Part.createFormData("Photos[]", "damage_" + (++i) + ".jpg", body));
            } catch (Exception ignored) {
            }
        }
        return parts;
    }
}
