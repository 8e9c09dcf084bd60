package com.example.borrowersapp;

/** Body of the registration code check; the snake_case field names are the JSON keys. */
public class VerifyOtpRequest {
    private final int master_list_id;
    private final String otp;

    public VerifyOtpRequest(int masterListId, String otp) {
        this.master_list_id = masterListId;
        this.otp = otp;
    }
}
