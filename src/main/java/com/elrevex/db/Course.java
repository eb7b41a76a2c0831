/*
 * Maps a course row, the top of the offline tree, with its summary counts and access type.
 * CourseDao reads courses in ordering sequence.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "courses", indices = @Index(value = "id", unique = true))
public class Course {
    @PrimaryKey
    @NonNull
    public String id;
    @NonNull
    public String name;
    /**
     * Named ordering because order is reserved in SQL; getAllCourses sorts on this column.
     */
    @ColumnInfo(name = "ordering")
    public int order;
    @ColumnInfo(name = "has_quiz")
    public boolean hasQuiz;
    public String description;
    @ColumnInfo(name = "word_count")
    public int wordCount;
    @ColumnInfo(name = "grammar_count")
    public int grammarCount;
    @ColumnInfo(name = "video_count")
    public int videoCount;
    public int duration;
    @NonNull
    @ColumnInfo(name = "access_type")
    public String accessType;

    /**
     * Room builds rows through this constructor, matching parameter names to fields.
     */
    public Course(@NonNull String id, @NonNull String name, int order, boolean hasQuiz, String description, int wordCount,
                  int grammarCount, int videoCount, int duration, @NonNull String accessType) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.hasQuiz = hasQuiz;
        this.description = description;
        this.wordCount = wordCount;
        this.grammarCount = grammarCount;
        this.videoCount = videoCount;
        this.duration = duration;
        this.accessType = accessType;
    }
}
