package com.example.borrowersapp;

import org.json.JSONObject;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Reads the server's message out of a failed response.
 */
public final class ApiErrorUtil {

    private ApiErrorUtil() {}

    /**
     * The "message" of the JSON error body, or {@code fallback} when there is none. Never null.
     * Reads the error body, so call it once per response.
     */
    public static String extractMessage(Response<?> response, String fallback) {
        String result = fallback != null ? fallback : "";
        if (response == null) {
            return result;
        }
        try (ResponseBody errorBody = response.errorBody()) {
            if (errorBody == null) {
                return result;
            }
            JSONObject json = new JSONObject(errorBody.string());
            String message = json.optString("message", "").trim();
            if (!message.isEmpty() && !"null".equals(message)) {
                return message;
            }
        } catch (Exception ignored) {
            // Not JSON, or no body: the fallback is used.
        }
        return result;
    }
}
