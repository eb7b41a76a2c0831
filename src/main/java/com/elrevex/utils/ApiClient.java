/*
 * Builds OkHttp calls against the base address stored in preferences: get, post with a JSON body,
 * and update, which sends a PUT. Each call reads the base address and token again, so a change of
 * course or login applies to the next request. Calls are returned unstarted, and the caller
 * executes or enqueues them.
 */
package com.elreVex.utils;

import android.content.Context;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's API: paths are relative to the stored course endpoint, bodies are JSON, and the stored
 * token goes with every request.
 */
public class ApiClient {
    /**
     * One client is shared by every instance, so connections and threads are pooled.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final PreferenceConfig preferenceConfig;

    public ApiClient(Context context) {
        this.preferenceConfig = new PreferenceConfig(context);
    }

    public Call get(String path) {
        return CLIENT.newCall(builder(path).build());
    }

    public Call post(String path, String body) {
        return CLIENT.newCall(builder(path).post(RequestBody.create(body, JSON)).build());
    }

    public Call update(String path, String body) {
        return CLIENT.newCall(builder(path).put(RequestBody.create(body, JSON)).build());
    }

    private Request.Builder builder(String path) {
        // The path is appended as is, so the stored base and the path must meet at exactly one
        // slash.
        Request.Builder builder = new Request.Builder().url(preferenceConfig.getBaseUrl() + path)
                .header("Accept", "application/json");
        String token = preferenceConfig.getToken();
        // Without a stored token, the request is sent with no Authorization header.
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }
}
