/*
 * Nests a lesson row with its videos.
 */
package com.elreVex.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/** A lesson with its videos. */
public class Topic {
    @Embedded
    public LessonEntity info;
    /**
     * Matches videos on videoable_id alone; videoable_type is not checked.
     */
    @Relation(parentColumn = "id", entityColumn = "videoable_id")
    public List<Video> videos;

    public LessonEntity getInfo() {
        return info;
    }

    public List<Video> getVideos() {
        return videos;
    }
}
