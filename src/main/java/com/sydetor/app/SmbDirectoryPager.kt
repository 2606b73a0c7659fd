/*
 * Splits a filtered iterator into pages by offset, counting only entries that visible accepts. One
 * entry is read ahead to report hasMore. The iterator cannot rewind, so offsets must never go
 * backward.
 */
package com.sydetor.app

internal class SmbDirectoryPager<T>(
    private val source: Iterator<T>,
    private val visible: (T) -> Boolean
) {
    data class Page<T>(val items: ArrayList<T>, val nextOffset: Int, val hasMore: Boolean)

    /**
     * position counts visible entries already handed out or skipped.
     */
    internal var position = 0
    private var pending: T? = null
    /**
     * The flag is separate because pending can be a valid null when T is nullable.
     */
    private var hasPending = false

    // Looks ahead to the next visible entry without consuming it
    private fun advance(): Boolean {
        if (hasPending) return true
        while (source.hasNext()) {
            val item = source.next()
            if (visible(item)) {
                pending = item
                hasPending = true
                return true
            }
        }
        return false
    }

    private fun next(): T {
        check(advance())
        val item = pending as T
        pending = null
        hasPending = false
        position++
        return item
    }

    fun readPage(offset: Int, limit: Int): Page<T> {
        // The offset must not be behind position, because consumed entries cannot be read again.
        require(offset >= position && limit in 1..SmbBridge.MAX_PAGE_SIZE)
        while (position < offset && advance()) next()
        val items = ArrayList<T>(limit)
        while (items.size < limit && advance()) items += next()
        // With 5 visible entries, readPage(0,2) gives 2 items, nextOffset 2 and hasMore true.
        // readPage(4,2) then gives 1 item, nextOffset 5 and hasMore false.
        return Page(items, position, advance())
    }
}
