/*
 * Orders sections ascending by info order; non-Section elements fail the cast.
 */
package com.elreVex.ui.videos

import com.elreVex.db.Section

class ModuleOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues((o1 as Section).getInfo().getOrder(), (o2 as Section).getInfo().getOrder())
}
