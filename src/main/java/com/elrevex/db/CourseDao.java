/*
 * Reads the whole stored course tree: courses in ordering sequence with their nested levels.
 */
package com.elreVex.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

/** The course tree as stored offline. */
@Dao
public interface CourseDao {
    /**
     * Transaction makes the several relation queries read one consistent state.
     */
    @Transaction
    @Query("SELECT * FROM courses ORDER BY ordering")
    LiveData<List<CourseWithSections>> getAllCourses();
}
