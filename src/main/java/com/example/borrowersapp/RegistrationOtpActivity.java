/*
 * Drives the registration step where the user types the emailed six-digit code and the server
 * checks it. Typed input goes into one hidden EditText, and a TextWatcher copies each character
 * into six display boxes. A 60-second countdown locks the resend link until it ends; a successful
 * resend starts it again. Verifying sends the master list id with the code, and on success opens
 * the create-password screen with the same id and closes this one. The timer is shared by the
 * countdown and onDestroy, which cancels it.
 */
package com.example.borrowersapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationOtpActivity extends BaseActivity {

    private Button btnVerifyOtp;
    private TextView tvResendOtp;
    private EditText etOtpHidden;
    private TextView[] otpDisplayBoxes;

    /**
     * Comes from the "master_list_id" extra and is 0 when the extra is absent; it is sent with the
     * code and passed on to the next screen.
     */
    private int masterListId;
    private String email;
    private CountDownTimer resendTimer;

    private static final int OTP_LENGTH = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_otp);
        KeyboardUtils.adjustForKeyboard(this);

        email = getIntent().getStringExtra("email");
        // 0 is used when the intent carries no id.
        masterListId = getIntent().getIntExtra("master_list_id", 0);

        btnVerifyOtp = findViewById(R.id.btnVerifyOtp);
        tvResendOtp = findViewById(R.id.tvResendOtp);
        etOtpHidden = findViewById(R.id.etOtpHidden);
        otpDisplayBoxes = new TextView[] {
                (TextView) findViewById(R.id.tvOtp1),
                (TextView) findViewById(R.id.tvOtp2),
                (TextView) findViewById(R.id.tvOtp3),
                (TextView) findViewById(R.id.tvOtp4),
                (TextView) findViewById(R.id.tvOtp5),
                (TextView) findViewById(R.id.tvOtp6)
        };

        setupOtpInput();

        // setOnClickListener makes the view clickable again, so the countdown must start after
        // this line to leave the link locked.
        tvResendOtp.setOnClickListener(v -> resendOtp());

        btnVerifyOtp.setOnClickListener(v -> {
            String otp = etOtpHidden.getText().toString().trim();

            // Codes shorter than six characters after trimming are rejected here and never sent to
            // the server.
            if (otp.length() < OTP_LENGTH) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Please enter the full 6-digit code");
            } else {
                verifyOtp(otp);
            }
        });

        startResendCountdown();
    }

    private void setupOtpInput() {
        etOtpHidden.requestFocus();

        etOtpHidden.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                renderOtpDisplay(s.toString());
            }
        });

        // Draws the empty state at once, with the first box highlighted, before any text is typed.
        renderOtpDisplay("");
    }

    /**
     * Fills the boxes from the hidden field's text and highlights the next box to fill. For "123",
     * boxes 0 to 2 show digits and box 3 is highlighted. A full "123456" clamps the highlight to
     * the last box, and characters beyond six are never shown.
     */
    private void renderOtpDisplay(String otp) {
        int activeIndex = Math.min(otp.length(), OTP_LENGTH - 1);

        for (int i = 0; i < otpDisplayBoxes.length; i++) {
            String digit = i < otp.length() ? String.valueOf(otp.charAt(i)) : "";
            otpDisplayBoxes[i].setText(digit);

            otpDisplayBoxes[i].setBackgroundResource(
                    i == activeIndex ? R.drawable.bg_otp_box_active : R.drawable.bg_otp_box_default);
        }
    }

    private void startResendCountdown() {
        tvResendOtp.setClickable(false);
        tvResendOtp.setFocusable(false);

        // Cancels any running timer so two countdowns never write to the same label.
        if (resendTimer != null) resendTimer.cancel();

        resendTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 59999 ms remaining shows as 59 seconds.
                long seconds = millisUntilFinished / 1000;
                tvResendOtp.setText("Resend code in " + seconds + " seconds");
            }

            public void onFinish() {
                tvResendOtp.setText("Resend Code");
                tvResendOtp.setClickable(true);
                tvResendOtp.setFocusable(true);
            }
        }.start();
    }

    /**
     * The link can only be tapped after the countdown ends, and a successful send locks it again
     * for another 60 seconds.
     */
    private void resendOtp() {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        EmailRequest request = new EmailRequest(email);

        apiService.sendRegistrationOtp(request).enqueue(new Callback<SendOtpResponse>() {
            @Override
            public void onResponse(Call<SendOtpResponse> call, Response<SendOtpResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content), "A new code has been sent to your email.");
                    startResendCountdown();
                } else {
                    String message = ApiErrorUtil.extractMessage(response, "Could not resend the code. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<SendOtpResponse> call, Throwable t) {
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    private void verifyOtp(String otp) {
        // Disabled while the request runs so repeated taps cannot send duplicate checks; both
        // callbacks enable it again.
        btnVerifyOtp.setEnabled(false);
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        VerifyOtpRequest request = new VerifyOtpRequest(masterListId, otp);

        apiService.verifyRegistrationOtp(request).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnVerifyOtp.setEnabled(true);
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Intent intent = new Intent(RegistrationOtpActivity.this, RegistrationCreatePasswordActivity.class);
                    intent.putExtra("master_list_id", masterListId);
                    startActivity(intent);
                    // Removes this screen from the back stack, so pressing back from the password
                    // screen skips the code entry.
                    finish();
                } else {
                    // A parsed body with a false success flag supplies its own message. With no
                    // body, the message is read from the error response, with a fallback if none
                    // is found.
                    String message = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response, "Invalid or expired code.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnVerifyOtp.setEnabled(true);
                SnackbarUtil.showError(findViewById(android.R.id.content), "Error: " + t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks from updating the label after the activity has gone.
        if (resendTimer != null) resendTimer.cancel();
    }
}
