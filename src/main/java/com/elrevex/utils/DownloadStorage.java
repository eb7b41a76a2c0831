/*
 * Maps a video id and a user's storage key to a file under the app's external "videos" directory.
 * The user's folder is created on every lookup.
 */
package com.elreVex.utils;

import android.content.Context;

import java.io.File;

/** Where downloaded videos are kept: one folder per user (storage key), one {@code <video id>.mp4} each. */
public class DownloadStorage {
    private final Context context;

    public DownloadStorage(Context context) {
        this.context = context;
    }

    /** The signed-in user's video folder. */
    public File getDirectory() {
        return directory(new PreferenceConfig(context).getStorageKey());
    }

    public String getFilePath(String videoId, String storageKey) {
        return new File(directory(storageKey), videoId + ".mp4").getPath();
    }

    public boolean fileExists(String videoId, String storageKey) {
        // A missing file has length 0, so missing and empty files both count as not there.
        return new File(getFilePath(videoId, storageKey)).length() > 0;
    }

    /** Whether the recorded download's file is there. */
    public boolean isDownloaded(DownloadRecord download) {
        // Looks in the signed-in user's folder; only the record's video id is used.
        return new File(getDirectory(), download.getId() + ".mp4").length() > 0;
    }

    /**
     * storageKey must not be null, because the File constructor rejects a null child name.
     */
    private File directory(String storageKey) {
        File directory = new File(context.getExternalFilesDir("videos"), storageKey);
        directory.mkdirs();
        return directory;
    }
}
