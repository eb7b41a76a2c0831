/*
 * Maps one answer option of a quiz question to a row of the answers table.
 */
package com.elreVex.db;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "answers", indices = @Index(value = "id", unique = true))
public class Answer {
    @PrimaryKey
    public int id;
    @NonNull
    public String text;
    @ColumnInfo(name = "question_id")
    public int questionId;
    /**
     * Room stores this boolean as an integer, 0 or 1.
     */
    @ColumnInfo(name = "is_correct")
    public boolean correct;

    public Answer(int id, @NonNull String text, int questionId, boolean correct) {
        this.id = id;
        this.text = text;
        this.questionId = questionId;
        this.correct = correct;
    }
}
