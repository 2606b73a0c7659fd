/*
 * Lays out the VR head-up menu as clickable cells on a 1600-unit-wide canvas, turning a menu page
 * and its entries into a VrHudScene. buildScene always builds the fixed cells first: the bottom
 * control bar and the narrow drag panel. It then returns those cells alone for MAIN, passes pages
 * under DEVICES, OSR or ENHANCER to buildSidePanelScene, or lays out a centered settings panel.
 * Both layout paths stack entries into a virtual column, clamp the requested scroll, shift and
 * clip cells to a content box, and size a scrollbar thumb from the same numbers. The public
 * helpers at the end map pointer x positions back to progress fractions, using the same rectangles
 * the scene is built from.
 */
package com.sydetor.app

internal object VrHudLayout {
    /**
     * Band that encloses the bottom bar built in mainCells, whose buttons span x 256–1328 and y
     * 1142–1244, and also encloses the progress strip.
     */
    val controlBarRect: VrHudRect = VrHudRect(240.0f, 1060.0f, 1360.0f, 1260.0f)
    /**
     * The progress strip is 630 wide. The main:PROGRESS cell and xToProgress both use it, so the
     * hit area and the value mapping agree.
     */
    val progressRect: VrHudRect = VrHudRect(610.0f, 1080.0f, 1240.0f, 1130.0f)

    /**
     * scrollPx is the requested offset. It is clamped to the page's range, and non-finite values
     * become 0, so callers can pass an unbounded value and read the clamped one back from the
     * scene. The panel offsets are clamped inside dragPanelRect and devicePanelRect.
     */
    fun buildScene(page: VrMenuPage, entries: List<VrMenuEntry>, scrollPx: Float, showMainControls: Boolean, showDevicePanel: Boolean, dockLeft: Boolean, panelOffsetX: Float, panelOffsetY: Float): VrHudScene {
        val mainCells = if (showMainControls) mainCells() else emptyList<VrHudCell>()
        val panelCells = if (showDevicePanel) devicePanelCells(panelOffsetX, panelOffsetY, dockLeft) else emptyList<VrHudCell>()
        val fixedCells = mainCells + panelCells
        // Fixed cells are computed before branching, so the side-panel scene carries the same
        // control bar and drag panel.
        if (hasSidePanel(page)) return buildSidePanelScene(page, entries, scrollPx, panelOffsetX, panelOffsetY, dockLeft, fixedCells)
        // MAIN shows only fixed cells: it has no panel, content box, scrollbar or scroll range.
        if (page == VrMenuPage.MAIN) return VrHudScene(page, fixedCells, null, null, emptyList(), emptyList(), null, null, 0.0f, 0.0f)
        // The content box lies right of the root-tab column, which ends at x 416, and below the
        // sub-tab row, which ends at y 232. It is 912 wide and 464 tall.
        val panel = VrHudRect(160.0f, 64.0f, 1440.0f, 816.0f)
        val content = VrHudRect(456.0f, 252.0f, 1368.0f, 716.0f)
        val scrollable = mutableListOf<VrHudCell>()
        // y is measured from the top of the content box, before scrolling is applied.
        var y = 0.0f
        var index = 0
        while (index < entries.size) {
            val entry = entries[index]
            // Consecutive buttons sharing a row are laid out side by side, at most three per line
            val row = entry.row.takeIf { it.isNotEmpty() && entry.kind == VrMenuKind.BUTTON }
            // Grouping spans only adjacent entries, so a fourth button with the same row starts a
            // new line. Non-button entries always stand alone, even if they carry a row.
            val group = if (row == null) listOf(entry) else entries.drop(index).takeWhile { it.row == row && it.kind == VrMenuKind.BUTTON }.take(3)
            // The height comes from the first entry of the group, so every button in a line shares
            // it.
            val height = when (entry.kind) {
                VrMenuKind.SLIDER -> 110.0f
                VrMenuKind.SECTION -> 58.0f
                VrMenuKind.RANGE -> 110.0f
                VrMenuKind.NOTICE -> 80.0f
                VrMenuKind.BUTTON -> 72.0f
            }
            // For three buttons each is (912 − 2·10)/3 ≈ 297.3 wide, with lefts at 456, 763.3 and
            // 1070.7.
            val singleWidth = (content.width() - (group.size - 1) * 10.0f) / group.size
            group.forEachIndexed { position, item -> val left = content.left + position * (singleWidth + 10.0f); scrollable += VrHudCell(item, VrHudRect(left, y, left + singleWidth, y + height)) }
            y += height + 12.0f
            index += group.size
        }
        // The trailing 12 gap is removed. For example, two sliders end at y 244, leaving 232 of
        // content, which fits in 464, so maxScroll is 0.
        val maxScroll = (y - 12.0f - content.height()).coerceAtLeast(0.0f)
        // Clamping here keeps the shifted cells, the scroll buttons and the thumb within the ends
        // of the range.
        val scroll = scrollPx.finiteOr(0.0f).coerceIn(0.0f, maxScroll)
        // Cells move from the virtual column to canvas space by adding content.top and subtracting
        // scroll. clip lets the renderer cut off the parts that fall outside the content box.
        val visibleCells = scrollable.map { cell -> cell.copy(bounds = VrHudRect(cell.bounds.left, content.top + cell.bounds.top - scroll, cell.bounds.right, content.top + cell.bounds.bottom - scroll), clip = content) }
        val tabEntries = if (hasSidePanel(page)) listOf(VrMenuPage.DEVICES to "设备连接", VrMenuPage.OSR to "OSR · 轴控制", VrMenuPage.ENHANCER to "增强器") else listOf(VrMenuPage.FORMAT to "画面", VrMenuPage.AUDIO to "声音与字幕", VrMenuPage.PLAYBACK to "播放设置", VrMenuPage.DEVICES to "设备控制")
        // Root tabs form a vertical column, 72 tall at an 84 pitch. The tab matching the page's
        // parent is selected, so a sub-page keeps its section highlighted.
        val rootTabs = tabEntries.mapIndexed { tabIndex, pair ->
            val tabPage = pair.first
            val label = pair.second
            VrHudCell(VrMenuEntry("page:${tabPage.name}", label, selected = parentPageOf(page) == tabPage), VrHudRect(184.0f, 184.0f + tabIndex * 84.0f, 416.0f, 256.0f + tabIndex * 84.0f))
        }
        // Lists the sub-tabs of the current section. A section missing from this table gets no
        // sub-tabs through orEmpty.
        val tabs = listOf(
            VrMenuPage.ENHANCER to listOf(VrMenuPage.ENHANCER to "自动跟随", VrMenuPage.ENHANCER_MANUAL to "手动操作", VrMenuPage.ENHANCER_ADVANCED to "进阶参数"),
            VrMenuPage.FORMAT to listOf(VrMenuPage.FORMAT to "视频格式", VrMenuPage.SCREEN to "位置 / 比例", VrMenuPage.STEREO to "立体调整", VrMenuPage.ADVANCED to "画质"),
            VrMenuPage.AUDIO to listOf(VrMenuPage.AUDIO to "音轨 / 字幕", VrMenuPage.VOLUME to "音量 / 增益"),
            VrMenuPage.PLAYBACK to listOf(VrMenuPage.PLAYBACK to "播放偏好", VrMenuPage.CONTROLLERS to "手柄映射", VrMenuPage.INFO to "诊断信息"),
            VrMenuPage.DEVICES to listOf(VrMenuPage.DEVICES to "已连接", VrMenuPage.DEVICE_USB to "USB 有线", VrMenuPage.DEVICE_BLE to "蓝牙", VrMenuPage.DEVICE_WIFI to "WiFi")
        ).firstOrNull { it.first == parentPageOf(page) }?.second.orEmpty()
        // Sub-tabs are 216 wide at a 228 pitch from x 456, so four of them end at 1356, inside the
        // content width.
        val subTabs = tabs.mapIndexed { tabIndex, pair ->
            val tabPage = pair.first
            val label = pair.second
            VrHudCell(VrMenuEntry("page:${tabPage.name}", label, selected = page == tabPage), VrHudRect(456.0f + tabIndex * 228.0f, 164.0f, 672.0f + tabIndex * 228.0f, 232.0f))
        }
        // The scroll buttons are disabled at the matching end of the clamped range.
        val rootNav = listOf(
            VrHudCell(VrMenuEntry("nav:back", "返回"), VrHudRect(1152.0f, 84.0f, 1272.0f, 148.0f)),
            VrHudCell(VrMenuEntry("nav:main", "收起设置"), VrHudRect(1284.0f, 84.0f, 1416.0f, 148.0f)),
            VrHudCell(VrMenuEntry("scroll:up", "向上", enabled = scroll > 0.0f), VrHudRect(456.0f, 736.0f, 620.0f, 800.0f)),
            VrHudCell(VrMenuEntry("scroll:down", "更多调整", enabled = scroll < maxScroll), VrHudRect(1204.0f, 736.0f, 1368.0f, 800.0f))
        )
        val cells = rootTabs + subTabs + rootNav
        // Scrollbar thumb sized by the visible fraction of the content, never shorter than 48
        val trackHeight = content.height()
        // The thumb height is track² / (track + maxScroll). With a track of 464 and maxScroll 464
        // it is 232, and at scroll 232 its offset is (464 − 232)·232/464 = 116.
        val thumbHeight = if (maxScroll == 0.0f) trackHeight else (trackHeight * trackHeight / (trackHeight + maxScroll)).coerceAtLeast(48.0f)
        val thumbOffset = if (maxScroll == 0.0f) 0.0f else (trackHeight - thumbHeight) * scroll / maxScroll
        val thumb = VrHudRect(1384.0f, content.top + thumbOffset, 1412.0f, content.top + thumbOffset + thumbHeight)
        return VrHudScene(page, fixedCells, panel, content, visibleCells, cells, VrHudRect(1384.0f, content.top, 1412.0f, content.bottom), thumb, scroll, maxScroll)
    }

    /**
     * Lays out pages of the DEVICES, OSR and ENHANCER sections inside the movable 520×876 device
     * panel. All control positions are offsets from the panel's top-left corner.
     */
    private fun buildSidePanelScene(page: VrMenuPage, entries: List<VrMenuEntry>, scrollPx: Float, panelOffsetX: Float, panelOffsetY: Float, docked: Boolean, fixedCells: List<VrHudCell>): VrHudScene {
        val panel = devicePanelRect(panelOffsetX, panelOffsetY, docked)
        val panelRight = panel.right
        // The content box starts lower on pages whose fixed header holds more rows. It is inset 20
        // on the left and 36 on the right to leave room for the scrollbar track, and it stops 164
        // above the bottom to make room for the bottom buttons.
        val content = VrHudRect(panel.left + 20.0f, panel.top + when {
            parentPageOf(page) == VrMenuPage.ENHANCER -> 458.0f
            page == VrMenuPage.OSR_STATUS -> 490.0f
            parentPageOf(page) == VrMenuPage.OSR -> 334.0f
            else -> 254.0f
        }, panelRight - 36.0f, panel.bottom - 164.0f)

        val controls = buildList {
            add(panelCell(panel, "device:drag", "设备控制", 20.0f, 16.0f, 204.0f))
            add(panelCell(panel, "device:dock", if (docked) "右侧" else "左侧", 232.0f, 16.0f, 80.0f))
            add(panelCell(panel, "device:collapse", "收起", 320.0f, 16.0f, 88.0f))
            add(panelCell(panel, "device:close", "关闭", 416.0f, 16.0f, 88.0f))
            listOf(VrMenuPage.DEVICES to "连接", VrMenuPage.OSR to "OSR", VrMenuPage.ENHANCER to "增强器").forEachIndexed { index, pair ->
                val tabPage = pair.first; val label = pair.second
                add(panelCell(panel, "page:${tabPage.name}", label, 16.0f + index * 164.0f, 96.0f, 156.0f, parentPageOf(page) == tabPage))
            }
            val subTabs = when (parentPageOf(page)) {
                VrMenuPage.DEVICES -> listOf(VrMenuPage.DEVICES to "已连接", VrMenuPage.DEVICE_USB to "USB", VrMenuPage.DEVICE_BLE to "蓝牙", VrMenuPage.DEVICE_WIFI to "WiFi")
                VrMenuPage.OSR -> listOf(VrMenuPage.OSR to "限位", VrMenuPage.OSR_FILL to "补轴", VrMenuPage.OSR_STATUS to "轴状态")
                VrMenuPage.ENHANCER -> listOf(VrMenuPage.ENHANCER to "跟随", VrMenuPage.ENHANCER_MANUAL to "手动", VrMenuPage.ENHANCER_ADVANCED to "参数")
                else -> emptyList()
            }
            subTabs.forEachIndexed { index, pair ->
                val tabPage = pair.first; val label = pair.second
                // The 488-wide row is split evenly. Four tabs give a 122 pitch and 114-wide cells
                // at 16, 138, 260 and 382.
                val width = 488.0f / subTabs.size.coerceAtLeast(1)
                add(panelCell(panel, "page:${tabPage.name}", label, 16.0f + index * width, 174.0f, width - 8.0f, page == tabPage))
            }
        }.toMutableList()
        // On OSR, OSR_STATUS and ENHANCER pages, the 64-tall state row ends 16 above the content
        // top. For example, 410 + 64 = 474, while content starts at 490.
        val stateY = when {
            page == VrMenuPage.OSR_STATUS -> 410.0f
            parentPageOf(page) != VrMenuPage.OSR -> 378.0f
            else -> 254.0f
        }
        // Entries with row "state" are pinned instead of scrolled, and only the first three are
        // shown. copy(entry = entry) restores the full original entry, because panelCell builds
        // one from id, label, selected and enabled only.
        val fixedState = entries.filter { it.row == "state" }.take(3).mapIndexed { index, entry ->
            panelCell(panel, entry.id, entry.label, 20.0f + index * 164.0f, stateY, 156.0f, entry.selected, entry.enabled).copy(entry = entry)
        }
        controls += fixedState

        val scrollable = mutableListOf<VrHudCell>()
        var y = 0.0f
        val body = entries.filter { it.row != "state" }
        var index = 0
        while (index < body.size) {
            val entry = body[index]
            val row = entry.row.takeIf { it.isNotEmpty() }
            // Unlike the centered layout, entries of any kind may share a line here, at most two
            // per line.
            val group = if (row == null) listOf(entry) else body.drop(index).takeWhile { it.row == row }.take(2)
            val height = when (entry.kind) {
                VrMenuKind.SLIDER -> 110.0f
                VrMenuKind.SECTION -> 52.0f
                VrMenuKind.RANGE -> 110.0f
                // NOTICE rows are compact on OSR pages other than OSR_STATUS.
                VrMenuKind.NOTICE -> if (parentPageOf(page) == VrMenuPage.OSR && page != VrMenuPage.OSR_STATUS) 76.0f else 108.0f
                VrMenuKind.BUTTON -> 72.0f
            }
            // The content is 464 wide, so each entry in a pair gets (464 − 8)/2 = 228.
            val singleWidth = (content.width() - (group.size - 1) * 8) / group.size
            // The row id is kept only on paired entries and cleared on lone ones, so an entry's
            // row tells whether it shares a line.
            group.forEachIndexed { position, item -> val left = content.left + position * (singleWidth + 8); scrollable += VrHudCell(item.copy(row = if (group.size > 1) row.orEmpty() else ""), VrHudRect(left, y, left + singleWidth, y + height)) }
            y += height + 10.0f
            index += group.size
        }
        // The trailing gap of 10 is removed before comparing the column against the content
        // height.
        val maxScroll = (y - 10.0f - content.height()).coerceAtLeast(0.0f)
        val scroll = scrollPx.finiteOr(0.0f).coerceIn(0.0f, maxScroll)
        val visible = scrollable.map { it.copy(bounds = VrHudRect(it.bounds.left, content.top + it.bounds.top - scroll, it.bounds.right, content.top + it.bounds.bottom - scroll), clip = content) }
        // The bottom controls are placed from the panel height, in the 164-tall strip below the
        // content box.
        controls += panelCell(panel, "scroll:up", "向上", 20.0f, panel.height() - 152.0f, 100.0f, enabled = scroll > 0.0f)
        controls += panelCell(panel, "scroll:down", "向下", 128.0f, panel.height() - 152.0f, 100.0f, enabled = scroll < maxScroll)
        controls += panelCell(panel, "remote:enhancer:estop", "急停", 280.0f, panel.height() - 152.0f, 216.0f)
        controls += panelCell(panel, "device:distance", "调整设备面板距离", 20.0f, panel.height() - 78.0f, 476.0f)
        // The track sits inside the 36-wide right inset of the content box.
        val track = VrHudRect(panelRight - 26.0f, content.top, panelRight - 14.0f, content.bottom)
        val thumbHeight = if (maxScroll == 0.0f) content.height() else (content.height() * content.height() / (content.height() + maxScroll)).coerceAtLeast(48.0f)
        val thumbTop = content.top + if (maxScroll == 0.0f) 0.0f else (content.height() - thumbHeight) * scroll / maxScroll
        val thumb = VrHudRect(track.left, thumbTop, track.right, thumbTop + thumbHeight)
        return VrHudScene(page, fixedCells, panel, content, visible, controls, track, thumb, scroll, maxScroll)
    }

    /**
     * Bottom-bar buttons are 100 wide at a 108 pitch from x 256. The unlock cell's enabled flag is
     * read from VrScriptSyncBridge.isEmergencyStopped() each time the list is built, so it
     * reflects the state at build time.
     */
    private fun mainCells(): List<VrHudCell> = listOf(
        VrHudCell(VrMenuEntry("main:EXIT", "视频列表"), VrHudRect(256.0f, 1142.0f, 356.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("main:BACK_10", "−10秒"), VrHudRect(364.0f, 1142.0f, 464.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("main:PLAY_PAUSE", "播放"), VrHudRect(472.0f, 1142.0f, 572.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("main:FORWARD_10", "+10秒"), VrHudRect(580.0f, 1142.0f, 680.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("main:VOLUME", "音量"), VrHudRect(688.0f, 1142.0f, 788.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("page:FORMAT", "画面"), VrHudRect(796.0f, 1142.0f, 896.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("page:AUDIO", "声音"), VrHudRect(904.0f, 1142.0f, 1004.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("page:DEVICES", "设备"), VrHudRect(1012.0f, 1142.0f, 1112.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("page:PLAYBACK", "更多"), VrHudRect(1120.0f, 1142.0f, 1220.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("main:HIDE", "隐藏"), VrHudRect(1228.0f, 1142.0f, 1328.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("main:PROGRESS", "进度"), progressRect),
        VrHudCell(VrMenuEntry("main:RECENTER", "重新居中"), VrHudRect(280.0f, 48.0f, 420.0f, 116.0f)),
        VrHudCell(VrMenuEntry("remote:enhancer:estop", "急停"), VrHudRect(1400.0f, 1142.0f, 1530.0f, 1244.0f)),
        VrHudCell(VrMenuEntry("osr:unlock", "解锁OSR", enabled = VrScriptSyncBridge.isEmergencyStopped()), VrHudRect(1380.0f, 1030.0f, 1550.0f, 1128.0f)),
    )
    /**
     * Builds the collapsed device strip, with cells inset 8 from the 112-wide rectangle returned
     * by dragPanelRect. Drag and expand sit at the top, unlock and dock occupy 340–458, and a
     * 100-tall emergency stop sits at the bottom.
     */
    private fun devicePanelCells(offsetX: Float, offsetY: Float, docked: Boolean): List<VrHudCell> { val panel = dragPanelRect(offsetX, offsetY, docked); return listOf(VrHudCell(VrMenuEntry("device:drag", "拖动"), VrHudRect(panel.left + 8, panel.top + 4, panel.right - 8, panel.top + 46)), VrHudCell(VrMenuEntry("device:expand", "展开"), VrHudRect(panel.left + 8, panel.top + 48, panel.right - 8, panel.top + 114)), VrHudCell(VrMenuEntry("device:dock", if (docked) "移至右侧" else "移至左侧"), VrHudRect(panel.left + 8, panel.top + 398, panel.right - 8, panel.top + 458)), VrHudCell(VrMenuEntry("osr:unlock", "解锁OSR", enabled = VrScriptSyncBridge.isEmergencyStopped()), VrHudRect(panel.left + 8, panel.top + 340, panel.right - 8, panel.top + 394)), VrHudCell(VrMenuEntry("remote:enhancer:estop", "急停"), VrHudRect(panel.left + 8, panel.bottom - 112, panel.right - 8, panel.bottom - 12))) }
    /**
     * The base left edge is 40 when docked and 1448 otherwise, plus the offset. The clamps keep
     * the 112×584 rectangle within 16–1584 horizontally and 16–1264 vertically; for example, an
     * undocked panel with offsetX 100 would start at 1548 and is clamped to 1472.
     */
    fun dragPanelRect(offsetX: Float, offsetY: Float, docked: Boolean): VrHudRect { val left = ((if (docked) 40.0f else 1448.0f) + offsetX.finiteOr(0.0f)).coerceIn(16.0f, 1472.0f); val top = (350.0f + offsetY.finiteOr(0.0f)).coerceIn(16.0f, 680.0f); return VrHudRect(left, top, left + 112.0f, top + 584.0f) }
    /**
     * Replaces NaN and infinities with the fallback, so the arithmetic and coerceIn calls that
     * follow receive a finite number.
     */
    private fun Float.finiteOr(fallback: Float) = if (isFinite()) this else fallback

    /**
     * Uses the same scheme for the 520×876 panel. The left edge is 40 or 1040, clamped to 16–1064
     * so the right edge is at most 1584, and the top is 144, clamped to 16–388 so the bottom is at
     * most 1264.
     */
    fun devicePanelRect(offsetX: Float, offsetY: Float, docked: Boolean): VrHudRect { val left = ((if (docked) 40.0f else 1040.0f) + offsetX.finiteOr(0.0f)).coerceIn(16.0f, 1064.0f); val top = (144.0f + offsetY.finiteOr(0.0f)).coerceIn(16.0f, 388.0f); return VrHudRect(left, top, left + 520.0f, top + 876.0f) }
    /**
     * Every panel cell is 64 tall, and left and top are offsets from the panel's top-left corner.
     */
    private fun panelCell(panel: VrHudRect, id: String, label: String, left: Float, top: Float, width: Float, selected: Boolean = false, enabled: Boolean = true) = VrHudCell(VrMenuEntry(id, label, selected = selected, enabled = enabled), VrHudRect(panel.left + left, panel.top + top, panel.left + left + width, panel.top + top + 64.0f))
    fun hasSidePanel(page: VrMenuPage): Boolean = parentPageOf(page) in setOf(VrMenuPage.DEVICES, VrMenuPage.OSR, VrMenuPage.ENHANCER)
    /**
     * Sub-pages map to their section, and any page not listed is its own parent.
     */
    fun parentPageOf(page: VrMenuPage): VrMenuPage = when (page) { VrMenuPage.OSR_FILL, VrMenuPage.OSR_STATUS -> VrMenuPage.OSR; VrMenuPage.SCREEN, VrMenuPage.STEREO, VrMenuPage.ADVANCED -> VrMenuPage.FORMAT; VrMenuPage.VOLUME -> VrMenuPage.AUDIO; VrMenuPage.DEVICE_USB, VrMenuPage.DEVICE_BLE, VrMenuPage.DEVICE_WIFI -> VrMenuPage.DEVICES; VrMenuPage.ENHANCER_MANUAL, VrMenuPage.ENHANCER_ADVANCED -> VrMenuPage.ENHANCER; VrMenuPage.CONTROLLERS, VrMenuPage.INFO -> VrMenuPage.PLAYBACK; else -> page }
    /**
     * x is a 0–1 fraction of the 1600-wide canvas: 0.5 becomes 800, and (800 − 610)/630 ≈ 0.30.
     * Positions left or right of the strip clamp to 0 or 1.
     */
    fun xToProgress(x: Float): Float = ((x * 1600.0f - progressRect.left) / progressRect.width()).coerceIn(0.0f, 1.0f)
    /**
     * Unlike xToProgress, x here is in canvas units. For a cell spanning 456–1368 the track spans
     * 472–1352, so x 912 gives 0.5.
     */
    fun cellProgressAt(cell: VrHudCell, x: Float): Float { val track = sliderTrackRect(cell); return ((x - track.left) / track.width()).coerceIn(0.0f, 1.0f) }
    /**
     * The track is inset 16 on both sides and lies 60–102 below the cell's top edge.
     */
    fun sliderTrackRect(cell: VrHudCell): VrHudRect = VrHudRect(cell.bounds.left + 16.0f, cell.bounds.top + 60.0f, cell.bounds.right - 16.0f, cell.bounds.top + 102.0f)
}
