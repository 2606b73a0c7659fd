/*
 * The part classes of the standard library's array and collection facades that ArraysKt and
 * CollectionsKt extend and call, which Kotlin source cannot name: each member forwards to the
 * public stdlib function of that name, so both compile outside the reserved kotlin package
 * without shadowing the stdlib.
 */
package com.sydetor.app.kotlin.collections

/**
 * Open, with its functions in a companion, so the class can be subclassed while the functions are
 * still called without an instance.
 */
open class ArraysKt___ArraysKt {
    companion object {
        /**
         * Only prefix, postfix and transform are passed on, so the default ", " separator applies:
         * [1, 2] with "[" and "]" appends "[1, 2]" to buffer and returns that buffer.
         */
        fun <T> joinTo(a: Array<T>, buffer: StringBuilder, prefix: String, postfix: String, transform: (T) -> CharSequence) =
            a.joinTo(buffer, prefix = prefix, postfix = postfix, transform = transform)
        /**
         * Prefix and postfix stay empty, so bytes 1 and 2 joined by ":" give "1:2" unless
         * transform formats them otherwise.
         */
        fun joinToString(a: ByteArray, separator: String, transform: (Byte) -> CharSequence) =
            a.joinToString(separator, transform = transform)
    }
}

object ArraysKt___ArraysJvmKt {
    /**
     * offset is where copying starts in d; elements start until end of s land there and d is
     * returned, and a range outside either array throws.
     */
    fun copyInto(s: IntArray, d: IntArray, offset: Int, start: Int, end: Int) = s.copyInto(d, offset, start, end)
    fun copyInto(s: LongArray, d: LongArray, offset: Int, start: Int, end: Int) = s.copyInto(d, offset, start, end)
    fun copyInto(s: ShortArray, d: ShortArray, offset: Int, start: Int, end: Int) = s.copyInto(d, offset, start, end)
    fun <T> copyInto(s: Array<T>, d: Array<T>, offset: Int, start: Int, end: Int) = s.copyInto(d, offset, start, end)
    fun fill(a: IntArray, value: Int) = a.fill(value)
}

open class CollectionsKt___CollectionsKt {
    companion object {
        fun <T> contains(c: Iterable<T>, e: T) = c.contains(e)
        fun <T> distinct(c: Iterable<T>) = c.distinct()
        fun <T> drop(c: Iterable<T>, n: Int) = c.drop(n)
        /**
         * Throws NoSuchElementException on an empty iterable.
         */
        fun <T> first(c: Iterable<T>) = c.first()
        fun <T> joinTo(c: Iterable<T>, buffer: StringBuilder, separator: String) = c.joinTo(buffer, separator)
        fun <T> joinToString(c: Iterable<T>, separator: String, prefix: String, postfix: String, limit: Int,
            truncated: String, transform: ((T) -> CharSequence)?) =
            c.joinToString(separator, prefix, postfix, limit, truncated, transform)
        @Suppress("UNCHECKED_CAST")
        fun minOrNull(c: Iterable<Comparable<*>>) = (c as Iterable<Comparable<Any>>).minOrNull()
        /**
         * Both plus overloads build a new list and leave c unchanged.
         */
        fun <T> plus(c: Collection<T>, e: T) = c.plus(e)
        fun <T> plus(c: Collection<T>, other: Iterable<T>) = c.plus(other)
        /**
         * Throws unless there is exactly one element.
         */
        fun <T> single(c: Iterable<T>) = c.single()
        fun <T : Comparable<T>> sorted(c: Iterable<T>) = c.sorted()
        fun <T> sortedWith(c: Iterable<T>, comparator: Comparator<in T>) = c.sortedWith(comparator)
        /**
         * take and drop reject a negative n; an n past the size gives all or none.
         */
        fun <T> take(c: Iterable<T>, n: Int) = c.take(n)
        /**
         * Duplicates collapse while first-seen order is kept.
         */
        fun <T> toSet(c: Iterable<T>) = c.toSet()
        /**
         * Pairs stop at the shorter side: three and two elements give two pairs.
         */
        fun <T, R> zip(c: Iterable<T>, other: Iterable<R>) = c.zip(other)
    }
}

object CollectionsKt__MutableCollectionsKt {
    fun <T> addAll(c: MutableCollection<in T>, e: Iterable<T>) = c.addAll(e)
    fun <T> addAll(c: MutableCollection<in T>, e: Sequence<T>) = c.addAll(e)
    fun <T> addAll(c: MutableCollection<in T>, e: Array<out T>) = c.addAll(e)
    /**
     * Removes each element for which predicate is false and returns whether anything was removed.
     */
    fun <T> retainAll(c: MutableIterable<T>, predicate: (T) -> Boolean) = c.retainAll(predicate)
}

object CollectionsKt__IterablesKt {
    /**
     * Only a Collection knows its size; any other Iterable yields default.
     */
    fun collectionSizeOrDefault(c: Iterable<*>, default: Int) = if (c is Collection<*>) c.size else default
}

object CollectionsKt__CollectionsKt {
    fun getIndices(c: Collection<*>) = c.indices
}
