package com.example.borrowersapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Startup gate — the app's launcher. Shows a progress indicator while we check
 * whether a saved session is still valid, then routes to Dashboard or Login.
 *
 * A saved token + BORROWER_ID lead on to the dashboard; the only server check
 * is a lightweight borrowed-books call to validate the token.
 */
public class StartupActivity extends BaseActivity {

    private View progressGroup, errorGroup;
    private TextView tvError;
    private View dot1, dot2, dot3;
    private final List<Animator> dotAnimators = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        progressGroup = findViewById(R.id.progressGroup);
        errorGroup = findViewById(R.id.errorGroup);
        tvError = findViewById(R.id.tvError);
        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        MaterialButton btnRetry = findViewById(R.id.btnRetry);
        // Retry reruns the whole check, including the session and timeout tests.
        btnRetry.setOnClickListener(v -> beginStartup());

        beginStartup();
    }

    /**
     * Pulsing dots: each dot scales up and fades in/out, staggered so they read
     * as a wave. Skipped when system animators are disabled — the dots then sit
     * statically, still visible.
     */
    private void startDotPulse(View... dots) {
        // Cancels any running set first, so a retry doesn't stack a second group of infinite
        // animators on the same dots.
        stopDotPulse();
        if (!ValueAnimator.areAnimatorsEnabled()) return; // respect reduce-motion
        int stagger = 160;           // ms between dots → wave effect
        for (int i = 0; i < dots.length; i++) {
            // Over one 900 ms cycle each dot grows to 1.45× and back, and alpha goes 0.35 → 1 →
            // 0.35.
            PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.45f, 1f);
            PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.45f, 1f);
            PropertyValuesHolder a  = PropertyValuesHolder.ofFloat(View.ALPHA, 0.35f, 1f, 0.35f);
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(dots[i], sx, sy, a);
            anim.setDuration(900);
            // The delays are 0, 160 and 320 ms. The delay applies only to the first run, and all
            // dots repeat every 900 ms, so the offset holds for the whole animation.
            anim.setStartDelay(i * stagger);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
            dotAnimators.add(anim);
        }
    }

    private void stopDotPulse() {
        // Cancels and then clears, so the list never keeps references to finished animators.
        for (Animator a : dotAnimators) a.cancel();
        dotAnimators.clear();
    }

    private void beginStartup() {
        // On retry, the error from the previous attempt is hidden before progress is shown again.
        errorGroup.setVisibility(View.GONE);
        progressGroup.setVisibility(View.VISIBLE);
        startDotPulse(dot1, dot2, dot3);

        SharedPreferences sharedPref = getSharedPreferences("UserPrefs", MODE_PRIVATE);
        String token = sharedPref.getString("API_TOKEN", null);
        // The default of 0 means a missing id counts as no session, just like a missing or blank
        // token.
        int bId = sharedPref.getInt("BORROWER_ID", 0);

        // No saved session → login.
        if (token == null || token.trim().isEmpty() || bId <= 0) {
            goToLogin();
            return;
        }

        // A session idle past the inactivity limit is dropped: clear saved data
        // and send the user to login to re-authenticate.
        if (InactivityManager.isTimedOut(this)) {
            clearSessionAndGoToLogin();
            return;
        }

        // Lightweight auth check: borrowed-books needs a valid token.
        ApiService apiService = RetrofitClient.getClient(this).create(ApiService.class);
        apiService.getBorrowedBooks().enqueue(new Callback<BorrowedBooksResponse>() {
            @Override
            public void onResponse(Call<BorrowedBooksResponse> call, Response<BorrowedBooksResponse> response) {
                // Any 2xx counts as a valid token. The body is not read.
                if (response.isSuccessful()) {
                    goToDashboard(); // token OK → into the app
                } else if (response.code() == 401) {
                    // Token rejected — close this screen.
                    finish();
                } else {
                    showError("Unable to connect to the library server.");
                }
            }
            @Override
            public void onFailure(Call<BorrowedBooksResponse> call, Throwable t) {
                showError("Unable to connect to the library server.");
            }
        });
    }

    private void showError(String message) {
        stopDotPulse();
        progressGroup.setVisibility(View.GONE);
        errorGroup.setVisibility(View.VISIBLE);
        tvError.setText(message);
    }

    /** Wipe saved data so a stale session can't loop back in. */
    private void clearSessionAndGoToLogin() {
        // clear() removes every key in UserPrefs, not only the token and id.
        getSharedPreferences("UserPrefs", MODE_PRIVATE).edit().clear().apply();
        goToLogin();
    }

    private void goToLogin() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() keeps Back from returning to this gate screen.
        finish();
    }

    private void goToDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These animators repeat forever, so they are cancelled here to stop them running on views
        // of a destroyed activity.
        stopDotPulse();
    }
}
