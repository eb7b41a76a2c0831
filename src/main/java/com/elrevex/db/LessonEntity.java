/*
 * Maps a lesson row, tied to its chapter by a foreign key and sorted within the chapter by
 * ordering.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** A row of the lessons table (the Lesson of the course tree is the chapter with its lessons). */
@Entity(tableName = "lessons",
        foreignKeys = @ForeignKey(entity = Chapter.class, parentColumns = "id", childColumns = "chapter_id"),
        indices = {@Index(value = "id", unique = true), @Index("chapter_id")})
public class LessonEntity {
    @PrimaryKey
    @NonNull
    public String id;
    @NonNull
    @ColumnInfo(name = "name")
    public String title;
    public String description;
    // Must name an existing chapter, so chapters are stored first. The column is indexed for the
    // Lesson relation's lookups.
    @NonNull
    @ColumnInfo(name = "chapter_id")
    public String chapterId;
    // The access type is stored as received; nothing here checks its value.
    @NonNull
    @ColumnInfo(name = "access_type")
    public String accessType;
    @ColumnInfo(name = "ordering")
    public int order;
    // Room stores this as an integer, 0 or 1.
    @ColumnInfo(name = "has_quiz")
    public boolean hasQuiz;

    // Room reads rows through this constructor, matching parameter names to fields. The title
    // parameter is therefore filled from the name column through the field's mapping.
    public LessonEntity(@NonNull String id, @NonNull String title, String description, @NonNull String chapterId,
                        @NonNull String accessType, int order, boolean hasQuiz) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.chapterId = chapterId;
        this.accessType = accessType;
        this.order = order;
        this.hasQuiz = hasQuiz;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getOrder() {
        return order;
    }

    public boolean getHasQuiz() {
        return hasQuiz;
    }
}
