/*
 * Watches one stored lesson by id.
 */
package com.elreVex.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;

/** The lessons as stored offline. */
@Dao
public interface LessonDao {
    /**
     * The LiveData yields null when no row has that id.
     */
    @Query("SELECT * FROM lessons WHERE id = :id")
    LiveData<LessonEntity> getLesson(String id);
}
