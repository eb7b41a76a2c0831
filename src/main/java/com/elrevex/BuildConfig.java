package com.elreVex;

/** Build settings (the build has no Gradle to generate this class). */
public final class BuildConfig {
    /** The web site of the API, where subscriptions are sold; the stand-in API server here. */
    public static final String BASE_API_URL = "http://127.0.0.1:8089";

    private BuildConfig() {
    }
}
