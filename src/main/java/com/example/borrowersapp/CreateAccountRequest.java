package com.example.borrowersapp;

/**
 * Body of the create-account request — master list id, new password and privacy consent.
 */
public class CreateAccountRequest {
    /**
     * The snake_case field names become the request keys, so renaming one changes the body.
     */
    private int master_list_id;
    private String password;
    private String password_confirmation;
    private boolean privacy_consent;

    public CreateAccountRequest(int masterListId, String password, String passwordConfirmation, boolean privacyConsent) {
        this.master_list_id = masterListId;
        this.password = password;
        this.password_confirmation = passwordConfirmation;
        this.privacy_consent = privacyConsent;
    }
}
