/*
 * Builds DDDatabase for SingletonHolder through Function1.invoke with a Context.
 */
package com.elreVex.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.functions.Function1;

final class DDDatabaseFactory implements Function1<Context, DDDatabase> {
    public static final DDDatabaseFactory INSTANCE = new DDDatabaseFactory();

    @Override
    public final DDDatabase invoke(Context context) {
        RoomDatabase.Builder<DDDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), DDDatabase.class, "acme_edu_dd");
        // DAO calls may run on the UI thread; without this line Room rejects them there.
        builder.allowMainThreadQueries();
        // A version mismatch with no migration rebuilds the tables and discards the stored rows.
        builder.fallbackToDestructiveMigration();

        return builder.build();
    }
}
