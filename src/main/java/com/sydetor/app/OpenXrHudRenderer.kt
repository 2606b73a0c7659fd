/*
 * Draws a playback HUD onto an Android Canvas: either a Surface that this class locks itself, or a
 * canvas the caller passes in. Each render call takes an immutable State snapshot and asks
 * VrHudLayout for a fresh VrHudScene from the menu fields. It then clears the canvas and paints
 * the transport bar, the main button grid, the collapsed device rail, the popup menu and the
 * pointer, in that order. The layer value selects which of these parts an instance paints, so one
 * HUD can be split across two planes. Every helper shares one Paint and sets its own style, color
 * and text size before drawing, and pointer fractions are scaled into a 1600 by 1280 pixel space.
 */
package com.sydetor.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Surface

/**
 * Without a surface, draw always returns false, but render still works on any canvas. Layer 0
 * paints every part. Layer 1 skips the device rail, and paints side-panel popups and the pointer
 * only when they are off the device plane. Layer 2 skips the transport bar and main buttons, and
 * paints only the device-plane parts.
 */
class OpenXrHudRenderer @JvmOverloads constructor(
    private val surface: Surface? = null,
    private val layer: Int = 0,
) {
    /**
     * Identifiers for HUD controls. The drawing code here matches cells by entry id strings such
     * as "main:PLAY_PAUSE", not by these constants.
     */
    enum class Target {
        PROGRESS, BACK_60, BACK_10, PLAY_PAUSE, FORWARD_10, FORWARD_60, SPEED, MUTE, RECENTER,
        IPD_DOWN, IPD_UP, HUD_DISTANCE, FORMAT, LOOP, HIDE, EXIT, ADVANCED, AUDIO, VOLUME,
        PREVIOUS, NEXT, DIRECTORY, FAVORITE, CINEMA, OSR, DEVICES
    }

    /**
     * One frame's worth of input. render scales pointerX and pointerY by 1600 and 1280, so 0.5,
     * 0.5 lands at pixel 800, 640. The defaulted menu and device fields are passed straight to
     * VrHudLayout.buildScene. axisOutputs is read by axis name in the OSR status popup.
     */
    data class State @JvmOverloads constructor(
        val title: String,
        val format: String,
        val positionMs: Long,
        val durationMs: Long,
        val playing: Boolean,
        val buffering: Boolean,
        val scriptSync: Boolean,
        val sourceKind: String,
        val rangeRequests: Long,
        val rangeJumps: Long,
        val bytesRead: Long,
        val firstByteMs: Long,
        val firstFrameMs: Long,
        val seekRecoveryMs: Long,
        val xrErrors: Long,
        val volumePercent: Int,
        val speed: Float,
        val controlMessage: String,
        val muted: Boolean,
        val pointerX: Float,
        val pointerY: Float,
        val pointerVisible: Boolean,
        val ipdOffsetMm: Float,
        val connectedDeviceCount: Int,
        val deviceWritesAccepted: Int,
        val deviceWriteFailures: Int,
        val projection: String,
        val stereo: String,
        val looping: Boolean,
        val menuPage: VrMenuPage = VrMenuPage.MAIN,
        val menuEntries: List<VrMenuEntry> = emptyList(),
        val menuScroll: Float = 0f,
        val transportVisible: Boolean = true,
        val deviceCollapsed: Boolean = false,
        val dockLeft: Boolean = false,
        val deviceDx: Float = 0f,
        val deviceDy: Float = 0f,
        val deviceMotionText: String = "待确认",
        val pressureText: String = "—",
        val temperatureText: String = "—",
        val axisOutputs: Map<String, Double> = emptyMap(),
        val pointerDevicePlane: Boolean = false,
    )

    companion object {
        // Delegates to VrHudLayout.xToProgress, the same layout object that positions the progress
        // track drawn by render.
        fun seekFraction(x: Float): Float = VrHudLayout.xToProgress(x)
    }

    /**
     * Overwritten at the start of every render with the state being drawn.
     */
    private var lastState: State? = null
    /**
     * Shared by every helper below. Each helper sets the style, color and text size it needs, so
     * no setting can be assumed to survive a helper call.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
    /**
     * Starts as the empty main-page layout and is replaced on each render, so code reading scene
     * gets the layout of the last frame drawn.
     */
    internal var scene: VrHudScene = VrHudLayout.buildScene(VrMenuPage.MAIN, emptyList(), 0f, true, false, false, 0f, 0f)
        private set

    /**
     * Locks the whole surface (a null dirty rect), renders and posts. Returns false when there is
     * no surface, the surface is no longer valid, or locking or rendering throws.
     */
    fun draw(state: State): Boolean {
        val s = surface ?: return false
        if (!s.isValid) return false
        var canvas: Canvas? = null
        return try {
            canvas = s.lockCanvas(null)
            render(canvas, state)
            true
        } catch (_: Throwable) {
            false
        } finally {
            // canvas stays null if lockCanvas threw, so nothing is unlocked in that case. A
            // failing render still posts and releases the surface. Errors while posting are
            // swallowed so the finally block cannot replace the return value.
            if (canvas != null) {
                try { s.unlockCanvasAndPost(canvas) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * The order of the steps below sets the stacking: the popup covers the buttons, and the
     * pointer is drawn on top of everything.
     */
    fun render(canvas: Canvas, state: State) {
        lastState = state
        // The scene is rebuilt from the state on every frame rather than kept. Changes to page,
        // scroll, dock side or drag offsets therefore show on the very next call.
        scene = VrHudLayout.buildScene(state.menuPage, state.menuEntries, state.menuScroll, state.transportVisible, state.deviceCollapsed, state.dockLeft, state.deviceDx, state.deviceDy)
        // CLEAR mode wipes the canvas to fully transparent, so areas outside the drawn panels stay
        // see-through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        paint.style = Paint.Style.FILL

        if (state.transportVisible && layer != 2) {
            val control = VrHudLayout.controlBarRect
            box(canvas, control, VrHudTheme.colorNight, 24f); outline(canvas, control, VrHudTheme.colorSlate, 24f)
            val duration = state.durationMs.coerceAtLeast(1)
            // Duration was raised to at least 1 ms so that a zero duration cannot divide by zero.
            // For position 30000 and duration 120000 the ratio is 0.25, and a position past the
            // end clamps to 1.
            val progressRatio = (state.positionMs.toDouble() / duration).toFloat().coerceIn(0f, 1f)
            track(canvas, VrHudLayout.progressRect, progressRatio, true)
            text(canvas, time(state.positionMs), VrHudRect(500f, 1080f, 602f, 1130f), 24f, VrHudTheme.colorMist)
            text(canvas, time(state.durationMs), VrHudRect(1248f, 1080f, 1352f, 1130f), 24f, VrHudTheme.colorMist)
            // A non-empty control message takes the title's place on the line above the bar.
            text(canvas, state.controlMessage.ifEmpty { state.title }, VrHudRect(260f, 1012f, 1340f, 1052f), 25f, VrHudTheme.colorMist)
        }

        if (layer != 2) {
            // The progress entry is skipped because the track above stands in for it. Entries
            // prefixed "device:" are painted by the rail and the popup navigation. While the rail
            // is collapsed, any cell whose centre falls inside it is left to drawDeviceRail.
            scene.main.filterNot { it.entry.id == "main:PROGRESS" || it.entry.id.startsWith("device:") || (state.deviceCollapsed && VrHudLayout.dragPanelRect(state.deviceDx, state.deviceDy, state.dockLeft).contains(it.bounds.centerX(), it.bounds.centerY())) }.forEach { drawMainButton(canvas, it, state) }
        }
        val hasSidePanel = VrHudLayout.hasSidePanel(state.menuPage)
        // The collapsed rail belongs to the device plane, so layer 1 never paints it.
        if (state.deviceCollapsed && layer != 1) drawDeviceRail(canvas, state)
        // A popup with a side panel goes to layer 2, and a full popup goes to layer 1. Layer 0
        // paints the popup in either case.
        if (scene.popup != null && (layer == 0 || (hasSidePanel && layer == 2) || (!hasSidePanel && layer == 1))) drawPopup(canvas, state)

        // The device-plane rectangle is the rail when collapsed, the side panel when the page has
        // one, and null otherwise. With null, layer 0 treats the pointer as off the plane.
        val panelRect = if (state.deviceCollapsed) VrHudLayout.dragPanelRect(state.deviceDx, state.deviceDy, state.dockLeft)
        else if (hasSidePanel) VrHudLayout.devicePanelRect(state.deviceDx, state.deviceDy, state.dockLeft) else null
        // Only layer 0 derives the pointer's plane from geometry. The split layers rely on
        // state.pointerDevicePlane as supplied by the caller.
        val pointerInDevicePlane =
            if (layer == 0) panelRect?.contains(state.pointerX * 1600f, state.pointerY * 1280f) == true
            else state.pointerDevicePlane
        // Layer 1 draws the pointer only off the device plane and layer 2 only on it. For a given
        // state, two split layers therefore never both show it.
        if (state.pointerVisible && (layer == 0 || (pointerInDevicePlane && layer == 2) || (!pointerInDevicePlane && layer == 1))) {
            // This is the same fraction-to-pixel scaling that every hover test in this class uses.
            val px = state.pointerX * 1600f
            val py = state.pointerY * 1280f
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f; paint.color = Color.WHITE
            canvas.drawCircle(px, py, 12f, paint)
            paint.style = Paint.Style.FILL; paint.color = VrHudTheme.colorTealBright
            canvas.drawCircle(px, py, 5f, paint)
            // Hover labels appear only on the main page. The first main cell under the pointer
            // wins, the progress bar is excluded, and a disabled entry gets a suffix after its
            // label.
            if (state.menuPage == VrMenuPage.MAIN) {
                scene.main.firstOrNull { it.bounds.contains(px, py) && it.entry.id != "main:PROGRESS" }?.let { hovered ->
                    text(canvas, hovered.entry.label + if (!hovered.entry.enabled) "（待接入）" else "", VrHudRect(px - 180f, py - 90f, px + 180f, py - 50f), 21f, Color.WHITE)
                }
            }
        }
    }

    /**
     * Paints one grid cell in three parts: an optional background, an icon centred 14 px above the
     * cell centre, and a label in the bottom 28 px.
     */
    private fun drawMainButton(canvas: Canvas, cell: VrHudCell, state: State) {
        val r = cell.bounds; val enabled = cell.entry.enabled
        // Hover requires the entry to be enabled, so disabled cells never highlight.
        val hover = enabled && state.pointerVisible && r.contains(state.pointerX * 1600f, state.pointerY * 1280f)
        // Stripping both prefixes lets ids like "main:VOLUME" or "page:AUDIO" reach icon and the
        // label switch as plain names.
        val id = cell.entry.id.removePrefix("main:").removePrefix("page:")
        val estopButton = cell.entry.id == "remote:enhancer:estop"
        // A page button is marked as the active parent while one of its child pages is open. The
        // match compares the parent page's enum name with the stripped id.
        val activeParent = cell.entry.id.startsWith("page:") && state.menuPage != VrMenuPage.MAIN && VrHudLayout.parentPageOf(state.menuPage).name == id

        // The OSR unlock cell draws only a background and a status word chosen by enabled. It
        // returns before the icon and label steps.
        if (cell.entry.id == "osr:unlock") {
            box(canvas, r, if (hover) VrHudTheme.colorSteel else VrHudTheme.colorPanel, 12f)
            text(canvas, if (cell.entry.enabled) "解锁OSR" else "未急停", r, 23f, if (cell.entry.enabled) VrHudTheme.colorTealBright else VrHudTheme.colorDisabled)
            return
        }

        // A cell gets a background only when it is the stop button, the active parent, or hovered.
        // All other cells show just their icon and label over the transparent canvas.
        if (estopButton) box(canvas, r, if (hover) Color.rgb(103, 45, 52) else VrHudTheme.colorMaroon, 12f)
        else if (activeParent || hover) box(canvas, r, if (hover) VrHudTheme.colorSteel else VrHudTheme.colorTealDeep, 12f)

        // Play/pause gets a filled disc behind its icon. The icon is then drawn in the night color
        // so it reads as a cut-out.
        if (id == "PLAY_PAUSE") { paint.color = if (hover) Color.rgb(122, 235, 223) else VrHudTheme.colorTealBright; canvas.drawCircle(r.centerX(), r.centerY() - 14f, 34f, paint) }
        icon(canvas, if (estopButton) "ESTOP" else id, r.centerX(), r.centerY() - 14f, 24f,
            if (id == "PLAY_PAUSE") VrHudTheme.colorNight else if (estopButton) VrHudTheme.colorCoral else if (activeParent) VrHudTheme.colorTealBright else Color.WHITE,
            state.playing, state.muted
        )
        // Play/pause, volume and speed show live state instead of the entry label. Buffering takes
        // priority over playing, and a speed of 1.5 shows as "1.50x".
        val label = when (id) {
            "PLAY_PAUSE" -> if (state.buffering) "缓冲中" else if (state.playing) "暂停" else "播放"
            "VOLUME" -> if (state.muted) "已静音" else "${state.volumePercent}%"
            "SPEED" -> "%.2fx".format(state.speed)
            else -> cell.entry.label
        }
        text(canvas, label, VrHudRect(r.left, r.bottom - 29f, r.right, r.bottom - 1f), 24f,
            if (estopButton) VrHudTheme.colorCoral else if (activeParent) VrHudTheme.colorTealBright else Color.WHITE
        )
    }

    /**
     * Draws the open menu from scene.popup and scene.viewport, and draws nothing if either is
     * null. Scrollable cells are clipped to the viewport. Navigation buttons and the scroll bar
     * are drawn afterwards, outside that clip.
     */
    private fun drawPopup(canvas: Canvas, state: State) {
        val popup = scene.popup ?: return
        val viewport = scene.viewport ?: return
        val outerRadius = 24f

        box(canvas, popup, VrHudTheme.colorNight, outerRadius)
        outline(canvas, popup, VrHudTheme.colorSlate, outerRadius)
        val hasSidePanel = VrHudLayout.hasSidePanel(state.menuPage)
        // Side-panel pages are narrow, so they get compact status blocks instead of the full-width
        // title and divider.
        if (hasSidePanel) {
            // 二级页面绘制紧凑状态区。
            if (VrHudLayout.parentPageOf(state.menuPage) == VrMenuPage.ENHANCER) {
                // The layout has two columns. Pressure takes 224 px starting 20 px in. After an 18
                // px gap, temperature runs to 20 px from the right edge.
                val column = 224f
                val pressureRect = VrHudRect(popup.left + 20f, popup.top + 254f, popup.left + 20f + column, popup.top + 290f)
                text(canvas, "气压 · 设备原始刻度", pressureRect, 20f, VrHudTheme.colorMist, false)
                text(canvas, "温度 · 管路", VrHudRect(popup.left + 20f + column + 18f, popup.top + 254f, popup.right - 20f, popup.top + 290f), 20f, VrHudTheme.colorMist, false)
                text(canvas, state.pressureText, VrHudRect(popup.left + 20f, popup.top + 290f, popup.left + 20f + column, popup.top + 352f), 38f, Color.WHITE, false)
                text(canvas, state.temperatureText, VrHudRect(popup.left + 20f + column + 18f, popup.top + 290f, popup.right - 20f, popup.top + 352f), 38f, Color.WHITE, false)
            }
            // Six fixed axes are listed 21 px apart, starting 274 px below the popup top. Each row
            // has a name, a bar and a percent.
            if (state.menuPage == VrMenuPage.OSR_STATUS) {
                val left = popup.left + 20f
                val right = popup.right - 20f
                text(canvas, "最近指令 · 非位置回报", VrHudRect(left, popup.top + 242f, right, popup.top + 270f), 19f, VrHudTheme.colorMist, false)
                listOf("L0", "L1", "L2", "R0", "R1", "R2").forEachIndexed { index, axis ->
                    val y = popup.top + 274f + index * 21f
                    // An axis missing from axisOutputs keeps an empty bar and shows a dash instead
                    // of a number.
                    val value = state.axisOutputs[axis]
                    text(canvas, axis, VrHudRect(left, y, popup.left + 64f, y + 22f), 18f, VrHudTheme.colorMist, false)
                    val barLeft = popup.left + 80f
                    val barRect = VrHudRect(barLeft, y + 6f, popup.right - 108f, y + 16f)
                    box(canvas, barRect, VrHudTheme.colorPanel, 4f)
                    value?.let {
                        // Outputs are read on a 0 to 100 scale and clamped for the bar. A value of
                        // 42.7 fills 42.7% of the bar and is labelled "42%", because toInt
                        // truncates.
                        val fraction = (it / 100.0).toFloat().coerceIn(0f, 1f)
                        box(canvas, VrHudRect(barLeft, y + 6f, barLeft + barRect.width() * fraction, y + 16f), VrHudTheme.colorTealBright, 4f)
                    }
                    text(canvas, value?.let { "${it.toInt()}%" } ?: "—", VrHudRect(popup.right - 96f, y, right, y + 22f), 18f, Color.WHITE)
                }
            }
        } else {
            // Full-width pages get a 1 px vertical divider at x 436, with the page title across
            // the top.
            paint.color = Color.rgb(47, 57, 63); canvas.drawRect(436f, 164f, 437f, 800f, paint)
            text(canvas, state.menuPage.title, VrHudRect(196f, 84f, 1108f, 144f), 32f, Color.WHITE, false)
        }

        // save and restore bracket the clip so that it applies only to the scrolled cells.
        canvas.save()
        canvas.clipRect(viewport.left, viewport.top, viewport.right, viewport.bottom)
        // Cells whose visibleBounds is null are skipped. The rest are drawn at full bounds and
        // trimmed by the clip.
        scene.cells.forEach { cell ->
            if (cell.visibleBounds == null) return@forEach
            val e = cell.entry; val r = cell.bounds
            // Hover uses cell.hit rather than bounds.contains, so hit testing follows whatever
            // rule the cell defines.
            val hover = e.enabled && state.pointerVisible && cell.hit(state.pointerX * 1600f, state.pointerY * 1280f)
            when (e.kind) {
                VrMenuKind.SECTION -> {
                    paint.color = Color.rgb(67, 70, 77); canvas.drawRect(r.left, r.bottom - 2f, r.right, r.bottom, paint)
                    text(canvas, e.label, r, 26f, Color.WHITE, false)
                }
                VrMenuKind.BUTTON -> {
                    // Background precedence is disabled, then hover, then selected, then the plain
                    // panel. A selected cell keeps its teal outline even while hovered.
                    val color = if (!e.enabled) VrHudTheme.colorInk else if (hover) VrHudTheme.colorSteel else if (e.selected) VrHudTheme.colorTealDeep else VrHudTheme.colorPanel
                    // This value is passed as text's center flag. Buttons with a non-empty row get
                    // centred labels, and the others are left-aligned.
                    val centered = e.row.isNotEmpty()
                    box(canvas, r, color, 12f)
                    if (e.selected) outline(canvas, r, VrHudTheme.colorTealBright, 12f) else if (hover) outline(canvas, r, VrHudTheme.colorSlate, 12f)
                    // Text color precedence is disabled, then any id ending in ":estop", then
                    // selected, then white.
                    val textColor = if (!e.enabled) VrHudTheme.colorDisabled else if (e.id.endsWith(":estop")) VrHudTheme.colorCoral else if (e.selected) VrHudTheme.colorTealBright else Color.WHITE
                    text(canvas, e.label, VrHudRect(r.left + 16f, r.top, r.right - 16f, r.bottom), 28f, textColor, centered)
                }
                VrMenuKind.SLIDER -> {
                    if (hover) box(canvas, r, VrHudTheme.colorSteel, 10f)
                    text(canvas, e.label, VrHudRect(r.left + 16f, r.top + 6f, r.right - 140f, r.top + 48f), 28f,
                        if (e.enabled) Color.WHITE else VrHudTheme.colorDisabled, false)
                    text(canvas, e.valueText, VrHudRect(r.right - 136f, r.top + 6f, r.right - 12f, r.top + 48f), 26f,
                        if (e.enabled) VrHudTheme.colorTealBright else VrHudTheme.colorDisabled)
                    // The track rectangle comes from VrHudLayout.sliderTrackRect for this cell.
                    // The value is clamped to 0..1 before filling.
                    track(canvas, VrHudLayout.sliderTrackRect(cell), e.value.coerceIn(0f, 1f), e.enabled)
                }
                VrMenuKind.RANGE -> {
                    val track = VrHudLayout.sliderTrackRect(cell)
                    // Both knob positions are measured from the track's left x coordinate in pixels.
                    val trackLeft = track.left
                    text(canvas, e.label, VrHudRect(r.left + 16f, r.top + 4f, r.left + 160f, r.top + 46f), 26f, Color.WHITE, false)
                    text(canvas, "${(e.value * 100f).toInt()}% 至 ${(e.upper * 100f).toInt()}%", VrHudRect(r.left + 160f, r.top + 4f, r.right - 16f, r.top + 46f), 26f, VrHudTheme.colorTealBright)
                    // 范围滑块直接绘制两个端点和之间的填充。
                    val lowX = trackLeft + track.width() * e.value
                    // Example: for a 400 px track starting at x 100, with value 0.25 and upper
                    // 0.75, the knobs sit at x 200 and x 400. The teal fill spans between them.
                    val highX = trackLeft + track.width() * e.upper
                    box(canvas, VrHudRect(trackLeft, track.centerY() - 4f, track.right, track.centerY() + 4f), VrHudTheme.colorPanel, 4f)
                    box(canvas, VrHudRect(lowX, track.centerY() - 4f, highX, track.centerY() + 4f), VrHudTheme.colorTealBright, 4f)
                    paint.color = if (e.enabled) Color.WHITE else VrHudTheme.colorDisabled
                    canvas.drawCircle(lowX, track.centerY(), 16f, paint)
                    canvas.drawCircle(highX, track.centerY(), 16f, paint)
                }
                VrMenuKind.NOTICE -> {
                    box(canvas, r, VrHudTheme.colorInk, 12f)
                    // 强调的状态说明在左侧绘制一条竖线，正文按宽度最多换成两行。
                    val accent = e.id.contains("fill-state") || e.id.contains("notice:osr")
                    if (accent) box(canvas, VrHudRect(r.left, r.top + 14f, r.left + 3f, r.bottom - 14f), VrHudTheme.colorTealBright, 2f)
                    wrappedText(canvas, e.label, VrHudRect(r.left + 12f, r.top + 2f, r.right - 12f, r.bottom - 2f), 24f, if (accent) VrHudTheme.colorSnow else VrHudTheme.colorMist)
                }
                else -> Unit
            }
        }
        canvas.restore()

        // 左侧导航按钮在裁剪区域之外单独绘制。
        scene.navigation.forEach { nav ->
            val hover = nav.entry.enabled && state.pointerVisible && nav.bounds.contains(state.pointerX * 1600f, state.pointerY * 1280f)
            // The stop entry is matched by exact id. Its background is always maroon, and its text
            // is coral unless it is disabled.
            val critical = nav.entry.id == "remote:enhancer:estop"
            val statusArea = nav.entry.row == "state"
            // Navigation buttons get a background only when critical, hovered, selected, or in the
            // "state" row. All others show only their label.
            if (critical || hover || nav.entry.selected || statusArea) {
                box(canvas, nav.bounds, if (critical) VrHudTheme.colorMaroon else if (hover) VrHudTheme.colorSteel else if (nav.entry.selected) VrHudTheme.colorTealDeep else VrHudTheme.colorPanel, 12f)
            }
            // Selected entries also get a 3 px teal underline, inset 18 px from each side.
            if (nav.entry.selected) box(canvas, VrHudRect(nav.bounds.left + 18f, nav.bounds.bottom - 4f, nav.bounds.right - 18f, nav.bounds.bottom - 1f), VrHudTheme.colorTealBright, 2f)
            // The drag handle shows a grip of three rows by two columns of dots, spaced 8 px
            // apart, near its right edge.
            if (nav.entry.id == "device:drag") {
                paint.color = VrHudTheme.colorMist; paint.style = Paint.Style.FILL
                repeat(3) { row -> repeat(2) { column -> canvas.drawCircle(nav.bounds.right - 18f + column * 8, nav.bounds.centerY() - 8f + row * 8, 2f, paint) } }
            }
            text(canvas, nav.entry.label, nav.bounds, 26f,
                if (!nav.entry.enabled) VrHudTheme.colorDisabled
                else if (critical) VrHudTheme.colorCoral
                else if (nav.entry.selected) VrHudTheme.colorTealBright else Color.WHITE
            )
        }
        // The scroll track and thumb appear only when there is something to scroll.
        if (scene.maxScroll > 0f) {
            scene.scrollTrack?.let { box(canvas, it, VrHudTheme.colorPanel, 10f) }
            scene.scrollThumb?.let { box(canvas, it, Color.rgb(124, 131, 143), 10f) }
            if (!hasSidePanel) {
                // The scroll position is shown as a whole percent: scroll 150 of maxScroll 600
                // gives 25. maxScroll is positive inside this branch, so there is no division by
                // zero.
                val percent = (scene.scroll / scene.maxScroll * 100f).toInt()
                text(canvas, "$percent% · 拖动内容或使用摇杆滚动", VrHudRect(644f, 736f, 1180f, 800f), 24f, VrHudTheme.colorMist)
            }
        }
    }

    /**
     * Paints the collapsed device panel at the rectangle derived from the drag offsets and dock
     * side. It draws a connection dot, the status texts, and then the unlock, dock and stop
     * controls taken from scene.main.
     */
    private fun drawDeviceRail(canvas: Canvas, state: State) {
        val rect = VrHudLayout.dragPanelRect(state.deviceDx, state.deviceDy, state.dockLeft)
        val left = rect.left; val top = rect.top; val right = rect.right
        val cx = rect.centerX()
        box(canvas, rect, VrHudTheme.colorNight, 22f)
        // Any positive device count counts as connected and turns the dot teal.
        val connected = state.connectedDeviceCount > 0
        paint.color = if (connected) VrHudTheme.colorTealBright else VrHudTheme.colorMist
        canvas.drawCircle(cx, top + 30f, 6f, paint)
        text(canvas, "展开", VrHudRect(left + 8f, top + 48f, right - 8f, top + 104f), 24f, Color.WHITE)
        text(canvas, if (connected) "已连接" else "未连接", VrHudRect(left + 4f, top + 124f, right - 4f, top + 168f), 21f,
            VrHudTheme.colorMist)
        text(canvas, state.deviceMotionText, VrHudRect(left + 4f, top + 178f, right - 4f, top + 222f), 24f, VrHudTheme.colorTealBright)
        text(canvas, "气压 raw", VrHudRect(left + 4f, top + 226f, right - 4f, top + 248f), 18f, VrHudTheme.colorMist)
        text(canvas, state.pressureText.trim(), VrHudRect(left + 4f, top + 248f, right - 4f, top + 276f), 24f, Color.WHITE)
        text(canvas, "温度", VrHudRect(left + 4f, top + 278f, right - 4f, top + 300f), 18f, VrHudTheme.colorMist)
        text(canvas, state.temperatureText, VrHudRect(left + 4f, top + 300f, right - 4f, top + 330f), 21f, Color.WHITE)
        // Only cells whose centre lies inside the rail are drawn here. These are the same cells
        // that render filtered out of the main grid while the rail is collapsed.
        scene.main.filter { it.entry.id == "osr:unlock" && rect.contains(it.bounds.centerX(), it.bounds.centerY()) }
            .forEach { drawMainButton(canvas, it, state) }
        // The dock cell gets only a label, naming the side opposite the current dock. It is not
        // checked against the rail's position.
        scene.main.filter { it.entry.id == "device:dock" }.forEach { text(canvas, if (state.dockLeft) "移至右" else "移至左", it.bounds, 22f, Color.WHITE) }
        scene.main.filter { it.entry.id == "remote:enhancer:estop" && rect.contains(it.bounds.centerX(), it.bounds.centerY()) }
            .forEach { drawMainButton(canvas, it, state) }
    }

    /**
     * Draws an icon centred at x, y for the given id; ids without a branch draw nothing. Shapes
     * are written as offsets around the centre, so moving the centre moves the whole icon.
     */
    private fun icon(
        canvas: Canvas, id: String, x: Float, y: Float, size: Float,
        color: Int, playing: Boolean, muted: Boolean,
    ) {
        paint.color = color
        paint.strokeWidth = 3f
        // The default is a 3 px stroke. Branches that need solid shapes switch to FILL themselves.
        paint.style = Paint.Style.STROKE
        when (id) {
            "DEVICES" -> {
                canvas.drawRoundRect(RectF(x - 23f, y - 20f, x - 3f, y), 4f, 4f, paint)
                canvas.drawRoundRect(RectF(x + 3f, y, x + 23f, y + 20f), 4f, 4f, paint)
                line(canvas, x, y, -13f, 0f, -13f, 11f)
                line(canvas, x, y, -13f, 11f, 3f, 11f)
                line(canvas, x, y, 13f, 0f, 13f, -11f)
                line(canvas, x, y, 13f, -11f, -3f, -11f)
            }
            "PLAYBACK", "ADVANCED" -> { paint.style = Paint.Style.FILL; listOf(-16f, 0f, 16f).forEach { canvas.drawCircle(x + it, y, 3.5f, paint) } }
            "AUDIO" -> {
                line(canvas, x, y, -18f, -11f, -18f, 11f)
                line(canvas, x, y, -6f, -21f, -6f, 21f)
                line(canvas, x, y, 6f, -15f, 6f, 15f)
                line(canvas, x, y, 18f, -7f, 18f, 7f)
            }
            "OSR" -> {
                val path = Path()
                path.moveTo(x - 26f, y)
                path.lineTo(x - 16f, y)
                path.lineTo(x - 8f, y - 20f)
                path.lineTo(x + 4f, y + 20f)
                path.lineTo(x + 13f, y - 8f)
                path.lineTo(x + 19f, y)
                path.lineTo(x + 26f, y)
                canvas.drawPath(path, paint)
            }
            "VOLUME" -> {
                val path = Path()
                path.moveTo(x - 22f, y - 9f); path.lineTo(x - 10f, y - 9f); path.lineTo(x + 2f, y - 21f); path.lineTo(x + 2f, y + 21f); path.lineTo(x - 10f, y + 9f); path.lineTo(x - 22f, y + 9f); path.close()
                canvas.drawPath(path, paint)
                if (muted) { line(canvas, x, y, 10f, -10f, 26f, 10f); line(canvas, x, y, 10f, 10f, 26f, -10f) }
                else { canvas.drawArc(RectF(x - 10f, y - 23f, x + 28, y + 23f), -65f, 130f, false, paint); canvas.drawArc(RectF(x - 2f, y - 14f, x + 17, y + 14f), -65f, 130f, false, paint) }
            }
            "PREVIOUS", "NEXT" -> { val d = if (id == "NEXT") 1f else -1f; triangle(canvas, x, y, d, color); paint.style = Paint.Style.STROKE; line(canvas, x, y, 22f * d, -20f, 22f * d, 20f) }
            "DIRECTORY" -> { canvas.drawRoundRect(RectF(x - 24f, y - 13, x + 24f, y + 21), 4f, 4f, paint); line(canvas, x, y, -24f, -13f, -24f, -22f); line(canvas, x, y, -24f, -22f, -2f, -22f); line(canvas, x, y, -2f, -22f, 4f, -13f) }
            "FAVORITE" -> { val p = Path(); p.moveTo(x, y + 22f); p.cubicTo(x - 46f, y - 8f, x - 15f, y - 35f, x, y - 15f); p.cubicTo(x + 15f, y - 35f, x + 46f, y - 8f, x, y + 22f); canvas.drawPath(p, paint) }
            "CINEMA" -> { canvas.drawRect(x - 25f, y - 20, x + 25f, y + 12, paint); line(canvas, x, y, 0f, 12f, 0f, 24f); line(canvas, x, y, -14f, 24f, 14f, 24f) }
            "RECENTER" -> { canvas.drawCircle(x, y, 17f, paint); line(canvas, x, y, -26f, 0f, -8f, 0f); line(canvas, x, y, 8f, 0f, 26f, 0f); line(canvas, x, y, 0f, -26f, 0f, -8f); line(canvas, x, y, 0f, 8f, 0f, 26f) }
            "ENHANCER" -> { line(canvas, x, y, -22f, -14f, 22f, -14f); line(canvas, x, y, -22f, 14f, 22f, 14f); canvas.drawCircle(x - 8, y - 14f, 6f, paint); canvas.drawCircle(x + 10, y + 14f, 6f, paint) }
            "SPEED" -> { canvas.drawArc(RectF(x - 23f, y - 23f, x + 23f, y + 23f), 150f, 240f, false, paint); line(canvas, x, y, 0f, 3f, 15f, -15f); canvas.drawCircle(x, y + 3, 4f, paint) }
            "PLAY_PAUSE" -> { paint.style = Paint.Style.FILL; if (playing) { canvas.drawRect(x - 13f, y - 20f, x - 4f, y + 20f, paint); canvas.drawRect(x + 4f, y - 20f, x + 13f, y + 20f, paint) } else triangle(canvas, x, y, 1f, color) }
            "BACK_10", "FORWARD_10" -> {
                // d flips the chevrons: -1 points both left for BACK_10 and 1 points both right
                // for FORWARD_10. The two chevrons sit 9 px on either side of the centre.
                val d = if (id == "BACK_10") -1f else 1f
                listOf(-9f, 9f).forEach { dx ->
                    val pp = Path(); pp.moveTo(x + dx - d * 7f, y - 14f); pp.lineTo(x + dx + d * 7f, y); pp.lineTo(x + dx - d * 7f, y + 14f); canvas.drawPath(pp, paint)
                }
            }
            "FORMAT" -> {
                canvas.drawRoundRect(RectF(x - 23f, y - 17f, x + 23f, y + 17f), 5f, 5f, paint)
                line(canvas, x, y, -8f, 23f, 8f, 23f)
                line(canvas, x, y, 0f, 17f, 0f, 23f)
            }
            "ESTOP" -> { canvas.drawRoundRect(RectF(x - 20f, y - 20f, x + 20f, y + 20f), 5f, 5f, paint); paint.style = Paint.Style.FILL; canvas.drawRect(x - 9f, y - 9f, x + 9f, y + 9f, paint) }
            "EXIT" -> {
                line(canvas, x, y, -23f, 0f, -7f, -14f)
                line(canvas, x, y, -23f, 0f, -7f, 14f)
                line(canvas, x, y, -23f, 0f, 6f, 0f)
                line(canvas, x, y, 12f, -17f, 24f, -17f)
                line(canvas, x, y, 12f, 0f, 24f, 0f)
                line(canvas, x, y, 12f, 17f, 24f, 17f)
            }
            "HIDE" -> { val p = Path(); p.moveTo(x - 17f, y - 7); p.lineTo(x, y + 10); p.lineTo(x + 17f, y - 7); canvas.drawPath(p, paint) }
        }
        // Leaves the shared paint in FILL after branches that switched it to STROKE.
        paint.style = Paint.Style.FILL
    }

    /**
     * Offsets both endpoints by the icon origin, so icon shapes can be written in relative
     * coordinates.
     */
    private fun line(canvas: Canvas, ox: Float, oy: Float, x1: Float, y1: Float, x2: Float, y2: Float) {
        canvas.drawLine(ox + x1, oy + y1, ox + x2, oy + y2, paint)
    }

    /**
     * Filled triangle that points right for direction 1 and left for -1. Its tip is 18 px past the
     * centre and its base 13 px behind it. It leaves the paint in FILL, so callers that need a
     * stroke must reset the style.
     */
    private fun triangle(canvas: Canvas, x: Float, y: Float, direction: Float, color: Int) {
        paint.color = color; paint.style = Paint.Style.FILL
        val p = Path(); p.moveTo(x - 13f * direction, y - 20f); p.lineTo(x + 18f * direction, y); p.lineTo(x - 13f * direction, y + 20f); p.close(); canvas.drawPath(p, paint)
    }

    /**
     * Wraps text greedily, one character at a time, into at most two lines placed 29 px apart
     * inside a notice cell.
     */
    private fun wrappedText(canvas: Canvas, value: String, r: VrHudRect, size: Float, color: Int) {
        paint.textSize = size
        val lines = mutableListOf<String>()
        var current = ""
        // A newline forces a break, so consecutive newlines add empty lines.
        value.forEach { char ->
            if (char == '\n') { lines += current; current = "" }
            else {
                // A character starts a new line when adding it would exceed the width less 12 px.
                // The isNotEmpty check stops a single over-wide character from producing empty
                // lines.
                if (paint.measureText(current + char) > r.width() - 12f && current.isNotEmpty()) { lines += current; current = "" }
                current += char
            }
        }
        // Keeps the unfinished last line, but drops a trailing empty one.
        if (current.isNotEmpty()) lines += current
        // Only two lines are shown. When more exist, the second loses its last character to make
        // room for an ellipsis. Each line still goes through text, which truncates further if it
        // is too wide.
        lines.take(2).forEachIndexed { index, part ->
            val display = if (index == 1 && lines.size > 2) part.dropLast(1) + "…" else part
            text(canvas, display, VrHudRect(r.left + 6f, r.top + 8f + index * 29f, r.right - 6f, r.top + 37f + index * 29f), size, color, false)
        }
    }

    private fun outline(canvas: Canvas, r: VrHudRect, color: Int, radius: Float) {
        paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f
        paint.color = color
        // Insetting by 1 px keeps the 1.5 px stroke, which is centred on the path, within the
        // rectangle.
        val inset = 1f
        canvas.drawRoundRect(RectF(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset), radius, radius, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Sets FILL itself, so it draws correctly even right after a stroke helper.
     */
    private fun box(canvas: Canvas, r: VrHudRect, color: Int, radius: Float) {
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawRoundRect(RectF(r.left, r.top, r.right, r.bottom), radius, radius, paint)
    }

    /**
     * Draws a single line of text, vertically centred in the rectangle. It is centred horizontally
     * unless center is false, in which case it starts at the left edge.
     */
    private fun text(canvas: Canvas, content: String, r: VrHudRect, size: Float, color: Int, center: Boolean = true) {
        paint.style = Paint.Style.FILL; paint.color = color; paint.textSize = size; paint.isFakeBoldText = false
        var shown = content
        // Text that is too wide loses one character at a time until it plus an ellipsis fits. If
        // even the ellipsis alone is too wide, the loop empties the string and only the ellipsis
        // is drawn.
        if (paint.measureText(shown) > r.width()) { while (shown.isNotEmpty() && paint.measureText("$shown…") > r.width()) shown = shown.dropLast(1); shown += "…" }
        val m = paint.fontMetrics
        // The baseline is the rect centre minus half of ascent plus descent. With ascent -22 and
        // descent 6, it sits 8 px below the centre, which centres the glyph box.
        canvas.drawText(shown, if (center) r.centerX() - paint.measureText(shown) * 0.5f else r.left, r.centerY() - (m.ascent + m.descent) * 0.5f, paint)
    }

    /**
     * Draws an 8 px grey groove, then a fill from the left edge to value times width, then a knob
     * at the fill end. Disabled tracks get a grey fill and a smaller knob. value is not clamped
     * here.
     */
    private fun track(canvas: Canvas, r: VrHudRect, value: Float, enabled: Boolean) {
        box(canvas, VrHudRect(r.left, r.centerY() - 4f, r.right, r.centerY() + 4f), Color.rgb(83, 87, 96), 4f)
        val fill = r.left + r.width() * value
        box(canvas, VrHudRect(r.left, r.centerY() - 4f, fill, r.centerY() + 4f), if (enabled) VrHudTheme.colorTealBright else VrHudTheme.colorDisabled, 4f)
        paint.color = if (enabled) Color.WHITE else VrHudTheme.colorDisabled; canvas.drawCircle(fill, r.centerY(), if (enabled) 11f else 8f, paint)
    }

    /**
     * Formats milliseconds as mm:ss below an hour and h:mm:ss from an hour on. Negative input
     * shows as 00:00.
     */
    private fun time(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        // For example, 3725000 ms is 3725 s and gives 1:02:05, while 65000 ms gives 01:05. Minutes
        // wrap modulo 60 only in the hour form.
        return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60)
        else "%02d:%02d".format(total / 60, total % 60)
    }
}
