/*
 * Plays a source named in the launching intent's mechanical_source extra, working on a background
 * daemon thread. Each start bumps a shared generation counter, and the worker stops at every check
 * once a newer start has replaced it. The worker waits for SkyboxPlaybackClock to report that
 * playback is active, then asks Unity to play the source up to twice. It watches
 * SkyboxPlaybackClock.source for confirmation and, if none comes, calls
 * SkyboxPlaybackClock.loadFile instead.
 */
package com.sydetor.app

import android.app.Activity
import android.util.Log
import java.util.concurrent.atomic.AtomicLong

object SkyboxDirectOpen {
    private const val TAG = "MechanicalSkyboxOpen"
    /**
     * Counts launches. A worker compares the value it captured with this counter to know whether
     * it is still the latest launch.
     */
    private val launchGeneration = AtomicLong(0)

    @JvmStatic
    fun start(activity: Activity) {
        // A missing intent, a missing extra or a blank value leaves the generation unchanged and
        // starts nothing.
        val source = activity.intent?.getStringExtra(SkyboxEmbeddedPlayer.EXTRA_SOURCE)?.trim().orEmpty()
        if (source.isEmpty()) {
            return
        }
        val generation = launchGeneration.incrementAndGet()
        Thread(
            { dispatchAndVerify(source, generation) },
            "MechanicalSkyboxDirectOpen",
        ).apply {
            isDaemon = true
        }.start()
    }

    private fun dispatchAndVerify(source: String, generation: Long) {
        // Wait up to 32 polls for native playback to become active, while this
        // launch is still the current one.
        var readinessPolls = 0
        // The wait is at most 32 × 250 ms, about 8 s. After a timeout, the Unity attempts still
        // run even if playback never became active.
        while (!SkyboxPlaybackClock.isActive() && readinessPolls < 32 && isCurrent(generation)) {
            Thread.sleep(250)
            readinessPolls++
        }

        // Send PlayVideo to Unity up to twice, each time polling whether the
        // playback source has switched to the requested one.
        var confirmedAttempts = 0
        repeat(2) { attempt ->
            if (!isCurrent(generation)) return
            sendUnityPlay(source)
            // Each attempt polls 6 times at 250 ms, about 1.5 s, so both unconfirmed attempts take
            // about 3 s before the fallback.
            repeat(6) {
                Thread.sleep(250)
                if (!isCurrent(generation)) return
                if (sameSource(SkyboxPlaybackClock.source(), source)) {
                    confirmedAttempts = attempt + 1
                    Log.i(TAG, "Unity playback accepted source on attempt=$confirmedAttempts")
                    return
                }
            }
        }

        // Reached only when both attempts time out. A replaced worker skips the fallback, so an
        // older source cannot override a newer launch.
        if (isCurrent(generation)) {
            // Unity did not confirm the source; fall back to native playback.
            val dispatched = SkyboxPlaybackClock.loadFile(source)
            Log.i(TAG, "native playback dispatch accepted=$dispatched")
        }
    }

    private fun isCurrent(generation: Long): Boolean =
        launchGeneration.get() == generation

    private fun sameSource(actual: String?, expected: String?): Boolean =
        SkyboxSourceIdentity.matchesSource(actual.orEmpty(), expected.orEmpty())

    private fun sendUnityPlay(source: String) {
        // Calls UnityPlayer.UnitySendMessage via reflection; failures are logged.
        try {
            // The class is looked up by name, so Unity is not needed at compile time. If the class
            // is absent, the error is logged and the caller keeps polling as usual.
            val unityPlayer = Class.forName("com.unity3d.player.UnityPlayer")
            unityPlayer
                .getMethod("UnitySendMessage", String::class.java, String::class.java, String::class.java)
                .invoke(null, "UIAutomationManager", "PlayVideo", source)
            Log.i(TAG, "UIAutomationManager.PlayVideo dispatched")
        } catch (error: Throwable) {
            Log.w(TAG, "Unity playback dispatch failed: ${error.message}")
        }
    }
}
