/*
 * Maps a level row of a course, with its texts and summary counts. The course tree shows each
 * level as a Section.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * The foreign key requires course_id to name an existing course, so courses are stored before
 * their levels. The course_id index serves the CourseWithSections relation.
 */
@Entity(tableName = "levels",
        foreignKeys = @ForeignKey(entity = Course.class, parentColumns = "id", childColumns = "course_id"),
        indices = {@Index(value = "id", unique = true), @Index("course_id")})
public class Level {
    @PrimaryKey
    @NonNull
    public String id;
    @NonNull
    public String name;
    @NonNull
    @ColumnInfo(name = "course_id")
    public String courseId;
    // Sorts levels within their course; named ordering because order is an SQL keyword.
    @ColumnInfo(name = "ordering")
    public int order;
    @ColumnInfo(name = "has_quiz")
    public boolean hasQuiz;
    // notes, description and extra_description carry no NonNull mark, so each may be null.
    public String notes;
    public String description;
    @ColumnInfo(name = "extra_description")
    public String extraDescription;
    @ColumnInfo(name = "word_count")
    public int wordCount;
    @ColumnInfo(name = "grammar_count")
    public int grammarCount;
    @ColumnInfo(name = "video_count")
    public int videoCount;
    public int duration;

    // Room fills rows through this constructor, matching parameter names to fields. Java callers
    // must pass the twelve values in the declared order.
    public Level(@NonNull String id, @NonNull String name, @NonNull String courseId, int order, boolean hasQuiz, String notes,
                 String description, String extraDescription, int wordCount, int grammarCount, int videoCount, int duration) {
        this.id = id;
        this.name = name;
        this.courseId = courseId;
        this.order = order;
        this.hasQuiz = hasQuiz;
        this.notes = notes;
        this.description = description;
        this.extraDescription = extraDescription;
        this.wordCount = wordCount;
        this.grammarCount = grammarCount;
        this.videoCount = videoCount;
        this.duration = duration;
    }

    public int getOrder() {
        return order;
    }
}
