package com.elreVex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elreVex.R;

/**
 * The app's stored settings and session, kept in the {@code domino_prefs_key} shared preferences.
 */
public class PreferenceConfig {
    private static final String COURSE = "course";
    private static final String BASE_URL = "base_url";

    private final Context context;
    private final SharedPreferences prefs;

    public PreferenceConfig(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(context.getString(R.string.domino_prefs_key), Context.MODE_PRIVATE);
    }

    /** Stores the chosen course code ("DC", "DS", "DD") and the API base URL that serves it. */
    public void setEndpoint(String course, String endpoint) {
        prefs.edit().putString(COURSE, course).putString(BASE_URL, endpoint).apply();
    }

    /** The API base URL of the chosen course, ending with "/". */
    public String getBaseUrl() {
        return prefs.getString(BASE_URL, null);
    }

    /** The chosen course code, or null before one is picked. */
    public String getCourse() {
        return prefs.getString(COURSE, null);
    }
}
