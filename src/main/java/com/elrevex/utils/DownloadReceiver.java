/*
 * Reacts to a DownloadManager broadcast by matching its download id to a record kept in
 * PreferenceConfig. For a known record it opens that record's database, marks the video queued,
 * then marks it ready if DownloadStorage reports the file as present, or otherwise deletes the
 * file named after the record id. Unknown ids, including the -1 default when the extra is absent,
 * are only logged.
 */
package com.elreVex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elreVex.db.BaseDatabase;
import com.elreVex.db.DatabaseProvider;

import java.io.File;

public final class DownloadReceiver extends BroadcastReceiver{
    private final String tag = "DOWNLOAD_RECEIVER";
    private PreferenceConfig preferenceConfig;
    private DownloadRecord download;
    private BaseDatabase database;

    /**
     * Attempts to delete the downloaded file.
     * @param [context] contextual information of the broadcast receiver.
     */
    private void deleteDownloadFile(Context context) {
        // The file is the record id plus ".mp4" in the storage directory; a record id of 42 gives
        // 42.mp4.
        final String fileName = download.getId() + ".mp4";
        final File copy = new File(new DownloadStorage(context).getDirectory(), fileName);
        copy.delete();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        preferenceConfig = new PreferenceConfig(context);

        final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        Log.d(tag, "ID: " + id);
        download = preferenceConfig.findDownload(id);
        if (download != null) {
            Log.d(tag, "New Download: " + download);
            database = new DatabaseProvider().build(context, download.getDatabaseName());

            // Marked queued first, so that the ready mark below, when written, is the last state
            // the video gets.
            database.videoDao().markQueued(download.getId());

            final DownloadStorage downloadStorage = new DownloadStorage(context);
            if (downloadStorage.isDownloaded(download)) {
                database.videoDao().markReady(download.getId());
            }
            else {
                deleteDownloadFile(context);
            }
        }
    }
}
