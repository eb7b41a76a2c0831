/*
 * Orders topics ascending by info order; non-Topic elements fail the cast.
 */
package com.elreVex.ui.videos

import com.elreVex.db.Topic

class TopicOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues((o1 as Topic).getInfo().getOrder(), (o2 as Topic).getInfo().getOrder())
}
