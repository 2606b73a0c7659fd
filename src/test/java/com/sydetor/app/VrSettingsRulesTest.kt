/*
 * Pins the VR settings rules by example: bounded() on screen, image and audio settings, the
 * controller mapping's command and next lookups, and how motion settings scale a value and step
 * toward a target.
 */
package com.sydetor.app

import org.junit.Assert.assertEquals
import org.junit.Test

class VrSettingsRulesTest {
    @Test
    fun boundedClampsAndResetsNonFiniteValues() {
        // Both kinds of repair show here: zoom 9 is cut to 3, a NaN distance becomes 3 and fishFov
        // 100 is raised to 180, while headLocked passes through unchanged.
        val screen = VrScreenSettings(zoom = 9f, distance = Float.NaN, fishFov = 100f, headLocked = true).bounded()
        assertEquals(3f, screen.zoom)
        assertEquals(3f, screen.distance)
        assertEquals(180f, screen.fishFov)
        assertEquals(true, screen.headLocked)
        val image = VrImageSettings(contrast = 3.5f, gamma = Float.POSITIVE_INFINITY, brightness = -1f).bounded()
        assertEquals(2f, image.contrast)
        assertEquals(1f, image.gamma)
        assertEquals(-0.5f, image.brightness)
        assertEquals(12f, VrAudioSettings(15f).bounded().gainDb)
        assertEquals(0f, VrAudioSettings(Float.NaN).bounded().gainDb)
    }

    @Test
    fun controllerMappingResolvesFixedThenSavedThenDefault() {
        // Key 104 is saved as 1, yet command(104, false) expects 5, so the saved map does not
        // decide that key; an unmapped key such as 999 gives 0.
        val mapping = VrControllerMapping(mapOf(104 to 1, 101 to 9, 102 to 77))
        assertEquals(5, mapping.command(104, false))
        assertEquals(20, mapping.command(116, true))
        assertEquals(9, mapping.command(116, false))
        assertEquals(9, mapping.command(101, false))
        assertEquals(4, mapping.command(102, false))
        assertEquals(0, mapping.command(999, false))
        assertEquals(5, VrControllerMapping().next(101))
        assertEquals(0, VrControllerMapping(mapOf(103 to 30)).next(103))
    }

    @Test
    fun motionSettingsScaleIntoLimitsAndApproachAtSpeed() {
        val settings = VrMotionSettings(scale = 1.5, min = 20.0, max = 60.0, speed = 2.0)
        assertEquals(58.0, settings.scaleValue(80.0), 1e-9)
        // NaN expects 40, halfway between min 20 and max 60.
        assertEquals(40.0, settings.scaleValue(Double.NaN), 1e-9)
        assertEquals(40.0, settings.approachTarget(30.0, 60.0, 50), 1e-9)
        assertEquals(30.0, settings.approachTarget(30.0, 60.0, -5), 1e-9)
        assertEquals(60.0, VrMotionSettings(min = 20.0, max = 60.0).approachTarget(30.0, 90.0, 1), 1e-9)
    }
}
