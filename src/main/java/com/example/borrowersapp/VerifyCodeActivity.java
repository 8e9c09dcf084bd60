/*
 * Drives the reset-code step: it takes the email from the launching intent, mirrors a hidden text
 * field into six digit boxes, and forwards the email and typed code to NewPasswordActivity once
 * six characters are present. The code is not checked against the server here; it is only passed
 * on. A 60-second countdown keeps the resend link disabled, and a successful resend request
 * restarts it. The one CountDownTimer is shared between the countdown, resend success and
 * onDestroy, which cancels it.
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

/**
 * VerifyCodeActivity - Enter the reset code sent to the user's email.
 * A 1-minute countdown is shown; once it reaches 0, the "Resend Code" link
 * becomes active and re-sends the code. After entering a full-length code,
 * the user is taken to {@link NewPasswordActivity}.
 */
public class VerifyCodeActivity extends BaseActivity {

    /**
     * Used both by the submit length check and by renderCodeDisplay to cap the active box index.
     */
    private static final int CODE_LENGTH = 6;

    /**
     * Holds the real input; the six boxes only display its contents.
     */
    private EditText etCodeHidden;
    private TextView[] codeDisplayBoxes;
    private Button btnVerifyCode;
    private TextView tvResendCode;
    private CountDownTimer resendTimer;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        KeyboardUtils.adjustForKeyboard(this);

        // May be null if the launcher omitted the extra; it is then forwarded and sent to the API
        // as is.
        email = getIntent().getStringExtra("email");

        btnVerifyCode = findViewById(R.id.btnVerifyCode);
        tvResendCode = findViewById(R.id.tvResendCode);
        etCodeHidden = findViewById(R.id.etCodeHidden);
        codeDisplayBoxes = new TextView[] {
                findViewById(R.id.tvCode1), findViewById(R.id.tvCode2), findViewById(R.id.tvCode3),
                findViewById(R.id.tvCode4), findViewById(R.id.tvCode5), findViewById(R.id.tvCode6)
        };

        setupCodeInput();

        tvResendCode.setOnClickListener(v -> resendCode());
        btnVerifyCode.setOnClickListener(v -> {
            String code = etCodeHidden.getText().toString().trim();
            // Whitespace is trimmed before the check, so padding cannot make a short code pass.
            if (code.length() < CODE_LENGTH) {
                SnackbarUtil.showError(findViewById(android.R.id.content),
                        "Please enter the full 6-digit code");
                return;
            }
            Intent intent = new Intent(this, NewPasswordActivity.class);
            intent.putExtra("email", email);
            intent.putExtra("code", code);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the next screen does
            // not return here.
            finish();
        });

        // Starts with the link disabled, so the user must wait 60 seconds before the first resend.
        startResendCountdown();
    }

    /** Focuses the hidden input and keeps the six OTP boxes synced with it. */
    private void setupCodeInput() {
        etCodeHidden.requestFocus();
        etCodeHidden.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                renderCodeDisplay(s.toString());
            }
        });
        // Ensure the first box is highlighted as the active one from the start.
        renderCodeDisplay("");
    }

    /**
     * Rewrites every box on each change. For "123" activeIndex is 3: boxes 0 to 2 show digits and
     * box 3 gets the active background. For "123456" it is min(6, 5) = 5, so the last box stays
     * highlighted. Characters beyond the sixth are never displayed.
     */
    private void renderCodeDisplay(String code) {
        // The box currently being edited is the one right after the last typed digit,
        // capped at the final box once the code is full.
        int activeIndex = Math.min(code.length(), CODE_LENGTH - 1);
        for (int i = 0; i < codeDisplayBoxes.length; i++) {
            String digit = i < code.length() ? String.valueOf(code.charAt(i)) : "";
            codeDisplayBoxes[i].setText(digit);
            codeDisplayBoxes[i].setBackgroundResource(
                    i == activeIndex ? R.drawable.bg_otp_box_active : R.drawable.bg_otp_box_default);
        }
    }

    private void startResendCountdown() {
        tvResendCode.setClickable(false);
        tvResendCode.setFocusable(false);

        // Cancelling the old timer first stops two timers from fighting over the link text after a
        // resend.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        resendTimer = new CountDownTimer(60_000L, 1_000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,999 ms shows as 59 seconds.
                long seconds = millisUntilFinished / 1000L;
                tvResendCode.setText("Resend code in " + seconds + " seconds");
            }

            @Override
            public void onFinish() {
                tvResendCode.setText("Resend Code");
                tvResendCode.setClickable(true);
                tvResendCode.setFocusable(true);
            }
        }.start();
    }

    /**
     * Builds a fresh ApiService from RetrofitClient on each call. The callback runs after the
     * request completes, and the countdown restarts only on success, so after a failure the link
     * stays clickable for another try.
     */
    private void resendCode() {
        ApiService apiService = RetrofitClient.getClient().create(ApiService.class);
        apiService.sendResetCode(new EmailRequest(email)).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null
                        && response.body().isSuccess()) {
                    SnackbarUtil.showSuccess(findViewById(android.R.id.content),
                            "A new code has been sent to your email.");
                    startResendCountdown();
                } else {
                    // An error status usually has a null body, so ApiErrorUtil reads the error
                    // response and falls back to the generic text. A 2xx reply with success false
                    // uses the server's own message.
                    String message = response.body() != null
                            ? response.body().getMessage()
                            : ApiErrorUtil.extractMessage(response,
                            "Could not resend the code. Please try again.");
                    SnackbarUtil.showError(findViewById(android.R.id.content), message);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Covers transport failures such as no connection, where no response exists at
                // all.
                SnackbarUtil.showError(findViewById(android.R.id.content),
                        "Error: " + t.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }
}
