/*
 * Maps a chapter row that belongs to one level and is sorted within it by ordering.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The foreign key requires level_id to name an existing level, so levels must be stored before
 * their chapters. The level_id index serves the Section relation.
 */
@Entity(tableName = "chapters",
        foreignKeys = @ForeignKey(entity = Level.class, parentColumns = "id", childColumns = "level_id"),
        indices = {@Index(value = "id", unique = true), @Index("level_id")})
public class Chapter {
    @PrimaryKey
    @NonNull
    public String id;
    @NonNull
    public String name;
    @NonNull
    @ColumnInfo(name = "level_id")
    public String levelId;
    // The column is named ordering because order is an SQL keyword.
    @ColumnInfo(name = "ordering")
    public int order;

    public Chapter(@NonNull String id, @NonNull String name, @NonNull String levelId, int order) {
        this.id = id;
        this.name = name;
        this.levelId = levelId;
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
