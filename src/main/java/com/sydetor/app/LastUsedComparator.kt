/*
 * Orders map entries by their stream entry's lastUsedAt, oldest first, so sorting puts the least
 * recently used first.
 */
package com.sydetor.app

import java.util.Comparator

internal class LastUsedComparator<T> : Comparator<Map.Entry<T, SmbBridge.StreamEntry>> {
    override fun compare(
        a: Map.Entry<T, SmbBridge.StreamEntry>,
        b: Map.Entry<T, SmbBridge.StreamEntry>,
    ): Int = compareValues(a.value.lastUsedAt, b.value.lastUsedAt)
}
