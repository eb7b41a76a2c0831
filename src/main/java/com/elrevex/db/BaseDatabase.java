package com.elreVex.db;

import androidx.room.RoomDatabase;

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

}
