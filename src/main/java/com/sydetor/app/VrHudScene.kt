/*
 * Holds one laid-out menu frame and resolves pointer hits against its cell lists. Each hit method
 * returns the first cell whose hit test accepts the point, so list order decides overlaps.
 * forPointerLayer splits a frame between the device plane and the other plane.
 */
package com.sydetor.app

import kotlin.collections.emptyList

internal data class VrHudScene(
    val page: VrMenuPage,
    val main: List<VrHudCell>,
    val popup: VrHudRect?,
    val viewport: VrHudRect?,
    val cells: List<VrHudCell>,
    val navigation: List<VrHudCell>,
    val scrollTrack: VrHudRect?,
    val scrollThumb: VrHudRect?,
    val scroll: Float,
    val maxScroll: Float
) {

    /**
     * Returns null when no cell matches, and the earlier cell wins where bounds overlap.
     */
    fun mainHit(x: Float, y: Float): VrHudCell? =
        main.firstOrNull { cell -> cell.hit(x, y) }

    fun navigationHit(x: Float, y: Float): VrHudCell? =
        navigation.firstOrNull { cell -> cell.hit(x, y) }

    fun contentHit(x: Float, y: Float): VrHudCell? =
        cells.firstOrNull { cell -> cell.hit(x, y) }


    /**
     * When independent is false, both planes share the scene unchanged. Otherwise each plane keeps
     * only its own main cells. The page content goes only to the plane that equals
     * VrHudLayout.hasSidePanel(page), and the other plane gets a bare MAIN page with zero scroll.
     */
    fun forPointerLayer(devicePlane: Boolean, independent: Boolean): VrHudScene {
        if (!independent) return this
        val panelOwns = VrHudLayout.hasSidePanel(page)
        val ownedMain = main.filter { cell -> deviceCell(cell) == devicePlane }
        if (panelOwns == devicePlane) return copy(main = ownedMain)
        return copy(
            page = VrMenuPage.MAIN,
            main = ownedMain,
            popup = null,
            viewport = null,
            cells = emptyList(),
            navigation = emptyList(),
            scrollTrack = null,
            scrollThumb = null,
            scroll = 0f,
            maxScroll = 0f
        )
    }

    /**
     * The estop id counts only when its bounds are exactly 96 wide.
     */
    private fun deviceCell(cell: VrHudCell): Boolean =
        cell.entry.id.startsWith("device:") ||
            (cell.entry.id == "remote:enhancer:estop" && cell.bounds.width() == 96f)
}
