/*
 * Joins a course to its levels for CourseDao's tree query.
 */
package com.elreVex.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.util.List;

/** A course with its levels (sections), their chapters, lessons and videos. */
public class CourseWithSections {
    @Embedded
    public Course info;
    /**
     * Levels whose course_id equals this course's id, each loaded as a Section with its chapters.
     */
    @Relation(parentColumn = "id", entityColumn = "course_id", entity = Level.class)
    public List<Section> sections;

    public List<Section> getSections() {
        return sections;
    }
}
