/*
 * Maps a quiz question row, attached to a video through video_id.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "questions", indices = @Index(value = "id", unique = true))
public class Question {
    @PrimaryKey
    public int id;
    @NonNull
    public String text;
    /**
     * A plain column; no foreign key ties it to the videos table.
     */
    @NonNull
    @ColumnInfo(name = "video_id")
    public String videoId;
    /**
     * The question type is stored as given; nothing here checks its value.
     */
    @NonNull
    public String type;

    public Question(int id, @NonNull String text, @NonNull String videoId, @NonNull String type) {
        this.id = id;
        this.text = text;
        this.videoId = videoId;
        this.type = type;
    }
}
