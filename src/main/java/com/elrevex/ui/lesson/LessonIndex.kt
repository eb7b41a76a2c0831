/*
 * Decodes a level's chapters and lessons. A lesson's id key must be present but may be null, and
 * videoId defaults to null.
 */
package com.elreVex.ui.lesson

import kotlinx.serialization.Serializable

/** Answer of `levels/{id}/nav?withChildren`: the level's chapters and their lessons. */
@Serializable
data class LessonIndex(val chapters: List<Chapter>)

@Serializable
data class Chapter(val title: String, val lessons: List<Lesson>)

@Serializable
data class Lesson(val id: String?, val number: Int, val title: String, val videoId: String? = null)
