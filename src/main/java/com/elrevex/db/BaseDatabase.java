/*
 * Shared Room base for the DCDatabase, DDDatabase and DSDatabase classes: it declares the DAO
 * accessors that Room implements for each subclass, and it replaces clearAllTables with a fixed
 * sequence of DELETE statements run as one transaction on the writable database.
 */
package com.elreVex.db;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class BaseDatabase extends RoomDatabase {

    public abstract OfflineVideoDao offlineVideoDao();

    public abstract CourseDao courseDao();

    public abstract LessonDao lessonDao();

    public abstract LevelDao levelDao();

    public abstract QuestionDao questionDao();

    public abstract AnswerDao answerDao();

    public abstract VideoDao videoDao();

    /** Empties every table, children before parents so the foreign keys hold at each step. */
    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase database = getOpenHelper().getWritableDatabase();
        // The transaction is opened on the same open helper whose writable database runs the
        // DELETEs, so every statement in the loop commits or rolls back together.
        beginTransaction();
        try {
            // A table that this loop does not name keeps its rows after clearAllTables, so each
            // new table must be added here, placed after the tables that reference it.
            for (String table : new String[]{"offline_videos", "answers", "questions", "sync", "videos", "lessons", "chapters", "levels", "courses"}) {
                database.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            // If any DELETE throws, setTransactionSuccessful is never reached and endTransaction
            // rolls back, so the tables are never left partly emptied.
            endTransaction();
        }
    }

}
