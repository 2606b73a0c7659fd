/*
 * Orders pairs by their Long first element only, so pairs with equal keys compare as equal.
 */
package com.sydetor.app

import kotlin.comparisons.compareValues

private class PairFirstComparator<T : Any?> : Comparator<Pair<Long, T>> {
    override fun compare(o1: Pair<Long, T>, o2: Pair<Long, T>): Int {
        return compareValues(o1.first, o2.first)
    }
}
