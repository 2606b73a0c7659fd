/*
 * Gathers static one-line forwards to Kotlin's collection helpers for adding, querying, slicing,
 * joining, sorting and combining collections. Apart from the mutators a, b, c and o, which change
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
import com.sydetor.app.kotlin.text.`MatcherMatchResult$groups$1`

object CollectionsKt : CollectionsKt___CollectionsKt() {
    @JvmStatic
    fun <T> MutableCollection<T>.a(elements: Iterable<T>) {
        CollectionsKt__MutableCollectionsKt.addAll(this, elements)
    }

    @JvmStatic
    fun <T> MutableCollection<T>.b(elements: Sequence<T>) {
        CollectionsKt__MutableCollectionsKt.addAll(this, elements)
    }

    @JvmStatic
    fun <T> HashSet<T>.c(elements: Array<T>) {
        CollectionsKt__MutableCollectionsKt.addAll(this, elements)
    }

    /**
     * Gives the collection's size when the receiver is a Collection, and 10 otherwise, for example
     * for a bare Iterable.
     */
    @JvmStatic
    fun Iterable<*>.d() =
        CollectionsKt__IterablesKt.collectionSizeOrDefault(this, 10)

    @JvmStatic
    fun <T : Serializable?> Collection<T>.e(elements: T): Boolean {
        return CollectionsKt___CollectionsKt.contains(this, elements)
    }

    /**
     * Keeps the first occurrence of each element in its original order, so [2, 1, 2] becomes [2,
     * 1].
     */
    @JvmStatic
    fun <T> List<T>.f(): List<T> {
        return CollectionsKt___CollectionsKt.distinct(this)
    }

    /**
     * Skips the first n elements, returns an empty list when n reaches the size, and throws on a
     * negative n.
     */
    @JvmStatic
    fun <T> List<T>.g(n: Int): List<T> {
        return CollectionsKt___CollectionsKt.drop(this, n)
    }

    /**
     * Throws NoSuchElementException on an empty set, and the element returned follows the set's
     * iteration order.
     */
    @JvmStatic
    fun <T> Set<T>.h(): T {
        return CollectionsKt___CollectionsKt.first(this)
    }

    /**
     * Yields 0 through size minus 1, which is an empty range when there are no groups.
     */
    @JvmStatic
    fun `MatcherMatchResult$groups$1`.i(): IntRange =
        CollectionsKt__CollectionsKt.getIndices(this)

    /**
     * Writes the elements into ender separated by tomuch with no prefix or postfix, and returns
     * ender itself.
     */
    @JvmStatic
    fun <T> List<T>.j(ender: StringBuilder, tomuch: String): Appendable {
        return CollectionsKt___CollectionsKt.joinTo(this, ender, separator = tomuch)
    }

    // Each set bit in mask takes joinToString's default for that argument; limit and truncated,
    // which k is not given, always take theirs.
    @JvmStatic
    fun <T> Collection<T>.k(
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
    fun <T : Comparable<*>> ArrayList<T>.l(): Comparable<*>? =
        CollectionsKt___CollectionsKt.minOrNull_3(this)

    /**
     * Builds a new list with tomato appended, leaving the receiver untouched.
     */
    @JvmStatic
    fun List<VrMenuEntry>.m(tomato: VrMenuEntry): List<VrMenuEntry> =
        CollectionsKt___CollectionsKt.plus(this, tomato)

    @JvmStatic
    fun <T> List<T>.n(pepper: List<T>): List<T> =
        CollectionsKt___CollectionsKt.plus(this, pepper)

    /**
     * Removes in place every element for which ondion returns false.
     */
    @JvmStatic
    fun <T : Enum<T>> EnumSet<T>.o(ondion: (T) -> Boolean) {
        CollectionsKt__MutableCollectionsKt.retainAll(this, ondion)
    }

    /**
     * Throws NoSuchElementException when empty and IllegalArgumentException when holding more than
     * one element.
     */
    @JvmStatic
    fun <T> Collection<T>.p(): T {
        return CollectionsKt___CollectionsKt.single(this)
    }

    /**
     * The sort is stable, so equal elements keep their relative order, and the receiver is left
     * unsorted.
     */
    @JvmStatic
    fun <T : Comparable<T>> Collection<T>.q(): List<T> {
        return CollectionsKt___CollectionsKt.sorted(this)
    }

    @JvmStatic
    fun <T> Collection<T>.r(comparator: Comparator<T>): List<T> {
        return CollectionsKt___CollectionsKt.sortedWith(this, comparator)
    }

    /**
     * Returns at most the first n elements, and throws on a negative n.
     */
    @JvmStatic
    fun <T> List<T>.s(n: Int): List<T> {
        return CollectionsKt___CollectionsKt.take(this, n)
    }

    /**
     * The resulting set keeps the first occurrence of each element in the collection's iteration
     * order.
     */
    @JvmStatic
    fun <T> Collection<T>.t(): Set<T> {
        return CollectionsKt___CollectionsKt.toSet(this)
    }

    /**
     * Pairs elements by index and stops at the shorter list, so sizes 3 and 2 give 2 pairs.
     */
    @JvmStatic
    fun <T, R> List<T>.u(other: ArrayList<R>): List<Pair<T, R>> {
        return CollectionsKt___CollectionsKt.zip(this, other)
    }
}
