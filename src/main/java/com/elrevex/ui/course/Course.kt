/*
 * Decodes the course list; a course without a description gets null instead of failing.
 */
package com.elreVex.ui.course

import kotlinx.serialization.Serializable

/** Answer of `courses`: the courses on offer. */
@Serializable
data class Course(val courses: List<CourseItem>)

@Serializable
data class CourseItem(val id: String, val name: String, val description: String? = null)
