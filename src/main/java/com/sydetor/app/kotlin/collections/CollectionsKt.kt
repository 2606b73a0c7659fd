/*
 * Gathers static one-line forwards to Kotlin's collection helpers for adding, querying, slicing,
 * joining, sorting and combining collections. Apart from the mutators addAll and retainAll, which change
 * their receiver in place, each returns a fresh result from its inputs. Nothing is stored between
 * calls.
 */
package com.sydetor.app.kotlin.collections

import com.sydetor.app.VrMenuEntry

import java.io.Serializable
import java.util.Comparator
import java.util.EnumSet

import kotlin.ranges.IntRange
import kotlin.sequences.Sequence

object CollectionsKt : CollectionsKt___CollectionsKt() {
    @JvmStatic
    fun <T> MutableCollection<T>.addAll(elements: Iterable<T>) {
        CollectionsKt__MutableCollectionsKt.addAll(this, elements)
    }

    @JvmStatic
    fun <T> MutableCollection<T>.addAll(elements: Sequence<T>) {
        CollectionsKt__MutableCollectionsKt.addAll(this, elements)
    }

    @JvmStatic
    fun <T> HashSet<T>.addAll(elements: Array<T>) {
        CollectionsKt__MutableCollectionsKt.addAll(this, elements)
    }

    /**
     * Gives the collection's size when the receiver is a Collection, and 10 otherwise, for example
     * for a bare Iterable.
     */
    @JvmStatic
    fun Iterable<*>.collectionSizeOrDefault() =
        CollectionsKt__IterablesKt.collectionSizeOrDefault(this, 10)

    @JvmStatic
    fun <T : Serializable?> Collection<T>.contains(element: T): Boolean {
        return CollectionsKt___CollectionsKt.contains(this, element)
    }

    /**
     * Keeps the first occurrence of each element in its original order, so [2, 1, 2] becomes [2,
     * 1].
     */
    @JvmStatic
    fun <T> List<T>.distinct(): List<T> {
        return CollectionsKt___CollectionsKt.distinct(this)
    }

    /**
     * Skips the first n elements, returns an empty list when n reaches the size, and throws on a
     * negative n.
     */
    @JvmStatic
    fun <T> List<T>.drop(n: Int): List<T> {
        return CollectionsKt___CollectionsKt.drop(this, n)
    }

    /**
     * Throws NoSuchElementException on an empty set, and the element returned follows the set's
     * iteration order.
     */
    @JvmStatic
    fun <T> Set<T>.first(): T {
        return CollectionsKt___CollectionsKt.first(this)
    }

    /**
     * Yields 0 through size minus 1, which is an empty range when there are no groups.
     */
    @JvmStatic
    fun MatchGroupCollection.getIndices(): IntRange =
        CollectionsKt__CollectionsKt.getIndices(this)

    /**
     * Writes the elements into buffer separated by separator with no prefix or postfix, and returns
     * buffer itself.
     */
    @JvmStatic
    fun <T> List<T>.joinTo(buffer: StringBuilder, separator: String): Appendable {
        return CollectionsKt___CollectionsKt.joinTo(this, buffer, separator = separator)
    }

    // Each set bit in mask takes joinToString's default for that argument; limit and truncated,
    // which it is not given, always take theirs.
    @JvmStatic
    fun <T> Collection<T>.joinToString(
        separator: String?,
        prefix: String?,
        postfix: String?,
        transform: ((T) -> CharSequence)?,
        mask: Int
    ): String =
        CollectionsKt___CollectionsKt.joinToString(
            this,
            if (mask and 1 != 0) ", " else separator!!,
            if (mask and 2 != 0) "" else prefix!!,
            if (mask and 4 != 0) "" else postfix!!,
            -1,
            "...",
            if (mask and 32 != 0) null else transform
        )

    /**
     * Returns null for an empty list.
     */
    @JvmStatic
    fun <T : Comparable<*>> ArrayList<T>.minOrNull(): Comparable<*>? =
        CollectionsKt___CollectionsKt.minOrNull(this)

    /**
     * Builds a new list with element appended, leaving the receiver untouched.
     */
    @JvmStatic
    fun List<VrMenuEntry>.plus(element: VrMenuEntry): List<VrMenuEntry> =
        CollectionsKt___CollectionsKt.plus(this, element)

    @JvmStatic
    fun <T> List<T>.plus(elements: List<T>): List<T> =
        CollectionsKt___CollectionsKt.plus(this, elements)

    /**
     * Removes in place every element for which predicate returns false.
     */
    @JvmStatic
    fun <T : Enum<T>> EnumSet<T>.retainAll(predicate: (T) -> Boolean) {
        CollectionsKt__MutableCollectionsKt.retainAll(this, predicate)
    }

    /**
     * Throws NoSuchElementException when empty and IllegalArgumentException when holding more than
     * one element.
     */
    @JvmStatic
    fun <T> Collection<T>.single(): T {
        return CollectionsKt___CollectionsKt.single(this)
    }

    /**
     * The sort is stable, so equal elements keep their relative order, and the receiver is left
     * unsorted.
     */
    @JvmStatic
    fun <T : Comparable<T>> Collection<T>.sorted(): List<T> {
        return CollectionsKt___CollectionsKt.sorted(this)
    }

    @JvmStatic
    fun <T> Collection<T>.sortedWith(comparator: Comparator<T>): List<T> {
        return CollectionsKt___CollectionsKt.sortedWith(this, comparator)
    }

    /**
     * Returns at most the first n elements, and throws on a negative n.
     */
    @JvmStatic
    fun <T> List<T>.take(n: Int): List<T> {
        return CollectionsKt___CollectionsKt.take(this, n)
    }

    /**
     * The resulting set keeps the first occurrence of each element in the collection's iteration
     * order.
     */
    @JvmStatic
    fun <T> Collection<T>.toSet(): Set<T> {
        return CollectionsKt___CollectionsKt.toSet(this)
    }

    /**
     * Pairs elements by index and stops at the shorter list, so sizes 3 and 2 give 2 pairs.
     */
    @JvmStatic
    fun <T, R> List<T>.zip(other: ArrayList<R>): List<Pair<T, R>> {
        return CollectionsKt___CollectionsKt.zip(this, other)
    }
}
