/*
 * Room database listing nine entity classes at schema version 6, with no schema export. Its
 * companion hands DCDatabaseFactory to SingletonHolder, which gets the instance from a Context.
 */
package com.elreVex.db;

import android.content.Context;

import androidx.room.Database;


@Database(entities = {OfflineVideo.class, Course.class, Level.class, Chapter.class, LessonEntity.class, Video.class,
        Question.class, Answer.class, Sync.class}, version = 6, exportSchema = false)
public abstract class DCDatabase extends BaseDatabase {

    public static final Companion companion = new Companion();

    public static final class Companion extends SingletonHolder<DCDatabase, Context> {
        private Companion() {
            super(DCDatabaseFactory.INSTANCE);
        }
    }
}
