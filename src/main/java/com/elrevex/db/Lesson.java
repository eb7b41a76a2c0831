/*
 * Nests a chapter with its lessons for the course tree.
 */
package com.elreVex.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/** A chapter with its lessons (topics). */
public class Lesson {
    @Embedded
    public Chapter info;
    /**
     * Lesson rows whose chapter_id is this chapter's id, each loaded as a Topic with its videos.
     */
    @Relation(parentColumn = "id", entityColumn = "chapter_id", entity = LessonEntity.class)
    public List<Topic> topics;

    public Chapter getInfo() {
        return info;
    }

    public List<Topic> getTopics() {
        return topics;
    }
}
