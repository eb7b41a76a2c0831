/*
 * Links an auto-numbered local row to a video of the videos table.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** A video kept for offline use. */
@Entity(tableName = "offline_videos",
        foreignKeys = @ForeignKey(entity = Video.class, parentColumns = "id", childColumns = "uuid"),
        indices = {@Index(value = "id", unique = true), @Index(value = "uuid", unique = true)})
public class OfflineVideo {
    // An id of 0 on insert lets SQLite assign the next number.
    @PrimaryKey(autoGenerate = true)
    public long id;
    // Foreign key to videos.id and unique, so each video has at most one offline row and must
    // already exist in videos.
    @NonNull
    public String uuid;

    public OfflineVideo(long id, @NonNull String uuid) {
        this.id = id;
        this.uuid = uuid;
    }
}
