/*
 * Builds DCDatabase as a Kotlin Function1 so that SingletonHolder can call invoke with a Context.
 */
package com.elreVex.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.functions.Function1;

final class DCDatabaseFactory implements Function1<Context, DCDatabase> {
    public static final DCDatabaseFactory INSTANCE = new DCDatabaseFactory();

    @Override
    public final DCDatabase invoke(Context context) {
        // Using the application context means the built database holds no reference to an
        // activity; the name passed here sets the file that keeps this database apart from the
        // others.
        RoomDatabase.Builder<DCDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), DCDatabase.class, "acme_edu_dc");
        builder.allowMainThreadQueries();
        // When the stored version differs from 6 and no migration is given, Room drops and
        // recreates the tables, so local data is lost.
        builder.fallbackToDestructiveMigration();

        return builder.build();
    }
}
