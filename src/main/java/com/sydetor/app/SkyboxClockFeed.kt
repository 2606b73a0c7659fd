/*
 * The pushed SKYBOX playback clock: the latest Snapshot a source bridge published, the generation
 * counters that fence off earlier episodes, and the pipeline, state and event codes the player
 * sends. SkyboxPlaybackClock changes the fields under this object's monitor; publish takes the
 * monitor itself. Codes are the declaration order of each enum, so the order is part of the
 * contract with the player (and SkyboxPlaybackClock matches on ordinals).
 */
package com.sydetor.app

class SkyboxClockFeed(private val clock: () -> Long) {
    /** Last generation handed out by beginFromSource; 0 before the first episode. */
    var lastGeneration = 0L
    /** Generations up to this one accept no more updates. */
    var retiredGeneration = 0L
    /** State to return to when a loading, seeking or buffering phase ends. */
    var resumeState = State.READY
    @Volatile var current: Snapshot? = null

    data class Snapshot(
        val generation: Long,
        val source: String,
        val positionMs: Long,
        val durationMs: Long,
        val playing: Boolean,
        val active: Boolean,
        val updatedAtMs: Long,
        val pipeline: Pipeline,
        val state: State,
        val playbackRate: Double,
        val discontinuity: Long,
    )

    /** The player path that produces the frames: none, Unity's own player, or the native one. */
    enum class Pipeline {
        NONE, UNITY, NATIVE;

        companion object {
            /** Unknown codes give NONE, which never counts as an active native sample. */
            @JvmStatic
            fun fromCode(code: Int): Pipeline = entries.getOrElse(code) { NONE }
        }
    }

    enum class State {
        LOADING, READY, PLAYING, PAUSED, SEEKING, BUFFERING, ENDED, ERROR, CLOSED;

        /** An episode is over once it has ended, failed or closed. */
        fun isActive(): Boolean = this != ENDED && this != ERROR && this != CLOSED

        companion object {
            /** Unknown codes give ERROR, so an unreadable state never drives motion. */
            @JvmStatic
            fun fromCode(code: Int): State = entries.getOrElse(code) { ERROR }
        }
    }

    /** Player lifecycle events, in the order SkyboxPlaybackClock.eventFromSource handles them. */
    enum class Event {
        SHUTDOWN, START_FILE, END_FILE, FILE_LOADED, PAUSE, PLAY, SEEK, TICK, END_FILE_EOF, BUFFERING,
        PLAYBACK_RESTART, ERROR;

        val code: Int get() = ordinal
    }

    fun nowMs(): Long = clock()

    /**
     * Applies a full state sample to the current episode. Refused (false) for a generation that is
     * not positive, retired or not the current one, and for an active state once the episode is
     * over. A negative position, duration or discontinuity, a non-finite or non-positive rate and
     * the NONE pipeline keep the previous value. An inactive state retires the generations before
     * this one, as an end event does.
     */
    @Synchronized
    fun publish(
        generation: Long,
        pipeline: Pipeline,
        state: State,
        positionMs: Long,
        durationMs: Long,
        playbackRate: Double,
        discontinuity: Long,
    ): Boolean {
        val latest = current ?: return false
        if (generation <= 0L || generation <= retiredGeneration || generation != latest.generation) return false
        if (!latest.active && state.isActive()) return false
        current = latest.copy(
            positionMs = if (positionMs >= 0L) positionMs else latest.positionMs,
            durationMs = if (durationMs >= 0L) durationMs else latest.durationMs,
            playing = state == State.PLAYING,
            active = state.isActive(),
            updatedAtMs = nowMs(),
            pipeline = if (pipeline == Pipeline.NONE) latest.pipeline else pipeline,
            state = state,
            playbackRate = playbackRate.takeIf { it.isFinite() && it > 0.0 } ?: latest.playbackRate,
            discontinuity = if (discontinuity >= 0L) discontinuity else latest.discontinuity,
        )
        if (!state.isActive()) retiredGeneration = maxOf(retiredGeneration, generation - 1L)
        return true
    }
}
