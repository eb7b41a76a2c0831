/*
 * Orders lessons ascending by info order; non-Lesson elements fail the cast.
 */
package com.elreVex.ui.videos

import com.elreVex.db.Lesson

class LessonOrderComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues( (o1 as Lesson).getInfo().getOrder(), (o2 as Lesson).getInfo().getOrder() )
}
