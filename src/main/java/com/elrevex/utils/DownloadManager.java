/*
 * Hands work to the system download service along two paths: a plain file saved to the public
 * Downloads folder, and a lesson video saved to the signed-in user's video folder. For a video,
 * the course, level, chapter, lesson and video rows are written to the course's database first,
 * and then the request is enqueued. A DownloadRecord pairing the returned id with the video id and
 * database name is appended to preferences, so the finished download can be matched later.
 */
package com.elreVex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.elreVex.VideoInfo;
import com.elreVex.db.Chapter;
import com.elreVex.db.Course;
import com.elreVex.db.DatabaseProvider;
import com.elreVex.db.LessonEntity;
import com.elreVex.db.Level;
import com.elreVex.db.Video;

import java.io.File;

/** Hands downloads to the system download service. */
public class DownloadManager {
    private final Context context;

    public DownloadManager(Context context) {
        this.context = context;
    }

    /** Saves a file of the API (certificate image, vocabulary PDF) to the public Downloads folder. */
    public long download(Uri uri, String fileName) {
        // The title shows in the system notification, which is shown while the download runs and
        // stays after it completes.
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri)
                .setTitle(fileName)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                .setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        return systemDownloads().enqueue(request);
    }

    /**
     * Downloads a video into the user's video folder, stores it with its course, level, chapter and
     * lesson in the course's offline database (not yet downloaded), and records the download.
     */
    public long download(VideoInfo video) {
        PreferenceConfig preferenceConfig = new PreferenceConfig(context);
        // The database is chosen by the stored course code, and the same name goes into the record
        // written below.
        String databaseName = DatabaseProvider.databaseName(preferenceConfig.getCourse());
        // A missing duration is stored as 0.
        int duration = video.getDuration() == null ? 0 : video.getDuration();
        // String.valueOf stores a null title as the text "null".
        new DatabaseProvider().build(context, databaseName).videoDao().save(
                new Course(video.getCourseId(), String.valueOf(video.getCourseTitle()), 0, false, null, 0, 0, 0, 0, video.getAccessType()),
                new Level(video.getLevelId(), String.valueOf(video.getLevelTitle()), video.getCourseId(), 0, false, null, null, null, 0, 0, 0, 0),
                new Chapter(video.getChapterId(), String.valueOf(video.getChapterTitle()), video.getLevelId(), 0),
                new LessonEntity(video.getLessonId(), String.valueOf(video.getLessonTitle()), video.getDescription(), video.getChapterId(),
                        video.getLessonAccessType(), parseNumber(video.getLessonNumber()), video.getHasQuiz()),
                new Video(video.getId(), String.valueOf(video.getTitle()), video.getLessonId(), video.getVideoableType(),
                        video.getOrdering(), duration, false));
        // getStorageKey is the signed-in user's username, so the file lands at
        // videos/<username>/<video id>.mp4 under the app's external files.
        File file = new File(new DownloadStorage(context).getFilePath(video.getId(), preferenceConfig.getStorageKey()));
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(video.getVideoUrl()))
                .setTitle(video.getTitle())
                .setDestinationUri(Uri.fromFile(file));
        long downloadId = systemDownloads().enqueue(request);
        // findDownload later matches a system download id back to this record.
        preferenceConfig.addDownload(new DownloadRecord(downloadId, video.getId(), databaseName));
        return downloadId;
    }

    /**
     * "12" gives 12, while null, "" or "12a" give 0, because parseInt throws NumberFormatException
     * for each of them.
     */
    private static int parseNumber(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private android.app.DownloadManager systemDownloads() {
        return (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }
}
