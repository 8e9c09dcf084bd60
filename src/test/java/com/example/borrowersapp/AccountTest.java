/*
 * Drives the borrower's account screen against the library server that AppTestBase starts,
 * reaching it by signing in and firing the drawer's account item. The photo test produces a
 * picture, returns it as the gallery's result, runs the real crop activity and passes its result
 * back by hand. It then confirms the upload and checks the saved URL, the served bytes and the
 * displayed image, and finally removes the photo. The password tests check that each invalid input
 * is flagged in the dialog with no confirmation asked, and that a completed change makes the old
 * password fail at sign-in.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** J23: the account screen from the drawer — profile, photo (pick, crop, upload, remove), password. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {

    /**
     * Fires the menu item directly instead of opening the drawer; follow then waits for the intent
     * the dashboard starts and builds the account activity from it.
     */
    private BorrowerAccountActivity openAccount(String user, String password) {
        DashboardActivity dash = signIn(user, password);
        NavigationView nav = dash.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_account, 0);
        return follow(dash, BorrowerAccountActivity.class);
    }

    /**
     * Reads the same UserPrefs file RetrofitClient takes the token from; returns null when the key
     * is absent, which is how the removal check sees the URL cleared.
     */
    private String pref(String key) {
        return context().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Robolectric only records activities started for a result, so this idles and polls until one
     * is recorded, consumes it and returns it; the one-slot array carries the value out of the
     * lambda.
     */
    private IntentForResult startedForResult(Activity from) {
        IntentForResult[] next = new IntentForResult[1];
        waitUntil("an activity started for a result",
                () -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /**
     * Uses the framework AlertDialog type for the positive button; the idle afterwards lets the
     * click's handler run before the test carries on.
     */
    private void confirm(String label) {
        waitForDialogText(label);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GETs url into body; returns the status. */
    private static int get(String url, ByteArrayOutputStream body) throws Exception {
        // A plain connection that sets no Authorization header, so the check does not go through
        // RetrofitClient.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        // The body is copied only on 200; any other status leaves it empty and only the code is
        // returned, which is how the removal check reads the 404.
        if (code == 200) try (InputStream in = c.getInputStream()) { in.transferTo(body); }
        return code;
    }

    @Test
    public void photoIsPickedCroppedUploadedShownAndRemoved() throws Exception {
        BorrowerAccountActivity account = openAccount("juan", "Password123!");
        String screen = screenTexts(account);
        // Each profile value must appear somewhere among the screen's visible texts, not in any
        // particular view.
        for (String s : new String[]{"Juan Dela Cruz", "juan.delacruz@campus.example", "2021-00123", "BS Computer Science"}) {
            assertTrue(s + " in\n" + screen, screen.contains(s));
        }
        TextView initial = account.findViewById(R.id.tvAvatar);
        ImageView photo = account.findViewById(R.id.ivAvatarPhoto);
        // With no photo the avatar shows the name's first letter ("Juan Dela Cruz" gives "J") and
        // the photo view is hidden.
        assertEquals("J", initial.getText().toString());
        assertEquals(View.GONE, photo.getVisibility());

        // A 400x300 picture the gallery hands back.
        File picked = new File(context().getCacheDir(), "gallery.png");
        // A solid 400x300 bitmap saved as PNG in the cache dir, so a file URI can serve as the
        // picker's returned data.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        click(account, R.id.btnEditAvatar);
        IntentForResult pick = startedForResult(account);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The pick result is delivered by hand, and the account screen reacts by starting the crop
        // activity.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The crop screen it opens runs for real; its result goes back to the account screen.
        IntentForResult crop = startedForResult(account);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The cropper is built from the exact intent the account screen started, so it runs with
        // whatever output URI and options the app put in it.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // Finds the button by its visible label among the cropper's touchable views and clicks it.
        for (View v : cropper.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && "Crop".contentEquals(((Button) v).getText())) v.performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // The cropper's own result intent, which holds its output URI, becomes the result for the
        // account screen's crop request.
        shadowOf(account).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        confirm("Update profile picture?");
        waitForText(account, "Profile picture updated.");
        String url = pref("PROFILE_PICTURE_URL");
        // Built on this run's server base URL, so the exact match holds whatever port the server
        // took.
        assertEquals(server.baseUrl() + "v1/profile-picture/1?v=1", url);
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        assertEquals(200, get(url, served));
        File cropped = new File(shadowOf(cropper).getResultIntent()
                .<Uri>getParcelableExtra("com.yalantis.ucrop.OutputUri").getPath());
        // The served bytes must equal the crop output file byte for byte, so the upload sends the
        // cropped file unchanged.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), served.toByteArray());
        Bitmap servedImage = BitmapFactory.decodeByteArray(served.toByteArray(), 0, served.size());
        // The 400x300 source comes back 300x300: a square as wide as the source's shorter side.
        assertEquals(300, servedImage.getWidth());
        assertEquals(300, servedImage.getHeight());

        // The photo replaces the initial once Picasso has fetched it from that URL.
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(View.GONE, initial.getVisibility());
        // Visibility flips at once, but Picasso sets the drawable later on the main looper, so it
        // is polled.
        waitUntil("the photo to load", () -> photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // With a photo set, the edit button offers removal.
        click(account, R.id.btnEditAvatar);
        // This list dialog is the androidx AlertDialog, unlike the framework type confirm casts
        // to; the removal item is clicked at list position 1.
        waitForDialogText("Remove photo");
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView()
                .performItemClick(null, 1, 1);
        confirm("Remove profile picture?");
        waitForText(account, "Profile picture removed.");
        assertNull(pref("PROFILE_PICTURE_URL"));
        assertEquals(View.VISIBLE, initial.getVisibility());
        assertEquals(View.GONE, photo.getVisibility());
        // The old URL now answers 404, so the server dropped the file rather than only the app
        // forgetting it.
        assertEquals(404, get(url, new ByteArrayOutputStream()));
    }

    /** Opens the change-password dialog, fills it and taps Save. */
    private Dialog changePassword(Activity account, String current, String next, String confirm) {
        click(account, R.id.btnChangePassword);
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) d.findViewById(R.id.etNewPassword)).setText(next);
        ((EditText) d.findViewById(R.id.etConfirmPassword)).setText(confirm);
        // The idle lets validation run and any confirmation dialog open before the caller inspects
        // the dialog.
        d.findViewById(R.id.btnSavePassword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Null means the field has no error set.
     */
    private static CharSequence error(Dialog d, int field) {
        return ((EditText) d.findViewById(field)).getError();
    }

    @Test
    public void changePasswordValidatesEachFieldBeforeAsking() {
        BorrowerAccountActivity account = openAccount("juan", "Password123!");
        // Each row holds the current, new and confirm inputs, the field expected to show the
        // error, and its message; for instance "short1A" has seven characters and fails the length
        // rule before the upper-case rule is reached.
        Object[][] cases = {
                {"", "NewPass456", "NewPass456", R.id.etCurrentPassword, "Enter your current password."},
                {"Password123!", "short1A", "short1A", R.id.etNewPassword, "Password must be at least 8 characters."},
                {"Password123!", "newpass456", "newpass456", R.id.etNewPassword, "Password must contain an upper-case letter."},
                {"Password123!", "Password123!", "Password123!", R.id.etNewPassword,
                        "The new password must be different from your current password."},
                {"Password123!", "NewPass456", "NewPass457", R.id.etConfirmPassword, "The new passwords do not match."},
        };
        for (Object[] c : cases) {
            Dialog d = changePassword(account, (String) c[0], (String) c[1], (String) c[2]);
            assertEquals(c[4], String.valueOf(error(d, (Integer) c[3])));
            // The password dialog still being the latest dialog shows no confirmation was opened,
            // so nothing was sent.
            assertTrue("no confirmation is asked", latestDialog() == d && d.isShowing());
            // Dismissing it makes the next click open a fresh dialog, so latestDialog refers to
            // that one.
            d.dismiss();
        }
    }

    @Test
    public void wrongCurrentPasswordIsRefusedThenTheChangeTakesEffect() {
        BorrowerAccountActivity account = openAccount("juan", "Password123!");

        // The wrong password passes the local checks, so confirmation is asked; the server's
        // refusal then marks only the current-password field and leaves the dialog open.
        Dialog d = changePassword(account, "Wrong123!", "NewPass456", "NewPass456");
        confirm("Change your password?");
        waitUntil("the current-password error", () -> error(d, R.id.etCurrentPassword) != null);
        assertEquals("The current password is incorrect.", error(d, R.id.etCurrentPassword).toString());
        assertNull(error(d, R.id.etNewPassword));
        assertTrue(d.isShowing());
        d.dismiss();

        Dialog d2 = changePassword(account, "Password123!", "NewPass456", "NewPass456");
        confirm("Change your password?");
        waitForText(account, "Your password has been changed.");
        assertFalse(d2.isShowing());

        // The old password must now fail, and signIn with the new one must reach the dashboard or
        // follow fails.
        MainActivity main = launch(MainActivity.class);
        submitSignIn(main, "juan", "Password123!");
        waitForText(main, "Invalid username or password.");
        signIn("juan", "NewPass456");
    }
}
