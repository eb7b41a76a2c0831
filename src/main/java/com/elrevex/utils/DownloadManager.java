package com.elreVex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/** Hands downloads to the system download service. */
public class DownloadManager {
    private final Context context;

    public DownloadManager(Context context) {
        this.context = context;
    }

    /** Saves a file of the API (certificate image, vocabulary PDF) to the public Downloads folder. */
    public long download(Uri uri, String fileName) {
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri)
                .setTitle(fileName)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        return systemDownloads().enqueue(request);
    }

    private android.app.DownloadManager systemDownloads() {
        return (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
