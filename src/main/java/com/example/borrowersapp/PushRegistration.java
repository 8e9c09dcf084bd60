package com.example.borrowersapp;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends this device's FCM token to the server so it can push notices to it.
 */
final class PushRegistration {

    private PushRegistration() {}

    /**
     * Registers the current FCM token for the signed-in borrower. Does nothing when nobody is
     * signed in or no Firebase project is configured (then there is no token).
     */
    static void sync(Context context) {
        Context app = context.getApplicationContext();
        if (FirebaseApp.getApps(app).isEmpty()) return;
        String apiToken = app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("API_TOKEN", null);
        if (apiToken == null || apiToken.trim().isEmpty()) return;

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) return;
            RetrofitClient.getClient(app).create(ApiService.class)
                    .registerDeviceToken(new DeviceTokenRequest(task.getResult()))
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            // Nothing to show; the next sync tries again if this failed.
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                        }
                    });
        });
    }
}
