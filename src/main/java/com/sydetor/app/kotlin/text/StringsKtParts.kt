/*
 * The part classes of the standard library's string facade that StringsKt extends and calls,
 * which Kotlin source cannot name: each member forwards to the public stdlib function of that
 * name, so StringsKt compiles outside the reserved kotlin package without shadowing the stdlib.
 */
package com.sydetor.app.kotlin.text

open class StringsKt___StringsKt {
    companion object {
        /**
         * A negative n throws; an n past the length gives "".
         */
        fun drop(s: String, n: Int) = s.drop(n)
        /**
         * Throws NoSuchElementException on an empty sequence.
         */
        fun last(s: CharSequence) = s.last()
    }
}

object StringsKt__StringsKt {
    /**
     * With d absent the whole of s comes back.
     */
    fun substringAfter(s: String, d: String) = s.substringAfter(d)
    /**
     * missing defaults to s: "a:b" after ':' is "b", while "ab" stays "ab".
     */
    fun substringAfter(s: String, d: Char, missing: String = s) = s.substringAfter(d, missing)
    fun substringAfterLast(s: String, d: String) = s.substringAfterLast(d)
    fun substringAfterLast(s: String, d: Char, missing: String = s) = s.substringAfterLast(d, missing)
    /**
     * Cuts at the first d; without one the whole string is returned.
     */
    fun substringBefore(s: String, d: Char) = s.substringBefore(d)
    fun substringBeforeLast(s: String, d: String) = s.substringBeforeLast(d)
    fun substringBeforeLast(s: String, d: Char, missing: String = s) = s.substringBeforeLast(d, missing)
    fun contains(s: CharSequence, c: Char) = s.contains(c)
    fun contains(s: CharSequence, other: CharSequence) = s.contains(other)
    fun endsWith(s: CharSequence, c: Char) = s.endsWith(c)
    fun startsWith(s: CharSequence, c: Char) = s.startsWith(c)
    /**
     * An empty sequence gives -1.
     */
    fun getLastIndex(s: CharSequence) = s.lastIndex
    /**
     * Searches from start onwards and gives -1 when c does not occur there.
     */
    fun indexOf(s: CharSequence, c: Char, start: Int) = s.indexOf(c, start)
    fun indexOf(s: CharSequence, other: String) = s.indexOf(other)
    fun lastIndexOf(s: CharSequence, c: Char) = s.lastIndexOf(c)
    /**
     * Pads on the left up to length, so "7" to 3 with '0' is "007"; a longer s is returned as it
     * is.
     */
    fun padStart(s: String, length: Int, c: Char) = s.padStart(length, c)
    fun removePrefix(s: String, prefix: CharSequence) = s.removePrefix(prefix)
    fun removeSuffix(s: String, suffix: CharSequence) = s.removeSuffix(suffix)
    /**
     * The array is spread as varargs; limit 0 means no limit, and limit 2 splits "a,b,c" on ','
     * into "a" and "b,c".
     */
    fun split(s: CharSequence, d: CharArray, ignoreCase: Boolean, limit: Int) = s.split(*d, ignoreCase = ignoreCase, limit = limit)
    fun split(s: CharSequence, d: Array<String>, ignoreCase: Boolean, limit: Int) = s.split(*d, ignoreCase = ignoreCase, limit = limit)
}

object StringsKt__StringsJVMKt {
    fun endsWith(s: String, suffix: String, ignoreCase: Boolean = false) = s.endsWith(suffix, ignoreCase)
    fun startsWith(s: String, prefix: String, ignoreCase: Boolean = false) = s.startsWith(prefix, ignoreCase)
    /**
     * Null-aware: two nulls are equal, a null against a string is not.
     */
    fun equals(s: String?, other: String?, ignoreCase: Boolean) = s.equals(other, ignoreCase)
    fun regionMatches(s: String, offset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean) =
        s.regionMatches(offset, other, otherOffset, length, ignoreCase)
    /**
     * n of 0 gives "" and a negative n throws.
     */
    fun repeat(s: CharSequence, n: Int) = s.repeat(n)
    fun replace(s: String, old: Char, new: Char) = s.replace(old, new)
    /**
     * Replaces every occurrence, not only the first.
     */
    fun replace(s: String, old: String, new: String) = s.replace(old, new)
}
