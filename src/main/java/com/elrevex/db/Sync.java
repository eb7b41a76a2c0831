/*
 * Maps a sync record that names an item by id and type and gives a status text.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "sync", indices = @Index(value = "id", unique = true))
public class Sync {
    /**
     * An id of 0 on insert lets SQLite assign the next number.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    @NonNull
    @ColumnInfo(name = "syncable_id")
    public String syncableId;
    /**
     * syncable_id and syncable_type together name the item; no foreign key checks that it exists.
     */
    @NonNull
    @ColumnInfo(name = "syncable_type")
    public String syncableType;
    /**
     * Status text is stored as given; nothing here checks its value.
     */
    @NonNull
    public String status;

    public Sync(long id, @NonNull String syncableId, @NonNull String syncableType, @NonNull String status) {
        this.id = id;
        this.syncableId = syncableId;
        this.syncableType = syncableType;
        this.status = status;
    }
}
