/*
 * Decodes one course into private fields read through accessor functions. build returns a copy
 * with the levels sorted by ordering; a level without ordering sorts as 0.
 */
package com.elreVex.ui.level

import kotlinx.serialization.Serializable

/** Answer of `courses/{id}`: a course with its levels. */
@Serializable
data class Course(private val name: String? = null, private val description: String? = null, private val levels: List<Level> = emptyList()) {
    /** The course with its levels in study order. */
    fun build() = copy(levels = ArrayList(levels.sortedBy { it.ordering }))

    fun name() = name

    fun description() = description

    /**
     * Returns the levels in decoded order unless called on the result of build.
     */
    fun levels() = levels
}

@Serializable
data class Level(val id: String, val name: String, val ordering: Int = 0, val description: String? = null)
