/*
 * Checks HUD and format rules with no device: how a page scene clamps scroll, clips cells and
 * sizes its scrollbar, how a scrollbar drag keeps the point where the thumb was grabbed, how a
 * playback format is guessed from a file name and then overridden, and how a source's per-eye
 * aspect is derived.
 */
package com.sydetor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VrHudRulesTest {
    private val entries = (0 until 10).map { VrMenuEntry("e:$it", "Entry $it") }
    /**
     * Only the scroll argument varies here; the three flags stay false and the two trailing floats
     * stay 0.
     */
    private fun scene(scroll: Float) = VrHudLayout.buildScene(VrMenuPage.PLAYBACK, entries, scroll, false, false, false, 0f, 0f)

    @Test
    fun pageSceneClampsScrollClipsCellsAndSizesTheScrollbar() {
        // ten 72-px rows with 12-px gaps make an 828-px column in a 464-px viewport
        assertEquals(364f, scene(1_000f).scroll)
        // Scroll is clamped to 0..364, where 364 = 828 − 464, so 1,000 becomes 364 and both a
        // negative value and NaN become 0.
        assertEquals(0f, scene(-50f).scroll)
        assertEquals(0f, scene(Float.NaN).scroll)
        val top = scene(0f)
        // The thumb is the viewport's share of the column, 464 × 464 / 828 ≈ 260 px, and it starts
        // at the viewport top when scroll is 0.
        assertEquals(464f * 464f / 828f, top.scrollThumb!!.height(), 0.01f)
        assertEquals(top.viewport!!.top, top.scrollThumb!!.top)
        // The arrow that points toward a blocked end is disabled: up at scroll 0, down at 364,
        // where the thumb's bottom meets the viewport's bottom.
        assertFalse(top.navigation.first { it.entry.id == "scroll:up" }.entry.enabled)
        val end = scene(364f)
        assertEquals(end.viewport!!.bottom, end.scrollThumb!!.bottom, 0.01f)
        assertFalse(end.navigation.first { it.entry.id == "scroll:down" }.entry.enabled)
        // at scroll 100 the first row is scrolled away and the second is cut at the viewport's top
        val mid = scene(100f)
        assertNull(mid.cells[0].visibleBounds)
        assertEquals(mid.viewport!!.top, mid.cells[1].visibleBounds!!.top)
        // Row 1 starts at 84 (72 + 12), so at scroll 100 its top sits 16 px above the viewport; a
        // point 10 px above the viewport is inside its bounds but not in its visible part, so it
        // does not hit.
        assertFalse(mid.cells[1].hit(600f, mid.viewport!!.top - 10f))
        assertEquals("e:1", mid.contentHit(600f, mid.viewport!!.top + 10f)?.entry?.id)
        // The MAIN page has no scrollable column, so maxScroll is 0 and no popup is built.
        val main = VrHudLayout.buildScene(VrMenuPage.MAIN, entries, 100f, false, false, false, 0f, 0f)
        assertNull(main.popup)
        assertEquals(0f, main.maxScroll)
    }

    @Test
    fun scrollbarDragKeepsTheGrabPoint() {
        val scene = scene(0f)
        // The thumb is grabbed 48 px below its top, so a pointer at track top + 48 puts the thumb
        // at the top of the track and gives progress 0.
        val input = VrHudInput().apply { thumbGrabOffset = 48f }
        val track = scene.scrollTrack!!
        val travel = track.height() - scene.scrollThumb!!.height()
        assertEquals(0f, input.scrollbarResult(track.top + 48f, scene).progress)
        assertEquals(VrHudInput.Kind.SCROLL, input.scrollbarResult(track.top + 148f, scene).kind)
        // Moving 100 px further maps that share of the thumb's travel onto the 364-px scroll
        // range, and a pointer below the track is clamped to 364.
        assertEquals(100f / travel * 364f, input.scrollbarResult(track.top + 148f, scene).progress, 0.01f)
        assertEquals(364f, input.scrollbarResult(track.bottom + 100f, scene).progress)
    }

    @Test
    fun formatIsGuessedFromTheFileNameAndOverridden() {
        // guess prints the parsed format as projection/stereo/codec.
        fun guess(name: String) = BuiltInVrPlayerActivity.PlaybackFormat.fromFileName(name).run { "$projection/$stereo/$codec" }
        // In these cases hints are found regardless of case, after percent-decoding and across
        // separators; fisheye190 reads as fisheye180 and x265 as hevc.
        assertEquals("vr180/lr/auto", guess("Movie.VR180_LR.mp4"))
        assertEquals("vr180/rl/auto", guess("a%20vr180%20rl.mp4"))
        assertEquals("fisheye180/lr/hevc", guess("clip_fisheye190_x265.mkv"))
        assertEquals("vr360/tb/h264", guess("tour 360 TB h264.mp4"))
        // An SSVR- prefix alone gives vr180 with lr packing, a 2d hint makes the stereo mono, and
        // a name with no hints falls back to flat/mono/auto.
        assertEquals("vr180/lr/av1", guess("SSVR-123 av1.mp4"))
        assertEquals("vr180/mono/auto", guess("trip 180 2d.mp4"))
        assertEquals("flat/mono/auto", guess("concert.mp4"))
        val format = BuiltInVrPlayerActivity.PlaybackFormat("flat", "mono", "auto")
        // withFallbacks takes a known override case-insensitively and keeps the current value when
        // the override is unknown or null, so xyz and null leave mono and auto in place.
        assertEquals(BuiltInVrPlayerActivity.PlaybackFormat("vr360", "mono", "auto"), format.withFallbacks("VR360", "xyz", null))
        assertEquals(BuiltInVrPlayerActivity.PlaybackFormat("fisheye180", "bt", "av1"), format.withFallbacks("fisheye180", "BT", "AV1"))
        // Both dome and mpeg2 are unknown, so the format comes back unchanged.
        assertEquals(format, format.withFallbacks("dome", null, "mpeg2"))
    }

    @Test
    fun sourceAspectIsPerEyeWithThePixelRatio() {
        // For a 3840×1080 frame, lr halves the width per eye, bt halves the height and mono keeps
        // the whole frame.
        val sbs = VrSourceGeometry(3840, 1080, 1f)
        assertEquals(1920f / 1080f, sbs.effectiveAspect("lr")!!, 1e-4f)
        assertEquals(3840f / 540f, sbs.effectiveAspect("bt")!!, 1e-4f)
        assertEquals(3840f / 1080f, sbs.effectiveAspect("mono")!!, 1e-4f)
        // A 4:3 pixel ratio widens 1440/1080 to 16:9, a NaN ratio is treated as 1, and a zero
        // width gives no aspect at all.
        assertEquals(16f / 9f, VrSourceGeometry(1440, 1080, 4f / 3f).effectiveAspect("mono")!!, 1e-4f)
        assertEquals(4f / 3f, VrSourceGeometry(1440, 1080, Float.NaN).effectiveAspect("mono")!!, 1e-4f)
        assertNull(VrSourceGeometry(0, 1080, 1f).effectiveAspect("mono"))
        val screen = VrScreenSettings(aspect = 2f)
        // With sourceAspect on, the screen's aspect of 2 is replaced by the per-eye source aspect
        // and the flag stays set; with the flag off, or with unknown geometry, 2 is kept.
        assertEquals(1920f / 1080f, sbs.applySourceAspect(screen, "lr").aspect, 1e-4f)
        assertEquals(2f, sbs.applySourceAspect(screen.copy(sourceAspect = false), "lr").aspect)
        assertEquals(2f, VrSourceGeometry(0, 0, 1f).applySourceAspect(screen, "lr").aspect)
        assertTrue(sbs.applySourceAspect(screen, "lr").sourceAspect)
    }
}
