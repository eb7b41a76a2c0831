/*
 * Room access to the videos table, where is_downloaded = 1 marks a video ready for offline play.
 * Reads give counts, live lists and single rows. Writes store a video together with its course,
 * level, chapter and lesson rows, then move its flag between 0 and 1.
 */
package com.elreVex.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/** The videos kept for offline use, with the course tree above each. */
@Dao
public interface VideoDao {
    /**
     * Counts only rows flagged 1, so videos still queued are left out.
     */
    @Query("SELECT COUNT(*) FROM videos WHERE is_downloaded = 1")
    int getCount();

    /**
     * Room runs this query again and emits a new list whenever the videos table changes, for
     * example after markReady.
     */
    @Query("SELECT * FROM videos WHERE is_downloaded = 1")
    LiveData<List<Video>> getOfflineVideosLive();

    /**
     * Returns all of the lesson's videos, downloaded or not, sorted by ordering.
     */
    @Query("SELECT * FROM videos WHERE videoable_id = :lessonId ORDER BY ordering")
    LiveData<List<Video>> getVideosForLesson(String lessonId);

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM videos WHERE id = :id")
    Video getVideo(String id);

    /** A finished download is queued until its file is confirmed. */
    @Query("UPDATE videos SET is_downloaded = 0 WHERE id = :id")
    void markQueued(String id);

    /**
     * Only the flag changes; an unknown id updates nothing.
     */
    @Query("UPDATE videos SET is_downloaded = 1 WHERE id = :id")
    void markReady(String id);

    /** Stores a video and the course tree above it; rows already stored are kept. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void save(Course course, Level level, Chapter chapter, LessonEntity lesson, Video video);
}
