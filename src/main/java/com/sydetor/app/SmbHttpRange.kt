/*
 * Holds a range reply and a case-insensitive pattern for "bytes=start-end" headers.
 */
package com.sydetor.app

internal object SmbHttpRange {
    data class Reply(val status: Int, val start: Long, val length: Long)

    /**
     * Either number may be empty, as in "bytes=-500".
     */
    val rangePattern = Regex("bytes=([0-9]*)-([0-9]*)", RegexOption.IGNORE_CASE)
}
