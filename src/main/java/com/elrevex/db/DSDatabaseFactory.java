/*
 * Builds DSDatabase for SingletonHolder through Function1.invoke with a Context.
 */
package com.elreVex.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.functions.Function1;

final class DSDatabaseFactory implements Function1<Context, DSDatabase> {
    public static final DSDatabaseFactory INSTANCE = new DSDatabaseFactory();

    @Override
    public final DSDatabase invoke(Context context) {
        // The application context avoids holding an activity, and the name gives this database its
        // own file.
        RoomDatabase.Builder<DSDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), DSDatabase.class, "acme_edu_ds");
        builder.allowMainThreadQueries();
        // A schema version change with no migration drops and recreates the tables.
        builder.fallbackToDestructiveMigration();

        return builder.build();
    }
}
