package com.elreVex.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DDDatabaseFactory extends Lambda<DDDatabase> implements Function1<Context, DDDatabase> {
    public static final DDDatabaseFactory INSTANCE = new DDDatabaseFactory();

    DDDatabaseFactory() {
        // Arity 1: the function takes a single Context.
        super(1);
    }

    @Override
    public final DDDatabase invoke(Context context) {
        // Uses the application context so no Activity is held by the database; the file name must
        // stay distinct from the other two databases.
        RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(), DDDatabase.class, "acme_edu_dd");
        builder.allowMainThreadQueries();
        builder.fallbackToDestructiveMigration();

        RoomDatabase database = builder.build();

        return (DDDatabase) database;
    }
}
