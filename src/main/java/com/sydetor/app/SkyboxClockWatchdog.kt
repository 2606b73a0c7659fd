/*
 * Ties motion to the SKYBOX player's own pause and play: armed for one playback generation, it
 * asks to pause running motion when that player pauses, ends or stops publishing, and to resume
 * only a pause it caused itself once the player plays again. A manual motion change clears
 * pausedByClock, so a user's pause is never undone here.
 */
package com.sydetor.app

class SkyboxClockWatchdog {
    /** Ordinals are read by VrScriptSyncBridge: 0 nothing, 1 pause, 2 resume. */
    enum class Action { NONE, PAUSE, RESUME }

    /** Generation the watchdog acts for; 0 when disarmed. */
    var armedGeneration = 0L
    /** True while the current pause was requested by this watchdog. */
    var pausedByClock = false

    /** Arms for a generation, or disarms with 0; either way a previous clock pause is forgotten. */
    @Synchronized
    fun arm(generation: Long) {
        armedGeneration = generation.coerceAtLeast(0L)
        pausedByClock = false
    }

    @Synchronized
    fun evaluate(
        expectedGeneration: Long,
        frameGeneration: Long,
        frameActive: Boolean,
        osrState: String,
        autoPaused: Boolean,
        emergencyStopped: Boolean,
        state: SkyboxClockFeed.State,
    ): Action {
        if (emergencyStopped || expectedGeneration <= 0L || armedGeneration != expectedGeneration ||
            frameGeneration != expectedGeneration
        ) {
            return Action.NONE
        }
        // Loading, seeking and buffering are passing phases and change nothing.
        val held = !frameActive || state == SkyboxClockFeed.State.PAUSED ||
            !state.isActive()
        if (held && osrState == "running") {
            pausedByClock = true
            return Action.PAUSE
        }
        if (frameActive && state == SkyboxClockFeed.State.PLAYING && pausedByClock && autoPaused &&
            osrState == "paused"
        ) {
            pausedByClock = false
            return Action.RESUME
        }
        return Action.NONE
    }
}
