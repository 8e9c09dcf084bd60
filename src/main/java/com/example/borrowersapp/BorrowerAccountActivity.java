/*
 * Shows the signed-in borrower's account screen. Name, email, ID, program and avatar come from the
 * "UserPrefs" SharedPreferences, and onCreate wires up the navigation drawer, the notification
 * bell and the change-password button. Changing the avatar runs a chain: gallery picker, then a
 * uCrop circle crop, then a confirm dialog, then a multipart upload. Both launchers must be
 * registered in onCreate before any click can start them. After a successful upload or removal,
 * the server's result is written back to the same preference key and the avatar is redrawn, and a
 * Handler loop fetches notifications every 30 seconds until onDestroy removes it.
 */
package com.example.borrowersapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BorrowerAccountActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView btnMenu;
    private View btnNotificationsFrame;
    private TextView tvAvatar;
    private ImageView ivAvatarPhoto;
    /**
     * Read once in onCreate; 0 when no "BORROWER_ID" is stored, and that value is passed as is to
     * both the notification fetch and the notification popup.
     */
    private int borrowerId;

    /**
     * Built while the activity is constructed on the main thread, so the polling runnable and its
     * badge updates run on that thread.
     */
    private Handler pollingHandler = new Handler();
    /**
     * Kept so onDestroy can remove this exact instance; stays null until startNotificationPolling
     * runs.
     */
    private Runnable pollingRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrower_account);

        // Every account value below comes from this preference file, and the avatar code reopens
        // the same "UserPrefs" name so it sees edits made after an upload or removal.
        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        borrowerId = sharedPref.getInt("BORROWER_ID", 0);


        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        btnMenu = findViewById(R.id.btnMenu);
        btnNotificationsFrame = findViewById(R.id.btnNotificationsFrame);

        TextView tvAccountName = findViewById(R.id.tvAccountName);
        TextView tvAccountEmail = findViewById(R.id.tvAccountEmail);
        TextView tvAccountId = findViewById(R.id.tvAccountId);
        tvAvatar = findViewById(R.id.tvAvatar);
        ivAvatarPhoto = findViewById(R.id.ivAvatarPhoto);
        ImageView btnEditAvatar = findViewById(R.id.btnEditAvatar);
        TextView tvDetailFullName = findViewById(R.id.tvDetailFullName);
        TextView tvDetailProgram = findViewById(R.id.tvDetailProgram);
        TextView tvDetailEmail = findViewById(R.id.tvDetailEmail);

        // Defaults keep the views filled when a key is absent: "User" yields the initial "U", and
        // an empty program is shown as "Not Set".
        String fullName = sharedPref.getString("USER_NAME", "User");
        String email = sharedPref.getString("USER_EMAIL", "");
        String program = sharedPref.getString("PROGRAM", "");

        if (tvAccountName != null) tvAccountName.setText(fullName);
        if (tvAccountEmail != null) tvAccountEmail.setText(email);
        if (tvAccountId != null) tvAccountId.setText(sharedPref.getString("UNIQUE_ID", ""));

        // Crop the avatar photo into a perfect circle and show it.
        ivAvatarPhoto.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The view's current size is read each time an outline is requested, so the circle
                // follows layout changes; a non-square view would get an ellipse.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        // Without clipping, the outline only shapes shadows; with it, the loaded image itself is
        // cut to the circle.
        ivAvatarPhoto.setClipToOutline(true);
        // Null when no photo URL is stored, which picks the initial-letter fallback.
        showAvatarPhoto(sharedPref.getString("PROFILE_PICTURE_URL", null));

        // After the user crops the photo, the crop screen returns here, and we confirm before uploading.
        cropImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // RESULT_OK with data means uCrop wrote the image to the destination file
                    // chosen in launchCrop, and getOutput returns that Uri.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri croppedUri = UCrop.getOutput(result.getData());
                        if (croppedUri != null) {
                            // The upload runs only from the confirm action passed here, not
                            // directly from the crop result.
                            ConfirmDialog.show(this, "Update profile picture?",
                                    "This photo will be shown on your account.", "Update",
                                    () -> uploadProfilePicture(croppedUri));
                        }
                    } else if (result.getResultCode() == UCrop.RESULT_ERROR && result.getData() != null) {
                        // When uCrop supplies an error, its message is appended, e.g. "Could not
                        // crop the image: <message>"; otherwise the text ends with a period. Any
                        // other result code, such as backing out of the crop, shows nothing.
                        Throwable cropError = UCrop.getError(result.getData());
                        SnackbarUtil.showError(findViewById(android.R.id.content),
                                "Could not crop the image"
                                        + (cropError != null ? ": " + cropError.getMessage() : "."));
                    }
                });

        // When the gallery hands us an image, open the circle crop screen.
        pickImageLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    // A null uri means the picker closed without a choice, so no crop starts.
                    if (uri != null) launchCrop(uri);
                });

        // Tap the edit button to change the photo, or remove it if one is already set.
        btnEditAvatar.setOnClickListener(v -> {
            // The URL is re-read at click time instead of captured in onCreate, so an upload or
            // removal earlier in this session changes which branch runs.
            String current = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                    .getString("PROFILE_PICTURE_URL", null);
            // A blank or whitespace-only URL counts as no photo, the same test showAvatarPhoto
            // uses.
            if (current != null && !current.trim().isEmpty()) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Profile picture")
                        .setItems(new CharSequence[]{"Choose a new photo", "Remove photo"}, (d, which) -> {
                            // which is the item index: 0 is "Choose a new photo", 1 is "Remove
                            // photo".
                            if (which == 0) {
                                pickImageLauncher.launch("image/*");
                            } else {
                                ConfirmDialog.show(this, "Remove profile picture?",
                                        "Your avatar goes back to your initials. You can upload a new photo anytime.",
                                        "Remove", this::removeProfilePicture);
                            }
                        })
                        .show();
            } else {
                pickImageLauncher.launch("image/*");
            }
        });

        // Change-password button opens the change-password dialog.
        android.view.View btnChangePassword = findViewById(R.id.btnChangePassword);
        if (btnChangePassword != null) {
            btnChangePassword.setOnClickListener(v -> ChangePasswordDialog.show(this));
        }

        // Only the first character is used, e.g. "maria" shows "M"; an empty name leaves the
        // layout's own text in place.
        if (tvAvatar != null && !fullName.isEmpty()) {
            tvAvatar.setText(String.valueOf(fullName.charAt(0)).toUpperCase());
        }

        if (tvDetailFullName != null) tvDetailFullName.setText(fullName);
        if (tvDetailProgram != null) tvDetailProgram.setText(program.isEmpty() ? "Not Set" : program);
        if (tvDetailEmail != null) tvDetailEmail.setText(email);

        // Marks this screen as current in the drawer; onResume repeats this when the user comes
        // back.
        navigationView.setCheckedItem(R.id.nav_account);

        // Hamburger button — mở drawer
        if (btnMenu != null) {
            btnMenu.setOnClickListener(v -> {
                if (drawerLayout != null)
                    drawerLayout.openDrawer(GravityCompat.START);
            });
        }

        // Notification bell
        if (btnNotificationsFrame != null) {
            btnNotificationsFrame.setOnClickListener(v ->
                    NotificationHelper.showNotifications(this, v, borrowerId, this::updateNotifBadge));
        }

        // NavigationView — gọi handleNavigation với itemId chính xác
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // A null title becomes an empty string; handleNavigation chooses its target by id.
                handleNavigation(item.getItemId(), item.getTitle() != null ? item.getTitle().toString() : "");
                // Returning true keeps the tapped item shown as selected while the drawer closes.
                drawerLayout.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        // Nút X đóng drawer
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            ImageView btnCloseDrawer = headerView.findViewById(R.id.btnCloseDrawer);
            if (btnCloseDrawer != null) {
                btnCloseDrawer.setOnClickListener(v -> drawerLayout.closeDrawer(GravityCompat.START));
            }
        }

        // Started last, after the badge's layout is set, so the first fetch can update it.
        startNotificationPolling();
    }

    // ------------------------------------------------------------
    // ⭐ CROPPED AVATAR PHOTO UPLOAD (UCrop + Retrofit multipart)
    // ------------------------------------------------------------

    /** The crop screen returns its result through here. */
    private androidx.activity.result.ActivityResultLauncher<android.content.Intent> cropImageLauncher;

    /** The gallery picker returns its result through here. */
    private androidx.activity.result.ActivityResultLauncher<String> pickImageLauncher;

    /** Shows the uploaded photo inside the circle, or falls back to the name initial. */
    private void showAvatarPhoto(String url) {
        // Blank URLs fall back to the initial. Picasso loads asynchronously, so the photo view
        // becomes visible before the image has arrived.
        if (url != null && !url.trim().isEmpty()) {
            Picasso.get().load(url).into(ivAvatarPhoto);
            ivAvatarPhoto.setVisibility(View.VISIBLE);
            // Each branch leaves exactly one of the two avatar views visible.
            tvAvatar.setVisibility(View.GONE);
        } else {
            ivAvatarPhoto.setVisibility(View.GONE);
            tvAvatar.setVisibility(View.VISIBLE);
        }
    }

    /** Opens uCrop locked to a circular crop, so only the square the user frames is uploaded. */
    private void launchCrop(Uri sourceUri) {
        // The timestamp gives each crop its own cache file, so a new crop does not overwrite or
        // reuse an earlier file's Uri.
        Uri destinationUri = Uri.fromFile(new java.io.File(getCacheDir(),
                "profile_crop_" + System.currentTimeMillis() + ".jpg"));

        UCrop.Options options = new UCrop.Options();
        // The dimmed circle shows the user the round area the avatar will display, while the
        // output file itself stays a square image.
        options.setCircleDimmedLayer(true);
        options.setShowCropFrame(false);
        options.setShowCropGrid(false);
        options.setToolbarTitle("Move and Scale");
        options.setToolbarColor(Color.parseColor("#0D6EFD"));
        options.setStatusBarColor(Color.parseColor("#0D6EFD"));
        options.setActiveControlsWidgetColor(Color.parseColor("#0D6EFD"));
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // JPEG at quality 85 matches the .jpg destination name and the "profile_picture.jpg" name
        // sent in the upload.
        options.setCompressionQuality(85);

        // A 1:1 ratio with a 720 by 720 cap keeps the result square and at most 720 pixels per
        // side.
        Intent cropIntent = UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(720, 720)
                .withOptions(options)
                .getIntent(this);
        cropImageLauncher.launch(cropIntent);
    }

    /** Removes the photo on the server and falls back to the name initial. */
    private void removeProfilePicture() {
        // A service is created per call from RetrofitClient, using this activity as context.
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.removeProfilePicture().enqueue(new Callback<ProfilePictureResponse>() {
            @Override
            public void onResponse(Call<ProfilePictureResponse> call, Response<ProfilePictureResponse> response) {
                // Success needs an HTTP 2xx status, a parsed body and the body's own success flag;
                // if any check fails, the error text comes from ApiErrorUtil, with the given
                // fallback.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The stored URL is cleared only after the server confirms, so a failed
                    // request keeps the current photo on screen and in preferences.
                    getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                            .remove("PROFILE_PICTURE_URL").apply();
                    showAvatarPhoto(null);
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Profile picture removed.");
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Could not remove your profile picture."));
                }
            }

            @Override
            public void onFailure(Call<ProfilePictureResponse> call, Throwable t) {
                // Network or parsing failures end here and leave the stored URL and the avatar
                // unchanged.
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    /** Reads the cropped file and sends it to the server. On success, save the new URL in SharedPreferences and update the avatar photo right away. */
    private void uploadProfilePicture(Uri imageUri) {
        byte[] imageBytes;
        // try-with-resources closes the stream whether reading finishes or fails.
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            // openInputStream can return null; throwing sends that case to the same catch and
            // message as a read failure.
            if (inputStream == null) throw new IOException("Could not open file.");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Copies in 8 KB chunks until read returns -1, holding the whole file in memory; the
            // 720 by 720 crop cap limits its size.
            byte[] chunk = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            imageBytes = buffer.toByteArray();
        } catch (Exception e) {
            // Returning here means no request is sent and no upload message is shown.
            SnackbarUtil.showError(findViewById(android.R.id.content), "Could not read the selected image.");
            return;
        }

        SnackbarUtil.showInfo(findViewById(android.R.id.content), "Uploading profile picture...");

        // The bytes are sent as a form part named "ProfilePicture" with the file name
        // "profile_picture.jpg".
        RequestBody imageBody = RequestBody.create(imageBytes, MediaType.parse("image/*"));
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                "ProfilePicture", "profile_picture.jpg", imageBody);

        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.uploadProfilePicture(imagePart).enqueue(new Callback<ProfilePictureResponse>() {
            @Override
            public void onResponse(Call<ProfilePictureResponse> call, Response<ProfilePictureResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The server's URL, not the local cache file, is stored and displayed, so the
                    // next launch loads the avatar from that URL.
                    String newUrl = response.body().getProfilePictureUrl();
                    getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                            .putString("PROFILE_PICTURE_URL", newUrl).apply();
                    showAvatarPhoto(newUrl);
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "Profile picture updated.");
                } else {
                    SnackbarUtil.showError(findViewById(android.R.id.content),
                            ApiErrorUtil.extractMessage(response, "Could not update your profile picture."));
                }
            }

            @Override
            public void onFailure(Call<ProfilePictureResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    /**
     * Repeats a notification fetch on the main-thread handler until onDestroy removes the
     * runnable.
     */
    private void startNotificationPolling() {
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Fetch notifications every 30 seconds and refresh the badge
                NotificationHelper.fetchNotifications(BorrowerAccountActivity.this, borrowerId,
                        BorrowerAccountActivity.this::updateNotifBadge);
                // Rescheduling inside run keeps the loop going. Nothing in onPause stops it, so it
                // also runs while the screen is in the background.
                pollingHandler.postDelayed(this, 30000);
            }
        };
        // post runs the first fetch on the next message-loop pass instead of waiting 30 seconds.
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Looks up the badge on every call. A count above zero shows the number, e.g. 3 shows "3";
     * zero or less hides the badge with INVISIBLE, so it keeps its space in the layout.
     */
    private void updateNotifBadge(int unreadCount) {
        TextView tvNotifBadge = findViewById(R.id.tvNotifBadge);
        if (tvNotifBadge != null) {
            if (unreadCount > 0) {
                tvNotifBadge.setVisibility(View.VISIBLE);
                tvNotifBadge.setText(String.valueOf(unreadCount));
            } else {
                tvNotifBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable ends the loop; without it, the handler would keep calling
        // into a destroyed activity every 30 seconds.
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset menu active state về nav_account mỗi khi quay lại màn hình này
        if (navigationView != null) {
            navigationView.setCheckedItem(R.id.nav_account);
        }
    }


    /**
     * Maps a drawer item id to a screen. Logout goes to the confirm helper, the Account item does
     * nothing, and an id that matches no branch also does nothing. Borrowed books and reservations
     * both open TransactionsActivity, but only reservations add the "FILTER" extra with the value
     * "RESERVATION".
     */
    private void handleNavigation(int id, String title) {
        if (id == R.id.nav_logout) {
            LogoutHelper.confirmAndLogout(this);
            return;
        }

        // Account là màn hiện tại — không cần chuyển trang
        if (id == R.id.nav_account) return;

        Class<?> activityClass = null;
        String filter = null;

        if (id == R.id.nav_dashboard)         activityClass = DashboardActivity.class;
        else if (id == R.id.nav_opac)         activityClass = OpacActivity.class;
        else if (id == R.id.nav_ebook)        activityClass = EBookSharingActivity.class;
        else if (id == R.id.nav_forum)        activityClass = DiscussionForumActivity.class;
        else if (id == R.id.nav_borrowed_books) { activityClass = TransactionsActivity.class; }
        else if (id == R.id.nav_my_reservations) { activityClass = TransactionsActivity.class; filter = "RESERVATION"; }
        else if (id == R.id.nav_reports)      activityClass = LostDamageReportsActivity.class;
        else if (id == R.id.nav_fines)        activityClass = OverdueFinesActivity.class;
        else if (id == R.id.nav_recommendations) activityClass = RecommendationsActivity.class;
        else if (id == R.id.nav_cart)         activityClass = MyCartActivity.class;

        if (activityClass != null) {
            Intent intent = new Intent(this, activityClass);
            if (filter != null) intent.putExtra("FILTER", filter);
            startActivity(intent);
            // finish closes this screen, so drawer navigation replaces the account screen instead
            // of stacking it under the new one.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onRefreshRequested() {
        // Recreating runs onCreate again, reloading every value from SharedPreferences. onDestroy
        // stops the old polling loop, and onCreate then starts a new one.
        recreate();
    }
}
