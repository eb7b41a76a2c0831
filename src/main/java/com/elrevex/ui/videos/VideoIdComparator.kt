/*
 * Orders videos ascending by getOrder; non-Video elements fail the cast.
 */
package com.elreVex.ui.videos

import com.elreVex.db.Video

class VideoIdComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues((o1 as Video).getOrder(), (o2 as Video).getOrder())
}
