package com.example.borrowersapp;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shared sign-out path for the manual and inactivity cases.
 */
public class LogoutHelper {

    /** Manual sign-out — asks for confirmation first. */
    public static void confirmAndLogout(AppCompatActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Sign Out")
                .setMessage("Are you sure you want to sign out?")
                .setPositiveButton("Sign Out", (dialog, which) -> logout(activity, null))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Automatic sign-out after inactivity — no prompt; the message explains why. */
    static void autoLogout(AppCompatActivity activity) {
        // No confirmation dialog. The toast tells the user why they were signed out.
        logout(activity, "You've been signed out due to inactivity.");
    }

    /**
     * A null toastMessage means no toast is shown.
     */
    private static void logout(AppCompatActivity activity, String toastMessage) {
        // Tell the server about the sign-out; the result is ignored
        ApiService api = RetrofitClient.getClient(activity).create(ApiService.class);
        // The request is created and enqueued before the session prefs are cleared below.
        api.logout().enqueue(new Callback<ApiResponse>() {
            @Override public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {}
            @Override public void onFailure(Call<ApiResponse> call, Throwable t) {}
        });

        // Clear the on-device session, then return to login with the task reset
        activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().clear().apply();

        if (toastMessage != null) {
            Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
        }

        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to a signed-in
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
