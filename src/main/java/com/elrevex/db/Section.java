/*
 * Nests a level with its chapters, the middle layer of the course tree.
 */
package com.elreVex.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/** A level with its chapters. */
public class Section {
    @Embedded
    public Level info;
    /**
     * Chapter rows whose level_id is this level's id, each loaded as a Lesson with its topics.
     */
    @Relation(parentColumn = "id", entityColumn = "level_id", entity = Chapter.class)
    public List<Lesson> lessons;

    public Level getInfo() {
        return info;
    }

    public List<Lesson> getLessons() {
        return lessons;
    }
}
