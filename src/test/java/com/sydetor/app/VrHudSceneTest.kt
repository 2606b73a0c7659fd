/*
 * Checks how VrHudScene.contentHit resolves a pointer among content cells: the earlier of two
 * overlapping cells wins, right edges are exclusive, and a clip rectangle, a disabled entry or a
 * NaN coordinate leaves the point unresolved.
 */
package com.sydetor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VrHudSceneTest {
    /**
     * The helper builds an entry whose label equals its id; the clip rectangle is optional.
     */
    private fun cell(id: String, bounds: VrHudRect, clip: VrHudRect? = null, enabled: Boolean = true) =
        VrHudCell(VrMenuEntry(id, id, enabled = enabled), bounds, clip)

    @Test
    fun pointerResolvesToFirstVisibleEnabledCell() {
        val cells = listOf(
            cell("a", VrHudRect(0f, 0f, 100f, 50f)),
            cell("b", VrHudRect(50f, 0f, 150f, 50f)),
            cell("clipped", VrHudRect(0f, 100f, 100f, 200f), clip = VrHudRect(0f, 150f, 400f, 400f)),
            cell("off", VrHudRect(200f, 0f, 300f, 50f), enabled = false),
        )
        // The scene holds only content cells and an empty main list, so mainHit finds nothing even
        // where contentHit finds "a".
        val scene = VrHudScene(VrMenuPage.MAIN, emptyList(), null, null, cells, emptyList(), null, null, 0f, 0f)
        val hit = { x: Float, y: Float -> scene.contentHit(x, y)?.entry?.id }
        assertEquals("a", hit(75f, 25f)) // overlap: the earlier cell wins
        assertEquals("b", hit(100f, 25f)) // right edge is exclusive
        assertEquals("clipped", hit(50f, 175f))
        assertNull(hit(50f, 120f)) // inside bounds, outside the clip
        assertNull(hit(250f, 25f)) // disabled
        assertNull(hit(500f, 500f))
        assertNull(hit(Float.NaN, 25f))
        assertNull(scene.mainHit(75f, 25f))
    }
}
