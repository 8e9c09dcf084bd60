/*
 * Carries the three password strings. Gson serializes by field name, so the snake_case names are
 * the JSON keys and renaming them changes the request.
 */
package com.example.borrowersapp;

/** Body of the change-password request. */
public class ChangePasswordRequest {
    private final String current_password;
    private final String new_password;
    private final String new_password_confirmation;

    public ChangePasswordRequest(String currentPassword, String newPassword, String confirmation) {
        this.current_password = currentPassword;
        this.new_password = newPassword;
        this.new_password_confirmation = confirmation;
    }
}
