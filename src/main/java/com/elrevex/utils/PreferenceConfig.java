/*
 * Reads and writes the app's settings and session in one private SharedPreferences file. Plain
 * values use typed getters with defaults, while objects go through the private put and get. Those
 * store kotlinx JSON text and read a missing key as null. Sign-in state is derived rather than
 * stored: isLoggedIn needs a token and the online flag, and isSubscriptionActive builds on that.
 * The downloads list and the storage key tie videos to the signed-in user. Every write uses apply,
 * so later reads see the value at once while the disk write happens in the background.
 */
package com.elreVex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.elreVex.CachedLevel;
import com.elreVex.LastLesson;
import com.elreVex.LoginResponse;
import com.elreVex.R;
import com.elreVex.Subscription;
import com.elreVex.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.CollectionSerializersKt;
import kotlinx.serialization.json.Json;

/**
 * The app's stored settings and session, kept in the {@code domino_prefs_key} shared preferences.
 * Objects are stored as JSON.
 */
public class PreferenceConfig {
    /**
     * These are keys within the preferences file; renaming one loses the value stored under the
     * old key.
     */
    private static final String COURSE = "course";
    private static final String BASE_URL = "base_url";
    private static final String TOKEN = "token";
    private static final String USER = "user";
    private static final String SUBSCRIPTION = "subscription";
    private static final String ONLINE = "online";
    private static final String LAST_LESSON = "last_lesson";
    private static final String LANGUAGE = "language";
    private static final String CACHED_LEVEL = "cached_level";
    private static final String DOWNLOADS = "downloads";
    private static final String VIDEO_SPEED = "video_speed";
    private static final String VIDEO_QUALITY = "video_quality";
    private static final String SUBTITLES = "subtitles";
    private static final String DECK_SIZE = "deck_size";
    private static final String PREFERRED_SIDE = "preferred_side";

    private final SharedPreferences prefs;

    public PreferenceConfig(Context context) {
        // The file name comes from a string resource, so every instance shares the same
        // preferences whatever Context it gets.
        this.prefs = context.getSharedPreferences(context.getString(R.string.domino_prefs_key), Context.MODE_PRIVATE);
    }

    /** The base context with the preferred language applied. */
    public Context wrapContext(Context base) {
        String[] languages = base.getResources().getStringArray(R.array.language_codes);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // The stored index must be a valid position in language_codes, or the array access throws;
        // before any choice, index 0 is used.
        configuration.setLocale(new Locale(languages[preferredLanguageIndex()]));
        return base.createConfigurationContext(configuration);
    }

    /** Position of the preferred language in {@code R.array.language_codes}. */
    public int preferredLanguageIndex() {
        return prefs.getInt(LANGUAGE, 0);
    }

    public void setPreferredLanguage(int index) {
        prefs.edit().putInt(LANGUAGE, index).apply();
    }

    /** Stores the chosen course code ("DC", "DS", "DD") and the API base URL that serves it. */
    public void setEndpoint(String course, String endpoint) {
        // Both values go in one edit, so the course and base URL are applied together.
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

    /** Null forgets the course, so the course picker shows again. */
    public void setCourse(String course) {
        // putString with null removes the key, so getCourse answers null again.
        prefs.edit().putString(COURSE, course).apply();
    }

    public String getToken() {
        return prefs.getString(TOKEN, null);
    }

    public void setToken(String token) {
        prefs.edit().putString(TOKEN, token).apply();
    }

    /** Stores a sign-in's token, user, subscription and last lesson; null signs out. */
    public void setLoginData(LoginResponse login) {
        // These are four separate writes; a null login clears the token, user, subscription and
        // last lesson.
        setToken(login == null ? null : login.getToken());
        put(USER, User.Companion.serializer(), login == null ? null : login.getUser());
        put(SUBSCRIPTION, Subscription.Companion.serializer(), login == null ? null : login.getSubscription());
        setLastLesson(login == null ? null : login.getLastLesson());
    }

    public User getUser() {
        return get(USER, User.Companion.serializer());
    }

    public void setUser(User user) {
        put(USER, User.Companion.serializer(), user);
    }

    /** Signed in with email and password (the only sign-in here), so the name may be changed. */
    public boolean canEditName() {
        // True whenever a user object is stored, whether or not the session is online.
        return getUser() != null;
    }

    public Subscription getSubscription() {
        return get(SUBSCRIPTION, Subscription.Companion.serializer());
    }

    /** Null when the user has no subscription. */
    public void saveSubscription(Subscription subscription) {
        put(SUBSCRIPTION, Subscription.Companion.serializer(), subscription);
    }

    /** Whether the server was reachable at the last sign-in or reconnect. */
    public boolean isOnline() {
        // Defaults to true, so before the first setOnline a stored token alone counts as signed
        // in.
        return prefs.getBoolean(ONLINE, true);
    }

    public void setOnline(boolean online) {
        prefs.edit().putBoolean(ONLINE, online).apply();
    }

    /** Signed in with the server reachable. */
    public boolean isLoggedIn() {
        // A token with setOnline(false) answers false, while the token itself stays stored.
        return getToken() != null && isOnline();
    }

    /** The level last opened to study (and, when chosen from the course index, its course). */
    public CachedLevel getCachedLevel() {
        return get(CACHED_LEVEL, CachedLevel.Companion.serializer());
    }

    public void saveCachedLevel(CachedLevel level) {
        put(CACHED_LEVEL, CachedLevel.Companion.serializer(), level);
    }

    /** The signed-in user's key for their downloads folder. */
    public String getStorageKey() {
        User user = getUser();
        // Null when no user is stored; download paths built from it need a signed-in user.
        return user == null ? null : user.getUsername();
    }

    /** The video downloads handed to the system. */
    public List<DownloadRecord> getActiveDownloads() {
        List<DownloadRecord> downloads = get(DOWNLOADS, CollectionSerializersKt.ListSerializer(DownloadRecord.Companion.serializer()));
        // A missing key gives a new empty list instead of null.
        return downloads == null ? new ArrayList<>() : downloads;
    }

    public void addDownload(DownloadRecord download) {
        // Copies the stored list, appends the record and writes the whole list back; the same
        // record added twice is kept twice.
        List<DownloadRecord> downloads = new ArrayList<>(getActiveDownloads());
        downloads.add(download);
        put(DOWNLOADS, CollectionSerializersKt.ListSerializer(DownloadRecord.Companion.serializer()), downloads);
    }

    /** The recorded download with that system download id, or null. */
    public DownloadRecord findDownload(long downloadId) {
        // The first record with that id is the one returned.
        for (DownloadRecord download : getActiveDownloads()) {
            if (download.getDownloadId() == downloadId) {
                return download;
            }
        }
        return null;
    }

    public LastLesson getLastLesson() {
        return get(LAST_LESSON, LastLesson.Companion.serializer());
    }

    public void setLastLesson(LastLesson lastLesson) {
        put(LAST_LESSON, LastLesson.Companion.serializer(), lastLesson);
    }

    /** Signed in, online, with an active subscription: lessons come from the API, else from the offline database. */
    public boolean isSubscriptionActive() {
        Subscription subscription = getSubscription();
        // The status must equal "active" exactly; any other status, being signed out or being
        // offline answers false.
        return isLoggedIn() && subscription != null && "active".equals(subscription.getStatus());
    }

    public float getVideoSpeed() {
        // Playback speed multiplier, 1 by default.
        return prefs.getFloat(VIDEO_SPEED, 1f);
    }

    public void setVideoSpeed(float speed) {
        prefs.edit().putFloat(VIDEO_SPEED, speed).apply();
    }

    /** 0 the default stream, 1 and 2 the other qualities. */
    public int getVideoQuality() {
        return prefs.getInt(VIDEO_QUALITY, 0);
    }

    public void setVideoQuality(int quality) {
        prefs.edit().putInt(VIDEO_QUALITY, quality).apply();
    }

    public boolean getSubtitlesEnabled() {
        // Subtitles stay on until they are turned off.
        return prefs.getBoolean(SUBTITLES, true);
    }

    public void setSubtitlesEnabled(boolean enabled) {
        prefs.edit().putBoolean(SUBTITLES, enabled).apply();
    }

    /** Position of the flashcard deck size in {@code R.array.flashcard_deck_sizes}. */
    public int getDeckSize() {
        return prefs.getInt(DECK_SIZE, 0);
    }

    public void setDeckSize(int position) {
        prefs.edit().putInt(DECK_SIZE, position).apply();
    }

    /** The flashcard front: 0 the word, 1 its translations. */
    public int getPreferredSide() {
        return prefs.getInt(PREFERRED_SIDE, 0);
    }

    public void setPreferredSide(int side) {
        prefs.edit().putInt(PREFERRED_SIDE, side).apply();
    }

    private <T> void put(String key, KSerializer<T> serializer, T value) {
        // A null value removes the key, which get then reads back as null.
        prefs.edit().putString(key, value == null ? null : Json.Default.stringify(serializer, value)).apply();
    }

    private <T> T get(String key, KSerializer<T> serializer) {
        String json = prefs.getString(key, null);
        // Stored text that does not match the serializer makes parse throw rather than answer
        // null.
        return json == null ? null : Json.Default.parse(serializer, json);
    }
}
