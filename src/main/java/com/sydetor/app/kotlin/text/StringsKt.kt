/*
 * Offers static shortcuts over Kotlin's string helpers for slicing around delimiters, searching,
 * comparing, padding, splitting and replacing. Many of them fix a delimiter, default or case flag.
 * Members taking (Char, String) put the character first and the string second. The mask parameters
 * choose between a caller's value and a fixed fallback.
 */
package com.sydetor.app.kotlin.text

object StringsKt : StringsKt___StringsKt() {
    /**
     * Returns the text after the first delimiter, and the whole string when the delimiter is
     * absent.
     */
    @JvmStatic
    fun String.substringAfter(delimiter: String): String =
        StringsKt__StringsKt.substringAfter(this, delimiter)

    /**
     * Returns the text after the last dot, so "a.b.txt" gives "txt", and a string without a dot
     * gives "".
     */
    @JvmStatic
    fun String.substringAfterLastDot(): String =
        StringsKt__StringsKt.substringAfterLast(this, '.', "")

    @JvmStatic
    fun substringAfterLast(delimiter: Char, string: String): String =
        StringsKt__StringsKt.substringAfterLast(string, delimiter)

    /**
     * Returns the text after the last "/s/", so "x/s/y/s/z" gives "z", and the whole string when
     * "/s/" is absent.
     */
    @JvmStatic
    fun String.substringAfterLastSlashS() =
        StringsKt__StringsKt.substringAfterLast(this, "/s/")

    @JvmStatic
    fun substringBefore(delimiter: Char, string: String): String =
        StringsKt__StringsKt.substringBefore(string, delimiter)

    /**
     * Returns the text before the last dot, so "a.b.c" gives "a.b", and returns default when no
     * dot occurs.
     */
    @JvmStatic
    fun String.substringBeforeLastDot(default: String): String =
        StringsKt__StringsKt.substringBeforeLast(this, '.', default)

    /**
     * Returns the whole string when it contains no dot.
     */
    @JvmStatic
    fun String.substringBeforeLastDot(): String =
        StringsKt__StringsKt.substringBeforeLast(this, '.')

    @JvmStatic
    fun String.substringBeforeLastDotString(): String =
        StringsKt__StringsKt.substringBeforeLast(this, ".")

    @JvmStatic
    fun contains(char: Char, string: String): Boolean =
        StringsKt__StringsKt.contains(string, char)

    @JvmStatic
    infix fun String.contains(other: CharSequence): Boolean =
        StringsKt__StringsKt.contains(this, other)

    /**
     * Drops the first character, and an empty string stays "".
     */
    @JvmStatic
    fun String.dropFirst(): String =
        StringsKt___StringsKt.drop(this, 1)

    /**
     * Compares without regard to case, so "FILE.TXT" ends with ".txt".
     */
    @JvmStatic
    infix fun String.endsWithIgnoreCase(suffix: String) =
        StringsKt__StringsJVMKt.endsWith(this, suffix, true)

    @JvmStatic
    fun endsWith(char: Char, string: String) =
        StringsKt__StringsKt.endsWith(string, char)

    @JvmStatic
    fun String.endsWith(suffix: String): Boolean =
        StringsKt__StringsJVMKt.endsWith(this, suffix)

    @JvmStatic
    fun String.equalsIgnoreCase(other: String) =
        StringsKt__StringsJVMKt.equals(this, other, true)

    /**
     * Gives length minus 1, which is -1 for "".
     */
    @JvmStatic
    fun String.getLastIndex() = StringsKt__StringsKt.getLastIndex(this)

    // Bit 1 of mask falls back to searching from the start.
    @JvmStatic
    fun String.indexOf(char: Char, start: Int, mask: Int): Int =
        StringsKt__StringsKt.indexOf(this, char, if (mask and 2 != 0) 0 else start)

    @JvmStatic
    fun String.indexOf(string: String): Int =
        StringsKt__StringsKt.indexOf(this, string)

    /**
     * Throws NoSuchElementException on an empty string.
     */
    @JvmStatic
    fun String.last(): Char =
        StringsKt___StringsKt.last(this)

    @JvmStatic
    fun lastIndexOf(char: Char, string: String): Int =
        StringsKt__StringsKt.lastIndexOf(string, char)

    /**
     * Left-pads str with '0' up to this length, so 3.padStart("7") gives "007". Longer strings are
     * returned unchanged.
     */
    @JvmStatic
    fun Int.padStart(str: String): String =
        StringsKt__StringsKt.padStart(str, this, '0')

    /**
     * Compares length characters of string starting at startIndex with the start of "Infinity",
     * ignoring case. For example, regionMatches(1, "-inf", 3) is true.
     */
    @JvmStatic
    fun regionMatches(startIndex: Int, string: String, length: Int): Boolean =
        StringsKt__StringsJVMKt.regionMatches(string, startIndex, "Infinity", 0, length, true)

    @JvmStatic
    infix fun String.removePrefix(prefix: String): String =
        StringsKt__StringsKt.removePrefix(this, prefix)

    /**
     * Strips a trailing " raw" only when it is present.
     */
    @JvmStatic
    fun String.removeRawSuffix(): String =
        StringsKt__StringsKt.removeSuffix(this, " raw")

    /**
     * Repeats "[]" this many times, so 2 gives "[][]", and a negative count throws.
     */
    @JvmStatic
    fun Int.repeatBrackets() =
        StringsKt__StringsJVMKt.repeat("[]", this)

    @JvmStatic
    fun String.replace(oldChar: Char, newChar: Char): String =
        StringsKt__StringsJVMKt.replace(this, oldChar, newChar)

    @JvmStatic
    fun String.replace(oldValue: String, newValue: String): String =
        StringsKt__StringsJVMKt.replace(this, oldValue, newValue)

    // Bit 2 of mask falls back to no limit.
    @JvmStatic
    fun String.split(delimiters: CharArray, limit: Int, mask: Int): List<String> =
        StringsKt__StringsKt.split(this, delimiters, false, if (mask and 4 != 0) 0 else limit)

    /**
     * Splits on any of the delimiters, case-sensitively and with no limit.
     */
    @JvmStatic
    fun String.split(delimiters: Array<String>): List<String> =
        StringsKt__StringsKt.split(this, delimiters, false, 0)

    @JvmStatic
    infix fun String.startsWithIgnoreCase(prefix: String) =
        StringsKt__StringsJVMKt.startsWith(this, prefix, true)

    @JvmStatic
    fun startsWith(char: Char, string: String) =
        StringsKt__StringsKt.startsWith(string, char)

    @JvmStatic
    infix fun String.startsWith(prefix: String) =
        StringsKt__StringsJVMKt.startsWith(this, prefix)

    /**
     * Returns the text after the first '/', so "a/b/c" gives "b/c", and a string without a slash
     * gives "".
     */
    @JvmStatic
    fun String.substringAfterSlash(): String =
        StringsKt__StringsKt.substringAfter(this, '/', "")

    @JvmStatic
    fun substringAfter(delimiter: Char, string: String): String =
        StringsKt__StringsKt.substringAfter(string, delimiter)
}
