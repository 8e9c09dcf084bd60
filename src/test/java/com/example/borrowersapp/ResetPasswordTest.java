/*
 * Drives the forgotten-password flow screen by screen. The sign-in link opens
 * ResetPasswordActivity, a valid e-mail leads to VerifyCodeActivity, a six-digit code leads to
 * NewPasswordActivity, and saving returns to MainActivity with a toast. The first test takes the
 * real code after a resend and proves the new password works by signing in with it. The second
 * walks through each refusal on the way, ends with a wrong code that the server rejects, then
 * checks the old password still signs in. openReset and sendCode are chained so both tests reach
 * the code screen the same way.
 */
package com.example.borrowersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J4: password reset from the sign-in screen's link to a sign-in with the new password. */
public class ResetPasswordTest extends AppTestBase {

    /**
     * Address of an existing account; sendCode types it, and the tests look up the codes issued
     * for it by this address.
     */
    private static final String JUAN = "juan.delacruz@campus.example";

    private ResetPasswordActivity openReset() {
        MainActivity main = launch(MainActivity.class);
        click(main, R.id.tvForgotPassword);
        return follow(main, ResetPasswordActivity.class);
    }

    private VerifyCodeActivity sendCode(ResetPasswordActivity reset) {
        type(reset, R.id.etResetEmail, JUAN);
        click(reset, R.id.btnSendCode);
        return follow(reset, VerifyCodeActivity.class);
    }

    /**
     * Returns the field's inline error as a String, or null when no error is set, so the asserts
     * can compare plain text.
     */
    private String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void codeFromTheMailSetsANewPassword() {
        VerifyCodeActivity verify = sendCode(openReset());
        TextView resend = verify.findViewById(R.id.tvResendCode);
        assertFalse(resend.isClickable());
        // Advances the main looper by 60 seconds; by then the resend link must read Resend Code,
        // and only then does the test click it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Resend Code", resend.getText().toString());
        resend.performClick();
        waitForText(verify, "A new code has been sent to your email.");
        // After a resend the link is locked again.
        assertFalse(resend.isClickable());

        // The code is fetched after the resend, so this is the newer code; the flow only reaches
        // NewPasswordActivity and the sign-in below with it.
        type(verify, R.id.etCodeHidden, server.lastCode(JUAN));
        click(verify, R.id.btnVerifyCode);
        NewPasswordActivity newPassword = follow(verify, NewPasswordActivity.class);
        type(newPassword, R.id.etNewPassword, "Juan2024new");
        type(newPassword, R.id.etConfirmNewPassword, "Juan2024new");
        click(newPassword, R.id.btnSaveNewPassword);
        MainActivity main = follow(newPassword, MainActivity.class);
        assertEquals("Password reset! Sign in with your new password.", ShadowToast.getTextOfLatestToast());

        // Signs in by username, not by e-mail, using the new password.
        submitSignIn(main, "juan", "Juan2024new");
        waitForText(follow(main, DashboardActivity.class), "Juan Dela Cruz");
    }

    @Test
    public void emailCodeAndNewPasswordAreChecked() {
        ResetPasswordActivity reset = openReset();
        click(reset, R.id.btnSendCode);
        assertEquals("Email is required", error(reset, R.id.etResetEmail));
        type(reset, R.id.etResetEmail, "juan.delacruz");
        click(reset, R.id.btnSendCode);
        assertEquals("Please enter a valid email address", error(reset, R.id.etResetEmail));
        type(reset, R.id.etResetEmail, "nobody@campus.example");
        click(reset, R.id.btnSendCode);
        waitForText(reset, "We could not find an account with that e-mail.");
        // An unknown address stays on the reset screen: no next activity was started.
        assertNull(shadowOf(reset).peekNextStartedActivity());

        VerifyCodeActivity verify = sendCode(reset);
        // Kept so that the code typed below can be made to differ from it.
        String code = server.lastCode(JUAN);
        type(verify, R.id.etCodeHidden, "12345");
        click(verify, R.id.btnVerifyCode);
        // Five digits are refused on the code screen itself, which stays open.
        waitForText(verify, "Please enter the full 6-digit code");
        assertNull(shadowOf(verify).peekNextStartedActivity());

        // The code itself is only checked by the server, with the new password.
        type(verify, R.id.etCodeHidden, code.startsWith("1") ? "200000" : "100000");
        // The typed code has six digits but a different first digit from the real one, so the code
        // screen lets it through and only the save is refused.
        click(verify, R.id.btnVerifyCode);
        NewPasswordActivity newPassword = follow(verify, NewPasswordActivity.class);
        type(newPassword, R.id.etNewPassword, "juan2024new");
        click(newPassword, R.id.btnSaveNewPassword);
        assertEquals("Password must contain an upper-case letter.", error(newPassword, R.id.etNewPassword));
        type(newPassword, R.id.etNewPassword, "Juan2024new");
        type(newPassword, R.id.etConfirmNewPassword, "Juan2024old");
        click(newPassword, R.id.btnSaveNewPassword);
        assertEquals("The passwords do not match.", error(newPassword, R.id.etConfirmNewPassword));
        type(newPassword, R.id.etConfirmNewPassword, "Juan2024new");
        click(newPassword, R.id.btnSaveNewPassword);
        waitForText(newPassword, "Invalid or expired code.");
        // After the server's refusal the save button is enabled again, so the user can retry.
        assertTrue(newPassword.findViewById(R.id.btnSaveNewPassword).isEnabled());
        assertNull(shadowOf(newPassword).peekNextStartedActivity());

        // The password did not change.
        signIn("juan", "Password123!");
    }
}
