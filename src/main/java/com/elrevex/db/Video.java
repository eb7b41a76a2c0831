/*
 * Maps a video row owned by a lesson or another item, with its position, duration and downloaded
 * flag.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** A video of a lesson (videoable_id/videoable_type name its owner). */
@Entity(tableName = "videos", indices = @Index(value = "id", unique = true))
public class Video {
    @PrimaryKey
    @NonNull
    public String id;
    @NonNull
    @ColumnInfo(name = "name")
    public String title;
    /**
     * Holds the owner's id without a foreign key; Topic matches videos by this column.
     */
    @NonNull
    @ColumnInfo(name = "videoable_id")
    public String videoableId;
    @NonNull
    @ColumnInfo(name = "videoable_type")
    public String videoableType;
    /**
     * Sorts videos within their owner; named ordering because order is an SQL keyword.
     */
    @ColumnInfo(name = "ordering")
    public int order;
    public int duration;
    /**
     * Room stores this as an integer, 0 or 1.
     */
    @ColumnInfo(name = "is_downloaded")
    public boolean downloaded;

    /**
     * Room fills rows through this constructor, matching parameter names to fields, so the title
     * parameter comes from the name column.
     */
    public Video(@NonNull String id, @NonNull String title, @NonNull String videoableId, @NonNull String videoableType,
                 int order, int duration, boolean downloaded) {
        this.id = id;
        this.title = title;
        this.videoableId = videoableId;
        this.videoableType = videoableType;
        this.order = order;
        this.duration = duration;
        this.downloaded = downloaded;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getOrder() {
        return order;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
