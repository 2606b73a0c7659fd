/*
 * Keeps one Mark per start id in insertion order and updates it under the object's lock. A Mark is
 * updated as that start passes open, first bytes and first frame, or when it fails. Calls for an
 * unknown id or for a different route are ignored.
 */
package com.sydetor.app

/**
 * Per-route stage timings, in milliseconds since the start, and the last fault of each SMB start.
 */
object SmbStartTrace {
    data class Mark(
        val route: String,
        val start: Long = System.nanoTime(),
        var open: Long = -1L,
        var bytes: Long = -1L,
        var frame: Long = -1L,
        var fault: String = "",
    )

    val marks = LinkedHashMap<String, Mark>()
    var counter = 0L

    /** Starts a fresh mark for [key] on [route]; only the 64 newest marks are kept. */
    @Synchronized
    fun begin(key: String, route: String) {
        counter++
        marks.remove(key)
        marks[key] = Mark(route)
        while (marks.size > 64) marks.remove(marks.keys.first())
    }

    @Synchronized
    fun recordFailure(id: String?, route: String, stage: String, error: Exception) {
        val mark = marks[id] ?: return
        // Only OPEN and READ failures are stored, and a later open or bytes stage clears them.
        if (mark.route == route && (stage == "OPEN" || stage == "READ")) {
            mark.fault = "$stage ${SmbReadDiagnostic.describe(error)}"
        }
    }

    fun advanceStage(id: String?, route: String, stage: String) {
        synchronized(this) {
            val mark = marks[id] ?: return
            if (mark.route != route) return
            val elapsed = (System.nanoTime() - mark.start) / 1_000_000
            when (stage) {
                "open" -> {
                    // Each stage time is set once; repeated calls keep the first elapsed value, in
                    // milliseconds from start.
                    if (mark.open < 0) mark.open = elapsed
                    if (mark.fault.startsWith("OPEN")) mark.fault = ""
                }
                "bytes" -> {
                    if (mark.bytes < 0) mark.bytes = elapsed
                    mark.fault = ""
                }
                "frame" -> if (mark.frame < 0) mark.frame = elapsed
                "OPEN", "READ" -> mark.fault = stage
            }
        }
    }
}
