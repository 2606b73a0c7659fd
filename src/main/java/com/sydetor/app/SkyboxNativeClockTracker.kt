/*
 * Turns successive native clock probes into a playback generation number and returns it with the
 * probe, whose source path is normalized. All history lives in instance fields, and update is
 * synchronized so that callers on any thread see one ordered sequence of probes.
 */
package com.sydetor.app

/**
 * Counts playback generations: the generation advances whenever playback starts
 * or resumes, the active pipeline or source changes, or the loader serial moves
 * on while playing.
 */
class SkyboxNativeClockTracker {
    data class Probe(
        val pipeline: SkyboxClockFeed.Pipeline,
        val state: SkyboxClockFeed.State,
        val source: String,
        val positionMs: Long,
        val durationMs: Long,
        val playbackRate: Double,
        val loadSerial: Long,
    )

    data class Result(val generation: Long, val probe: Probe)

    /**
     * The generation reported in every Result. It starts at 0, and the first active probe raises
     * it to 1.
     */
    private var switchCount = 0L
    private var playing = false
    private var lastPipeline: SkyboxClockFeed.Pipeline? = null
    /**
     * Only a non-empty source or a positive serial overwrites these, and pausing leaves them as
     * they were. An empty source or a zero serial therefore counts as unknown, never as a change.
     */
    private var lastSource = ""
    private var lastLoadSerial = 0L

    @Synchronized
    fun update(probe: Probe): Result {
        val normalizedSource = SkyboxSourceIdentity.normalizePath(probe.source)
        val normalized = probe.copy(source = normalizedSource)
        if (probe.pipeline != SkyboxClockFeed.Pipeline.NONE && probe.state.isActive()) {
            // Only two known, differing sources count as a source change.
            val sourceChanged = normalizedSource.isNotEmpty() &&
                lastSource.isNotEmpty() &&
                normalizedSource != lastSource
            // For example, an active probe following pipeline A, source "x", serial 3 with A, "x",
            // 4 raises the generation. The same probe with serial 0 leaves it unchanged.
            if (playing && probe.pipeline == lastPipeline && !sourceChanged) {
                if (probe.loadSerial > 0 && lastLoadSerial > 0 && probe.loadSerial != lastLoadSerial) {
                    switchCount++
                }
            } else {
                // Reached on the first active probe after an inactive one, or on a pipeline or
                // source change. A resume therefore bumps the generation even when the source is
                // the same.
                switchCount++
            }
            playing = true
            lastPipeline = probe.pipeline
            if (normalizedSource.isNotEmpty()) lastSource = normalizedSource
            if (probe.loadSerial > 0) lastLoadSerial = probe.loadSerial
        } else {
            playing = false
            // The serial is still recorded while inactive, so a later serial comparison is made
            // against it.
            if (probe.loadSerial > 0) lastLoadSerial = probe.loadSerial
        }
        return Result(switchCount, normalized)
    }
}
