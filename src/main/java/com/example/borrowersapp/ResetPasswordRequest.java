package com.example.borrowersapp;

/** Body of the reset-password request: the mailed code and the new password twice. */
public class ResetPasswordRequest {
    /**
     * The snake_case field names are the body's keys, as in ChangePasswordRequest.
     */
    private final String email;
    private final String code;
    private final String password;
    private final String password_confirmation;

    public ResetPasswordRequest(String email, String code, String password, String passwordConfirmation) {
        this.email = email;
        this.code = code;
        this.password = password;
        this.password_confirmation = passwordConfirmation;
    }
}
