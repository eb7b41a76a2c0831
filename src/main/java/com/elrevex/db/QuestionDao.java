package com.elreVex.db;

import androidx.room.Dao;

/** Declared by BaseDatabase; nothing queries through it. */
@Dao
public interface QuestionDao {
}
