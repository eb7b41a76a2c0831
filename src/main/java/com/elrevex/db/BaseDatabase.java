package com.elreVex.db;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Shared DAO accessors for the DC, DD and DS Room databases, each implemented per subclass.
 */
public abstract class BaseDatabase extends RoomDatabase {

    public abstract OfflineVideoDao entryDao();

    public abstract ChapterDao pageDao();

    public abstract ChapterDao2 progressDao();

    public abstract HistoryDao historyDao();

    public abstract AnswerDao bookmarkDao();

    public abstract AnswerDao2 searchDao();

    public abstract VideoDao settingsDao();

    /** Empties every table, children before parents so the foreign keys hold at each step. */
    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase database = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            for (String table : new String[]{"offline_videos", "answers", "questions", "sync", "videos", "lessons", "chapters", "levels", "courses"}) {
                database.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

}
