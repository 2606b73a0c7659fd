/*
 * J22's fallback in a JVM of its own: until a source bridge stream begins, SkyboxPlaybackClock
 * reads the native clock, and a direct open that the Unity side never starts falls back to it.
 */
package com.sydetor.app

import com.sydetor.app.testing.TestApp
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SkyboxNativePlaybackTest {
    @Test
    fun directOpenThatUnityNeverStartsFallsBackToNativePlayback() {
        val app = TestApp.start()
        assertFalse(SkyboxPlaybackClock.isActive())
        SkyboxEmbeddedPlayer.open(app, "/sdcard/Movies/missing.mp4", "missing.mp4", null, "sbs", "")
        Robolectric.buildActivity(UnityPlayerActivity::class.java, shadowOf(app.application).nextStartedActivity).setup()
        assertTrue(TestApp.pump(15_000) { SkyboxPlaybackClock.isActive() })
        assertEquals(2, synchronized(UnityPlayer.messages) { UnityPlayer.messages }.count { it == "UIAutomationManager.PlayVideo(/sdcard/Movies/missing.mp4)" })
        val first = SkyboxPlaybackClock.snapshot()
        assertEquals("1 /sdcard/Movies/missing.mp4 true NATIVE PLAYING 1",
            "${first.generation} ${first.source} ${first.playing} ${first.pipeline} ${first.state} ${first.discontinuity}")
        TestApp.pump(100)
        assertTrue(SkyboxPlaybackClock.positionMs() > first.positionMs)
    }
}
