package com.example.borrowersapp;

/** Body of the device-token registration request. */
class DeviceTokenRequest {
    /**
     * Every token registered through this body is tagged with the fixed platform "android".
     */
    private final String platform = "android";
    private final String token;

    DeviceTokenRequest(String token) {
        this.token = token;
    }
}
