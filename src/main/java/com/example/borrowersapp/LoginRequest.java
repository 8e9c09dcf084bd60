package com.example.borrowersapp;

/** Body of the login request; the field names are the JSON keys. */
public class LoginRequest {
    private final String username;
    private final String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
