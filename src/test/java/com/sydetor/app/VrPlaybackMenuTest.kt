/*
 * Checks the entries VrPlaybackMenu builds for each page from a VrPlaybackMenuState: which choices
 * are selected, which entries are disabled or left out, how a slider's value and text are derived,
 * and that the DEVICES page yields no entries.
 */
package com.sydetor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VrPlaybackMenuTest {
    private fun List<VrMenuEntry>.byId(id: String) = first { it.id == id }

    @Test
    fun formatPageSelectsTheStateChoices() {
        val entries = VrPlaybackMenu.entries(VrMenuPage.FORMAT, VrPlaybackMenuState(projection = "vr180", stereo = "rl"))
        assertTrue(entries.byId("projection:vr180").selected)
        assertFalse(entries.byId("projection:flat").selected)
        // A state stereo of "rl" still marks the stereo:lr entry as selected.
        assertTrue(entries.byId("stereo:lr").selected)
        // The youtube choice is listed but disabled, and stereo entries carry the row of the
        // packing section header.
        assertFalse(entries.byId("unsupported:youtube").enabled)
        assertEquals(VrMenuKind.SECTION, entries.byId("section:packing").kind)
        assertEquals("packing", entries.byId("stereo:tb").row)
        // For fisheye180 with a 190° fisheye field of view, fish:190 is selected and the flat
        // projection entry is left out.
        val fisheye = VrPlaybackMenu.entries(VrMenuPage.FORMAT, VrPlaybackMenuState(projection = "fisheye180", screen = VrScreenSettings(fishFov = 190f)))
        assertTrue(fisheye.byId("fish:190").selected)
        assertTrue(fisheye.none { it.id == "projection:flat" })
    }

    @Test
    fun playbackPageEnablesLoopEndOnlyAfterStart() {
        val none = VrPlaybackMenu.entries(VrMenuPage.PLAYBACK, VrPlaybackMenuState(speed = 1.5f))
        assertFalse(none.byId("ab:b").enabled)
        assertFalse(none.byId("ab:clear").enabled)
        val speed = none.byId("set:speed")
        assertEquals(VrMenuKind.SLIDER, speed.kind)
        // The speed slider maps the range 0.25..2.0 onto 0..1, so 1.5x sits at (1.5 − 0.25) / 1.75
        // ≈ 0.714, and its text uses two decimals.
        assertEquals((1.5f - 0.25f) / 1.75f, speed.value, 1e-4f)
        assertEquals("1.50x", speed.valueText)
        // With a loop start of 12,000 ms the B entry is enabled, and the A label shows the start
        // in whole seconds.
        val started = VrPlaybackMenu.entries(VrMenuPage.PLAYBACK, VrPlaybackMenuState(loopStart = 12_000))
        assertTrue(started.byId("ab:b").enabled)
        assertEquals("A · 12s", started.byId("ab:a").label)
    }

    @Test
    fun screenAndAudioPagesFollowSupportAndChoices() {
        // For a vr360 projection, distance and curvature are disabled even though curvature is
        // supported, while tilt stays enabled.
        val pano = VrPlaybackMenu.entries(VrMenuPage.SCREEN, VrPlaybackMenuState(projection = "vr360", curvatureSupported = true))
        assertFalse(pano.byId("set:distance").enabled)
        assertFalse(pano.byId("set:curvature").enabled)
        assertTrue(pano.byId("set:tilt").enabled)
        val audio = VrPlaybackMenu.entries(VrMenuPage.AUDIO, VrPlaybackMenuState())
        // A default state has no audio tracks, so the page shows an empty-audio notice, and the
        // NORMAL subtitle size is selected.
        assertTrue(audio.any { it.id == "notice:audio-empty" })
        assertTrue(audio.byId("subtitleSize:NORMAL").selected)
        assertTrue(VrPlaybackMenu.entries(VrMenuPage.DEVICES, VrPlaybackMenuState()).isEmpty())
    }
}
