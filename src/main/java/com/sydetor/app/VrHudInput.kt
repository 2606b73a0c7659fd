/*
 * Pointer gesture state of the VR HUD between samples: the press edge, the control a press
 * captured and the drag origins. rangeResult and scrollbarResult turn a drag sample on a captured
 * range slider or scrollbar into the Result the activity dispatches.
 */
package com.sydetor.app

internal class VrHudInput {
    /** The control a press has captured; motion goes to it until the trigger is released. */
    enum class Capture { NONE, SEEK, SLIDER, RANGE, CONTENT, SCROLLBAR, PANEL }

    /** What one pointer sample asks for; NONE is a sample with nothing to dispatch. */
    enum class Kind { NONE, WAKE, CLICK, SEEK_PREVIEW, SEEK_COMMIT, SLIDER, RANGE, SCROLL, MOVE_PANEL }

    /**
     * progress is the seek, slider or range fraction, the scroll offset or the panel x; progress2
     * is the range handle (0 lower, 1 upper) or the panel y.
     */
    data class Result(
        val kind: Kind = Kind.NONE,
        val id: String? = null,
        val progress: Float = 0f,
        val progress2: Float = 0f,
    )

    var capture = Capture.NONE
    var pressed = false
    var swallowUntilRelease = false
    var seekFraction = 0f
    var activeCell: VrHudCell? = null
    var startX = 0f
    var startY = 0f
    var startScroll = 0f
    var dragScrolling = false
    var panelStartX = 0f
    var panelStartY = 0f
    var thumbGrabOffset = 0f
    var rangeHandle = 0f

    /** Drops the capture and the armed cell; pressed is kept, so the release edge still counts. */
    fun reset() {
        capture = Capture.NONE
        activeCell = null
        dragScrolling = false
    }

    fun rangeResult(cell: VrHudCell, px: Float): Result =
        Result(Kind.RANGE, cell.entry.id, progress = VrHudLayout.cellProgressAt(cell, px), progress2 = rangeHandle)

    /**
     * Maps the thumb top (py less the grab offset) over the track's free travel onto
     * 0..maxScroll; a thumb that fills the track gives 0.
     */
    fun scrollbarResult(py: Float, scene: VrHudScene): Result {
        val track = scene.scrollTrack ?: return Result()
        val thumb = scene.scrollThumb ?: return Result()
        val travel = track.height() - thumb.height()
        val fraction = if (travel > 0f) ((py - thumbGrabOffset - track.top) / travel).coerceIn(0f, 1f) else 0f
        return Result(Kind.SCROLL, progress = fraction * scene.maxScroll)
    }
}
