/*
 * Gives static one-call shortcuts over Kotlin's array helpers for copying ranges, filling and
 * joining. Each one forwards its arguments unchanged or fixes a few of them, and nothing is kept
 * between calls.
 */
package com.sydetor.app.kotlin.collections

import java.io.IOException

object ArraysKt : ArraysKt___ArraysKt() {
    /**
     * Copies source[startIndex until endIndex] into destination starting at destinationOffset.
     * With start 1, end 3 and offset 0, source[1] and source[2] land in destination[0] and
     * destination[1], and out-of-range bounds throw.
     */
    @JvmStatic
    fun copyInto(source: IntArray, destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
        ArraysKt___ArraysJvmKt.copyInto(source, destination, destinationOffset, startIndex, endIndex)
    }

    @JvmStatic
    fun copyInto(source: LongArray, destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
        ArraysKt___ArraysJvmKt.copyInto(source, destination, destinationOffset, startIndex, endIndex)
    }

    @JvmStatic
    fun <T> copyInto(source: Array<T>, destination: Array<T>, destinationOffset: Int, startIndex: Int, endIndex: Int) {
        ArraysKt___ArraysJvmKt.copyInto(source, destination, destinationOffset, startIndex, endIndex)
    }

    @JvmStatic
    fun copyInto(source: ShortArray, destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
        ArraysKt___ArraysJvmKt.copyInto(source, destination, destinationOffset, startIndex, endIndex)
    }

    @JvmStatic
    fun IntArray.fill() {
        // Sets every element to -1, and an empty array stays unchanged.
        ArraysKt___ArraysJvmKt.fill(this, -1)
    }

    @JvmStatic
    fun <T> Array<T>.joinTo(buffer: StringBuilder, transform: (T) -> CharSequence) {
        // Appends the elements with the default ", " separator between angle brackets, so two
        // elements rendered as 1 and 2 add "<1, 2>" to buffer.
        ArraysKt___ArraysKt.joinTo(this, buffer, prefix = "<", postfix = ">", transform = transform)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun ByteArray.joinToString(transform: (Byte) -> CharSequence) =
        ArraysKt___ArraysKt.joinToString(this, separator = "", transform = transform)
}
