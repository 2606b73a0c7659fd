/*
 * Turns controller pointer samples from the OpenXR HUD into player and menu actions, then redraws
 * the HUD. handleOpenXrPointer clamps each sample to HUD coordinates and resolves it against the
 * current scene through the gesture state in pointerGesture, which holds the capture mode, the
 * press state and the drag origins. That resolution yields one VrHudInput.Result, which is
 * dispatched to seeking, menu actions, slider or range values, menu scrolling or moving the device
 * panel. Gesture state carries over between calls, so samples must arrive in order for press and
 * release edges and drags to resolve correctly.
 */
package com.sydetor.app

import B0.e_2
import a0.L_2
import android.os.SystemClock
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import f.l_2
import h0.G_2
import h0.q0_2
import kotlin.math.abs

/**
 * Fields below keep pointer, HUD, player and device-panel state between pointer samples.
 */
class BuiltInVrPlayerActivity : l_2(), L_2 {
    /**
     * Supplies the scene that every pointer sample is resolved against; while it is null, samples
     * only update the pointer fields and nothing is drawn.
     */
    private var hudRenderer: OpenXrHudRenderer? = null
    /**
     * True only while the controller reports the pointer and either the controls or the device
     * panel are showing.
     */
    private var pointerVisible = false
    private var pointerX = 0f
    private var pointerY = 0f
    /**
     * Stamped with SystemClock.elapsedRealtime on clicks, seek previews, range drags, scrolling
     * and panel moves, but not on slider drags or wakes.
     */
    private var lastHudInteractionMs = 0L
    /**
     * Persists across calls: holds press state, the captured control and drag start values for one
     * gesture.
     */
    private val pointerGesture = VrHudInput()
    /**
     * Read once at the start of each sample to decide whether a press should only wake the HUD.
     */
    private var controlsVisible = false
    /**
     * Set from SCROLL results, which are already clamped to 0..maxScroll of the scene.
     */
    private var menuScroll = 0f
    private var player: ExoPlayer? = null
    /**
     * Chooses which of two seek parameters is applied before a committed seek.
     */
    private var preciseSeeking = false

    /**
     * Whether it is non-null is passed to forPointerLayer to pick the scene for the pointer's
     * layer.
     */
    private var deviceHudRenderer: OpenXrHudRenderer? = null
    private var pointerDevicePlane = false
    /**
     * Offset of the device panel from its default origin, written by MOVE_PANEL results.
     */
    private var deviceDx = 0f
    private var deviceDy = 0f
    /**
     * Together with deviceDockLeft, picks the default panel origin and the clamp bounds used when
     * moving the panel.
     */
    private var deviceCollapsed = false
    private var deviceDockLeft = false

    /**
     * u and v are pointer coordinates on the HUD plane, with 0..1 as the valid range; pressed is
     * the current trigger state and fromDevicePlane tells which layer the sample came from.
     */
    internal fun handleOpenXrPointer(
        u: Float,
        v: Float,
        visible: Boolean,
        pressed: Boolean,
        fromDevicePlane: Boolean,
    ) {
        // A non-finite coordinate means no usable pointer: the limit preview ends and the gesture
        // resets so the next valid sample starts fresh, and nothing is redrawn.
        if (!u.isFinite() || !v.isFinite()) {
            VrScriptSyncBridge.endLimitPreview()
            pointerGesture.reset()
            return
        }
        pointerX = u.coerceIn(0f, 1f)
        pointerY = v.coerceIn(0f, 1f)
        pointerVisible = visible && (controlsVisible || devicePanelVisible())
        pointerDevicePlane = fromDevicePlane
        // Without a scene the sample only updates the pointer fields and returns before drawing.
        val raster = hudRenderer?.scene ?: return
        val scene = raster.forPointerLayer(fromDevicePlane, deviceHudRenderer != null) ?: return
        // Taken before resolution, so a release that ends any capture still triggers
        // persistResumeState at the end.
        val wasActive = pointerGesture.capture != VrHudInput.Capture.NONE
        // Pointer position in HUD raster pixels.
        val px = pointerX * 1600f
        // For example u = 0.5, v = 0.25 gives px = 800, py = 320.
        val py = pointerY * 1280f
        val wasControlsVisible = controlsVisible
        // Edges are computed against the previous stored state before it is overwritten, so
        // justPressed is true only on the first pressed sample.
        val justPressed = pressed && !pointerGesture.pressed
        val justReleased = !pressed && pointerGesture.pressed
        pointerGesture.pressed = pressed
        // Each branch yields exactly one Result; return@resolve leaves the block early without
        // touching capture.
        val result: VrHudInput.Result = run resolve@{
            // A press that woke the HUD is swallowed until the trigger is released.
            if (pointerGesture.swallowUntilRelease) {
                if (!pressed) {
                    pointerGesture.swallowUntilRelease = false
                }
                return@resolve VrHudInput.Result()
            }
            // With the HUD hidden, no popup and no device cells on the main layer, a press only
            // wakes the HUD and any capture is dropped.
            if (!wasControlsVisible && scene.popup == null &&
                !scene.main.any { it.entry.id.startsWith("device:") }
            ) {
                pointerGesture.capture = VrHudInput.Capture.NONE
                if (justPressed) {
                    pointerGesture.swallowUntilRelease = true
                    return@resolve VrHudInput.Result(VrHudInput.Kind.WAKE)
                }
                return@resolve VrHudInput.Result()
            }
            if (visible && px.isFinite() && py.isFinite()) {
                val capture = pointerGesture.capture
                // While something is captured, motion goes to that control whatever lies under the
                // pointer; a release clears the capture but still emits one final result.
                if (capture != VrHudInput.Capture.NONE) {
                    if (justReleased) pointerGesture.capture = VrHudInput.Capture.NONE
                    when (capture) {
                        VrHudInput.Capture.SEEK -> {
                            pointerGesture.seekFraction = VrHudLayout.xToProgress(px / 1600f)
                            // The fraction follows x while held, and the release sample commits
                            // the last fraction.
                            val kind = if (justReleased) VrHudInput.Kind.SEEK_COMMIT else VrHudInput.Kind.SEEK_PREVIEW
                            VrHudInput.Result(kind, progress = pointerGesture.seekFraction)
                        }
                        VrHudInput.Capture.SLIDER -> {
                            val cell = pointerGesture.activeCell
                            if (cell != null) {
                                VrHudInput.Result(VrHudInput.Kind.SLIDER, cell.entry.id, VrHudLayout.cellProgressAt(cell, px))
                            } else VrHudInput.Result()
                        }
                        VrHudInput.Capture.RANGE -> {
                            val cell = pointerGesture.activeCell
                            if (cell != null) pointerGesture.rangeResult(cell, px) else VrHudInput.Result()
                        }
                        VrHudInput.Capture.CONTENT -> {
                            // A vertical move of more than 12 px turns the press into a drag
                            // scroll for the rest of the gesture; a press at py = 400 moved to 415
                            // scrolls to startScroll - 15, clamped to 0..maxScroll.
                            if (abs(py - pointerGesture.startY) > 12f) pointerGesture.dragScrolling = true
                            if (pointerGesture.dragScrolling) {
                                val next = (pointerGesture.startScroll + pointerGesture.startY - py).coerceIn(0f, scene.maxScroll)
                                VrHudInput.Result(VrHudInput.Kind.SCROLL, progress = next)
                            } else if (justReleased && pointerGesture.activeCell?.hit(px, py) == true &&
                                scene.contentHit(px, py)?.entry?.id == pointerGesture.activeCell?.entry?.id
                            ) {
                                VrHudInput.Result(VrHudInput.Kind.CLICK, pointerGesture.activeCell!!.entry.id)
                            } else VrHudInput.Result()
                        }
                        VrHudInput.Capture.SCROLLBAR -> pointerGesture.scrollbarResult(py, scene)
                        VrHudInput.Capture.PANEL -> {
                            // The new panel origin is the start origin plus the pointer delta;
                            // clamping happens in the dispatch below.
                            VrHudInput.Result(
                                VrHudInput.Kind.MOVE_PANEL,
                                progress = pointerGesture.panelStartX + px - pointerGesture.startX,
                                progress2 = pointerGesture.panelStartY + py - pointerGesture.startY,
                            )
                        }
                        else -> VrHudInput.Result()
                    }
                } else if (!justPressed) {
                    VrHudInput.Result()
                } else {
                    // A new press is tried in order: the device drag handle on the main layer,
                    // then the popup (navigation, scrollbar, viewport, popup body), then the main
                    // controls.
                    val mainCell = scene.mainHit(px, py)
                    if (mainCell != null && mainCell.entry.id == "device:drag") {
                        pointerGesture.capture = VrHudInput.Capture.PANEL
                        pointerGesture.startX = px
                        pointerGesture.startY = py
                        // The handle bounds moved back by 8 and 4 px become the panel's start
                        // origin, the same rule as the no-popup branch below.
                        pointerGesture.panelStartX = mainCell.bounds.left - 8f
                        pointerGesture.panelStartY = mainCell.bounds.top - 4f
                        VrHudInput.Result()
                    } else if (scene.popup != null) {
                        val popupCell = scene.navigationHit(px, py)
                        if (popupCell != null) {
                            if (popupCell.entry.id == "device:drag") {
                                pointerGesture.capture = VrHudInput.Capture.PANEL
                                pointerGesture.startX = px
                                pointerGesture.startY = py
                                pointerGesture.panelStartX = scene.popup!!.left
                                pointerGesture.panelStartY = scene.popup!!.top
                                VrHudInput.Result()
                            } else {
                                VrHudInput.Result(VrHudInput.Kind.CLICK, popupCell.entry.id)
                            }
                        } else if (scene.scrollTrack?.contains(px, py) == true && scene.maxScroll > 0f) {
                            pointerGesture.capture = VrHudInput.Capture.SCROLLBAR
                            val thumb = scene.scrollThumb!!
                            // Grabbing the thumb keeps the grab point; pressing on the bare track
                            // centres the thumb on the pointer. Thumb top 300 and height 80 with a
                            // press at 330 gives offset 30, and a press on the track gives 40.
                            pointerGesture.thumbGrabOffset = if (thumb.contains(px, py)) py - thumb.top else thumb.height() * 0.5f
                            pointerGesture.scrollbarResult(py, scene)
                        } else if (scene.viewport?.contains(px, py) == true) {
                            val hit = scene.contentHit(px, py)
                            pointerGesture.activeCell = hit
                            when {
                                hit != null && hit.entry.kind == VrMenuKind.RANGE &&
                                    VrHudLayout.sliderTrackRect(hit).contains(px, py) -> {
                                    val value = VrHudLayout.cellProgressAt(hit, px)
                                    // With both ends equal, a value at or below them takes the
                                    // lower handle (0), otherwise the upper (1); otherwise the
                                    // nearer end wins and ties go to the upper. Value 0.4 between
                                    // 0.3 and 0.6 picks 0.
                                    pointerGesture.rangeHandle = if (hit.entry.value == hit.entry.upper) {
                                        if (value <= hit.entry.value) 0f else 1f
                                    } else {
                                        if (abs(value - hit.entry.value) < abs(value - hit.entry.upper)) 0f else 1f
                                    }
                                    pointerGesture.capture = VrHudInput.Capture.RANGE
                                    pointerGesture.rangeResult(hit, px)
                                }
                                hit != null && hit.entry.kind == VrMenuKind.SLIDER &&
                                    VrHudLayout.sliderTrackRect(hit).contains(px, py) -> {
                                    pointerGesture.capture = VrHudInput.Capture.SLIDER
                                    VrHudInput.Result(
                                        VrHudInput.Kind.SLIDER,
                                        hit.entry.id,
                                        progress = VrHudLayout.cellProgressAt(hit, px),
                                    )
                                }
                                else -> {
                                    // Only buttons stay armed for a click on release.
                                    if (hit?.entry?.kind != VrMenuKind.BUTTON) {
                                        pointerGesture.activeCell = null
                                    }
                                    pointerGesture.capture = VrHudInput.Capture.CONTENT
                                    pointerGesture.startY = py
                                    pointerGesture.startScroll = scene.scroll
                                    pointerGesture.dragScrolling = false
                                    VrHudInput.Result()
                                }
                            }
                        } else if (scene.popup!!.contains(px, py)) {
                            VrHudInput.Result()
                        } else {
                            val mainCell = scene.mainHit(px, py)
                            if (mainCell?.entry?.id == "main:PROGRESS") {
                                // Pressing the progress bar starts a seek capture and previews
                                // right away.
                                pointerGesture.capture = VrHudInput.Capture.SEEK
                                pointerGesture.seekFraction = VrHudLayout.xToProgress(px / 1600f)
                                VrHudInput.Result(VrHudInput.Kind.SEEK_PREVIEW, progress = pointerGesture.seekFraction)
                            } else if (mainCell == null && VrHudLayout.hasSidePanel(scene.page)) {
                                if (!wasControlsVisible) {
                                    pointerGesture.swallowUntilRelease = true
                                    VrHudInput.Result(VrHudInput.Kind.WAKE)
                                } else {
                                    VrHudInput.Result()
                                }
                            } else {
                                // A press on no cell, on a page without a side panel, falls back
                                // to the nav:main action.
                                VrHudInput.Result(VrHudInput.Kind.CLICK, mainCell?.entry?.id ?: "nav:main")
                            }
                        }
                    } else {
                        // With no popup, only main-layer cells can be hit.
                        val mainCell = scene.mainHit(px, py)
                        if (mainCell == null) {
                            if (!wasControlsVisible) {
                                pointerGesture.swallowUntilRelease = true
                                VrHudInput.Result(VrHudInput.Kind.WAKE)
                            } else {
                                VrHudInput.Result()
                            }
                        } else if (mainCell.entry.id == "device:drag") {
                            pointerGesture.capture = VrHudInput.Capture.PANEL
                            pointerGesture.startX = px
                            pointerGesture.startY = py
                            pointerGesture.panelStartX = mainCell.bounds.left - 8f
                            pointerGesture.panelStartY = mainCell.bounds.top - 4f
                            VrHudInput.Result()
                        } else if (mainCell.entry.id == "main:PROGRESS") {
                            pointerGesture.capture = VrHudInput.Capture.SEEK
                            pointerGesture.seekFraction = VrHudLayout.xToProgress(px / 1600f)
                            VrHudInput.Result(VrHudInput.Kind.SEEK_PREVIEW, progress = pointerGesture.seekFraction)
                        } else {
                            VrHudInput.Result(VrHudInput.Kind.CLICK, mainCell.entry.id)
                        }
                    }
                }
            } else {
                // An invisible pointer or a non-finite position drops any capture.
                pointerGesture.capture = VrHudInput.Capture.NONE
                VrHudInput.Result()
            }
        }

        // Range tracking survives only across continuous held, visible RANGE samples; anything
        // else cancels the range capture and the limit preview.
        if (result.kind != VrHudInput.Kind.RANGE || !pressed || !visible) {
            QuestControlBridge.cancelRangeCapture()
            VrScriptSyncBridge.endLimitPreview()
        }
        when (result.kind) {
            VrHudInput.Kind.WAKE -> showHudFeedback("播放面板", true)
            VrHudInput.Kind.CLICK -> {
                lastHudInteractionMs = SystemClock.elapsedRealtime()
                // Ids with the main: prefix name an OpenXrHudRenderer.Target constant; valueOf
                // throws IllegalArgumentException when no constant matches.
                if (result.id!!.startsWith("main:")) {
                    val target = OpenXrHudRenderer.Target.valueOf(result.id.removePrefix("main:"))
                    activateHudTarget(target)
                } else {
                    activateMenuAction(result.id)
                }
            }
            VrHudInput.Kind.SEEK_PREVIEW -> {
                lastHudInteractionMs = SystemClock.elapsedRealtime()
            }
            VrHudInput.Kind.SEEK_COMMIT -> {
                // Returning here skips persistResumeState and drawHud for this sample.
                val player = player ?: return
                val impl = player as G_2
                val duration = impl.O()
                // Unknown or empty duration: nothing to seek into.
                if (duration <= 0L || duration == -9223372036854775807L) return
                VrPlaybackMetrics.recordSeekStarted()
                impl.i0(if (preciseSeeking) q0_2.c else q0_2.d)
                (player as e_2).s(5, (duration * result.progress).toLong())
                showHudFeedback("已跳转")
            }
            VrHudInput.Kind.SLIDER -> {
                applyMenuValue(result.id!!, result.progress)
            }
            VrHudInput.Kind.RANGE -> {
                // The preview is keyed by the id's last path segment and stays active only while
                // the trigger is held and the pointer is visible.
                VrScriptSyncBridge.tickLimitPreview(result.id!!.substringAfterLast('/'), pressed && visible)
                // The third argument is true when progress2 is positive, and pressed tells the
                // bridge whether the drag is still going.
                QuestControlBridge.requestRange(
                    result.id,
                    result.progress,
                    result.progress2 > 0f,
                    pressed,
                )
                lastHudInteractionMs = SystemClock.elapsedRealtime()
            }
            VrHudInput.Kind.SCROLL -> {
                menuScroll = result.progress
                lastHudInteractionMs = SystemClock.elapsedRealtime()
            }
            VrHudInput.Kind.MOVE_PANEL -> {
                // Offsets are measured from a default origin picked by dock side and collapse
                // state. An expanded right-docked panel dragged to x = 1100 clamps to 1064, giving
                // deviceDx = 24.
                val panelX = if (deviceDockLeft) 40f else if (deviceCollapsed) 1448f else 1040f
                val panelY = if (deviceCollapsed) 350f else 144f
                deviceDx = result.progress.coerceIn(16f, if (deviceCollapsed) 1472f else 1064f) - panelX
                deviceDy = result.progress2.coerceIn(16f, if (deviceCollapsed) 680f else 388f) - panelY
                lastHudInteractionMs = SystemClock.elapsedRealtime()
                // Placement is saved only on release, not on every drag sample.
                if (!pressed) saveDevicePlacement()
            }
            else -> Unit
        }
        // Any gesture that held a capture and has now been released saves the resume state.
        if (wasActive && !pressed) persistResumeState()
        drawHud()
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode while keeping the layout
     * stable under them.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
