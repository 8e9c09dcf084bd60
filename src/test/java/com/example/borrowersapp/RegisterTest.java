/*
 * Drives registration end to end against the test server. openSignUp follows the sign-in screen's
 * link, and sendCode submits an email and follows to the code screen. Each test then works through
 * the code screen and the password screen, reading the mailed code back with server.lastCode. The
 * first test checks the resend countdown by advancing the main looper's fake clock, then creates
 * the account and signs in with it. The other two tests enter bad input at each step and assert
 * the field error or message shown, and that no next screen starts.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J3: registration from the sign-in screen's link to a first sign-in with the new account. */
public class RegisterTest extends AppTestBase {

    private static final String PEDRO = "pedro.garcia@campus.example";

    /**
     * Types the email, taps verify and returns the code screen that the sign-up screen is expected
     * to start.
     */
    private RegistrationOtpActivity sendCode(SignUpActivity signUp, String email) {
        type(signUp, R.id.etEmail, email);
        click(signUp, R.id.btnVerify);
        return follow(signUp, RegistrationOtpActivity.class);
    }

    private SignUpActivity openSignUp() {
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.tvSignUpLink);
        return follow(main, SignUpActivity.class);
    }

    /**
     * Returns the EditText's error as a plain string, or null when no error is set, so
     * assertEquals and assertNull can compare it directly.
     */
    private String error(android.app.Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void newBorrowerRegistersAndSignsIn() {
        RegistrationOtpActivity otp = sendCode(openSignUp(), PEDRO);
        TextView resend = otp.findViewById(R.id.tvResendOtp);
        assertFalse(resend.isClickable());
        assertTrue(resend.getText().toString().startsWith("Resend code in"));

        // Sixty seconds of looper time run out the countdown without real waiting; the link then
        // shows its fixed label and accepts taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Resend Code", resend.getText().toString());
        assertTrue(resend.isClickable());
        resend.performClick();
        waitForText(otp, "A new code has been sent to your email.");
        // Resending restarts the countdown. server.lastCode returns the most recent code, which is
        // the resent one.
        assertFalse(resend.isClickable());
        String code = server.lastCode(PEDRO);

        // The code goes into one hidden field, and each of the six boxes must show the matching
        // digit: digit i of the code in box i.
        type(otp, R.id.etOtpHidden, code);
        int[] boxes = {R.id.tvOtp1, R.id.tvOtp2, R.id.tvOtp3, R.id.tvOtp4, R.id.tvOtp5, R.id.tvOtp6};
        for (int i = 0; i < 6; i++) {
            assertEquals(String.valueOf(code.charAt(i)), ((TextView) otp.findViewById(boxes[i])).getText().toString());
        }
        click(otp, R.id.btnVerifyOtp);
        RegistrationCreatePasswordActivity create = follow(otp, RegistrationCreatePasswordActivity.class);

        type(create, R.id.etCreatePassword, "Pedro2024pass");
        type(create, R.id.etCreateConfirmPassword, "Pedro2024pass");
        click(create, R.id.cbPrivacyConsent);
        click(create, R.id.btnCreateAccount);
        MainActivity main = follow(create, MainActivity.class);
        assertEquals("Account created! You can now sign in.", ShadowToast.getTextOfLatestToast());

        submitSignIn(main, PEDRO, "Pedro2024pass");
        waitForText(follow(main, DashboardActivity.class), "Pedro Garcia");
    }

    @Test
    public void emailIsCheckedBeforeAndByTheServer() {
        SignUpActivity signUp = openSignUp();
        // Empty and non-school emails are refused on the device with a field error. An unknown
        // school address and one that already has an account are refused with a message after the
        // request.
        click(signUp, R.id.btnVerify);
        assertEquals("Email is required", error(signUp, R.id.etEmail));

        type(signUp, R.id.etEmail, "pedro.garcia@gmail.com");
        click(signUp, R.id.btnVerify);
        assertEquals("Please use your school Office 365 Email", error(signUp, R.id.etEmail));

        type(signUp, R.id.etEmail, "nobody@campus.example");
        click(signUp, R.id.btnVerify);
        waitForText(signUp, "This e-mail is not on the library's list of students and staff.");

        type(signUp, R.id.etEmail, "juan.delacruz@campus.example");
        click(signUp, R.id.btnVerify);
        waitForText(signUp, "An account already exists for this e-mail. Please sign in.");
        // For an existing account no code screen starts and the server mails nothing to that
        // address.
        assertNull(shadowOf(signUp).peekNextStartedActivity());
        assertNull(server.lastMail("juan.delacruz@campus.example"));
    }

    @Test
    public void shortOrWrongCodeAndWeakOrMismatchedPasswordAreRefused() {
        RegistrationOtpActivity otp = sendCode(openSignUp(), "liza.mendoza@campus.example");
        String code = server.lastCode("liza.mendoza@campus.example");
        // Five of the six digits trip the local length check.
        type(otp, R.id.etOtpHidden, code.substring(0, 5));
        click(otp, R.id.btnVerifyOtp);
        waitForText(otp, "Please enter the full 6-digit code");

        // Sends a full code that cannot match: 200000 if the real code starts with 1, else 100000,
        // so the wrong-code message is checked without risking a hit.
        type(otp, R.id.etOtpHidden, code.startsWith("1") ? "200000" : "100000");
        click(otp, R.id.btnVerifyOtp);
        waitForText(otp, "Invalid or expired code.");
        assertNull(shadowOf(otp).peekNextStartedActivity());

        type(otp, R.id.etOtpHidden, code);
        click(otp, R.id.btnVerifyOtp);
        RegistrationCreatePasswordActivity create = follow(otp, RegistrationCreatePasswordActivity.class);
        // Password checks fire one at a time. "short1A" has 7 characters, so it fails on length.
        // "longenough1" has no capital letter. The mismatch error is set on the confirmation
        // field.
        type(create, R.id.etCreatePassword, "short1A");
        click(create, R.id.btnCreateAccount);
        assertEquals("Password must be at least 8 characters.", error(create, R.id.etCreatePassword));

        type(create, R.id.etCreatePassword, "longenough1");
        click(create, R.id.btnCreateAccount);
        assertEquals("Password must contain an upper-case letter.", error(create, R.id.etCreatePassword));

        type(create, R.id.etCreatePassword, "Liza2024pass");
        type(create, R.id.etCreateConfirmPassword, "Liza2024pasz");
        click(create, R.id.btnCreateAccount);
        assertEquals("The passwords do not match.", error(create, R.id.etCreateConfirmPassword));

        type(create, R.id.etCreateConfirmPassword, "Liza2024pass");
        // With valid matching passwords but the privacy box unticked, a message shows and no
        // screen starts.
        click(create, R.id.btnCreateAccount);
        waitForText(create, "Please agree to the Privacy Notice to create your account.");
        assertNull(shadowOf(create).peekNextStartedActivity());
    }
}
