package com.example.borrowersapp;

/** Body carrying one e-mail address (registration code, reset code). */
public class EmailRequest {
    private final String email;

    public EmailRequest(String email) {
        this.email = email;
    }
}
