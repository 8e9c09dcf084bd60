package com.example.borrowersapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Shared Retrofit for the library API. Every call carries the saved API_TOKEN as a bearer token,
 * and a 401 to a call that carried it ends the session through {@link SessionEndedHandler}.
 */
public final class RetrofitClient {

    /** System property that overrides the server address. */
    static final String SERVER_URL_PROPERTY = "borrowersapp.server.url";

    /** This machine, by default. */
    static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

    // One Retrofit per base URL, so pointing the property elsewhere takes effect at once.
    private static final Map<String, Retrofit> clients = new HashMap<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Application context from the last getClient(Context) call; getClient() reads the token
    // through it.
    private static volatile Context appContext;

    private static OkHttpClient httpClient;

    private RetrofitClient() {}

    public static Retrofit getClient(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        return getClient();
    }

    public static synchronized Retrofit getClient() {
        String baseUrl = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        // Retrofit needs the base URL to end in "/" for the relative "v1/…" paths.
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        Retrofit retrofit = clients.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    // The token is added when the call is enqueued or executed, on the caller's
                    // thread: a call made just before the session is cleared (sign-out) still
                    // carries it.
                    .callFactory(request -> {
                        String token = savedToken(appContext);
                        if (token != null) {
                            request = request.newBuilder()
                                    .header("Authorization", "Bearer " + token)
                                    .build();
                        }
                        return httpClient().newCall(request);
                    })
                    .addConverterFactory(GsonConverterFactory.create())
                    // Retrofit only finds the main thread itself on Dalvik; callbacks go there
                    // everywhere, as the screens expect.
                    .callbackExecutor(r -> mainHandler.post(r))
                    .build();
            clients.put(baseUrl, retrofit);
        }
        return retrofit;
    }

    private static synchronized OkHttpClient httpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        Response response = chain.proceed(request);
                        String auth = request.header("Authorization");
                        if (response.code() == 401 && auth != null && auth.startsWith("Bearer ")) {
                            // SessionEndedHandler acts only if this token is still the saved one.
                            // reasonFrom only peeks, so the caller can still read the body.
                            SessionEndedHandler.onTokenRejected(appContext,
                                    auth.substring("Bearer ".length()),
                                    SessionEndedHandler.reasonFrom(response));
                        }
                        return response;
                    })
                    .build();
        }
        return httpClient;
    }

    /** The saved token, or null when signed out (blank counts as signed out). */
    private static String savedToken(Context context) {
        if (context == null) {
            return null;
        }
        String token = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("API_TOKEN", null);
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        return token.trim();
    }
}
