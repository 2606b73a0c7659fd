/*
 * Builds the VR playback menu: entries() takes a page and a VrPlaybackMenuState snapshot and
 * returns the ordered VrMenuEntry list to show for that page. Each page is assembled from four
 * small builders: plain items, disabled notices, disabled section headers, and sliders. Sliders
 * read their range from the shared adjustments table, so every slider id must also be a key there.
 * Selection and enabled flags are worked out here from the state on each call, and nothing is
 * cached between calls.
 */
package com.sydetor.app

object VrPlaybackMenu {
    /**
     * Each slider id maps to a range whose min and max set the slider's fraction; every range here
     * has max greater than min, which keeps the division in slider() finite.
     */
    val adjustments = mapOf(
        "zoom" to VrAdjustment(0.25f, 3f, 0.01f),
        "distance" to VrAdjustment(1f, 10f, 0.05f),
        "height" to VrAdjustment(-3f, 3f, 0.01f),
        "tilt" to VrAdjustment(-90f, 90f, 0.5f),
        "convergence" to VrAdjustment(-10f, 10f, 0.1f),
        "volume" to VrAdjustment(0f, 1f, 0.01f),
        "speed" to VrAdjustment(0.25f, 2f, 0.05f),
        "curvature" to VrAdjustment(0f, 1f, 0.01f),
        "gain" to VrAdjustment(0f, 12f, 0.5f),
        "brightness" to VrAdjustment(-0.5f, 0.5f, 0.01f),
        "contrast" to VrAdjustment(0f, 2f, 0.02f),
        "saturation" to VrAdjustment(0f, 2f, 0.02f),
        "gamma" to VrAdjustment(0.5f, 2f, 0.02f)
    )

    /**
     * Entry for a selectable action; family groups related entries and defaults to empty, and kind
     * is left to VrMenuEntry's default.
     */
    private fun item(
        id: String,
        label: String,
        selected: Boolean = false,
        enabled: Boolean = true,
        family: String = ""
    ) = VrMenuEntry(
        id = id,
        label = label,
        selected = selected,
        enabled = enabled,
        row = family
    )

    /**
     * The "notice:" prefix keeps ids unique even when a section shares the name, as AUDIO does
     * with "notice:audio-offset" and "section:audio-offset".
     */
    private fun notice(id: String, label: String) = VrMenuEntry(
        id = "notice:$id",
        label = label,
        selected = false,
        enabled = false,
        kind = VrMenuKind.NOTICE
    )

    /**
     * Headers are always disabled and unselected, so they only label the entries that follow.
     */
    private fun section(id: String, label: String) = VrMenuEntry(
        id = "section:$id",
        label = label,
        selected = false,
        enabled = false,
        kind = VrMenuKind.SECTION
    )

    /**
     * Builds a slider entry whose id is "set:" plus the adjustment key, with the caller supplying
     * the already formatted valueText.
     */
    private fun slider(
        id: String,
        label: String,
        value: Float,
        valueText: String,
        enabled: Boolean = true
    ): VrMenuEntry {
        // getValue throws if the id has no adjustment, so every slider call must use a key present
        // in adjustments.
        val adjustment = adjustments.getValue(id)
        // Position of the value within the adjustment's range, clamped to 0..1
        val fraction = ((value - adjustment.min) / (adjustment.max - adjustment.min)).coerceIn(0f, 1f)
        return VrMenuEntry(
            id = "set:$id",
            label = label,
            enabled = enabled,
            kind = VrMenuKind.SLIDER,
            value = fraction,
            valueText = valueText
        )
    }

    /**
     * Derives projection and stereo flags once, then builds the list for the requested page.
     */
    fun entries(page: VrMenuPage, state: VrPlaybackMenuState): List<VrMenuEntry> {
        val flat = state.projection == "flat"
        val fisheye = state.projection == "fisheye180"
        val mono = state.stereo == "mono"
        // Any stereo value other than "mono", including an unrecognised one, counts as 3D.
        val stereo3D = !mono
        return when (page) {
            // These pages always get an empty list from this method.
            VrMenuPage.MAIN,
            VrMenuPage.CONTROLLERS,
            VrMenuPage.OSR,
            VrMenuPage.OSR_FILL,
            VrMenuPage.OSR_STATUS,
            VrMenuPage.ENHANCER,
            VrMenuPage.DEVICES,
            VrMenuPage.DEVICE_USB,
            VrMenuPage.DEVICE_BLE,
            VrMenuPage.DEVICE_WIFI,
            VrMenuPage.ENHANCER_MANUAL,
            VrMenuPage.ENHANCER_ADVANCED -> emptyList()
            // A single header followed by the state's info entries, unchanged and in their given
            // order.
            VrMenuPage.INFO -> listOf(section("info", "视频与设备")) + state.info
            VrMenuPage.AUDIO -> buildList {
                add(section("audio", "音轨"))
                add(item("audio:auto", "自动选择", state.audioAutomatic))
                // Track choices come prebuilt from the state and are added as they are.
                addAll(state.audioChoices)
                // The placeholder appears only when there are no choices, so the list never ends
                // at a bare header.
                if (state.audioChoices.isEmpty()) add(notice("audio-empty", "暂无可选音轨；等待媒体轨道信息。"))
                add(section("subtitles", "字幕"))
                add(item("subtitle:off", "关闭字幕", state.subtitlesOff))
                addAll(state.subtitleChoices)
                if (state.subtitleChoices.isEmpty()) add(notice("subtitle-empty", "媒体未提供字幕轨道。"))
                add(section("subtitle-size", "字幕大小"))
                // One item per subtitle size, in the enum's declaration order; only the size equal
                // to the state's is selected.
                OpenXrSubtitleRenderer.Size.entries.forEach { size ->
                    add(item("subtitleSize:${size.name}", size.label, state.subtitleSize == size, family = "subtitle-size"))
                }
                add(section("audio-offset", "音轨设置"))
                add(notice("audio-offset", "音轨与字幕采用媒体时间戳同步。"))
            }
            VrMenuPage.FORMAT -> buildList {
                add(item("format:auto", "自动识别", family = "format-action"))
                add(item("format:reset", "格式复位", family = "format-action"))
                add(section("family", "画面类型"))
                // "Normal" is selected for every projection except fisheye, so flat, vr180 and
                // vr360 all mark it.
                add(item("family:normal", "普通", !fisheye, family = "family"))
                add(item("projection:fisheye180", "鱼眼", fisheye, family = "family"))
                // This item is always disabled.
                add(item("unsupported:youtube", "YouTube EAC", enabled = false, family = "family"))
                add(section("packing", "立体打包"))
                add(item("stereo:mono", "2D 单画面", mono, family = "packing"))
                // Both eye orders map to one packing choice, so "rl" still selects SBS and "bt"
                // still selects TB.
                add(item("stereo:lr", "左右 SBS", state.stereo in listOf("lr", "rl"), family = "packing"))
                add(item("stereo:tb", "上下 TB", state.stereo in listOf("tb", "bt"), family = "packing"))
                // The heading and the options beneath it both switch on fisheye: angle choices for
                // fisheye, projection choices otherwise.
                add(section("projection", if (fisheye) "鱼眼输入角度" else "视野范围"))
                if (fisheye) listOf(180, 190, 200).forEach { angle ->
                    add(item("fish:$angle", "$angle°", state.screen.fishFov.toInt() == angle, family = "fov"))
                } else {
                    add(item("projection:flat", "非 VR", flat, family = "projection"))
                    add(item("projection:vr180", "180°", state.projection == "vr180", family = "projection"))
                    add(item("projection:vr360", "360°", state.projection == "vr360", family = "projection"))
                }
                add(notice("format", if (fisheye) "鱼眼输入角度由 GPU 映射到 180° 球面，左右眼独立输出。" else "自动识别依据片名、容器投影与已记忆设置；手动选择会按视频保存。"))
            }
            VrMenuPage.PLAYBACK -> listOf(
                section("playback", "播放调整"),
                item("reset:playback", "复位播放调整"),
                item("player:directory", "返回来源目录"),
                slider("speed", "播放速度", state.speed, "%.2fx".format(state.speed)),
                item("ab:a", "A · ${state.loopStart?.div(1_000) ?: "—"}s", family = "ab"),
                item("ab:b", "B · ${state.loopEnd?.div(1_000) ?: "—"}s", enabled = state.loopStart != null, family = "ab"),
                item("ab:clear", "清除 A/B", enabled = state.loopStart != null, family = "ab"),
                item("loop", "单片循环", state.looping, family = "play-options"),
                item("precise", "精确跳转", state.preciseSeeking, family = "play-options"),
                notice("seek-mode", if (state.preciseSeeking) "全局精确定位：可能等待关键帧解码。" else "全局快速定位：吸附附近关键帧，时间可能相差几秒；脚本跟随实际播放时间。"),
                notice("queue", "当前为单视频会话；列表循环、顺序与随机播放尚未接入。"),
                item("seek:-60", "−60s", family = "seek-large"),
                item("seek:60", "+60s", family = "seek-large"),
                item("seek:-10", "−10s", family = "seek-small"),
                item("seek:10", "+10s", family = "seek-small")
            )
            VrMenuPage.ADVANCED -> buildList {
                add(section("image", "图像调整"))
                // Reset is enabled when at least one of clarity or image processing is supported.
                add(item("reset:image", "复位图像调整", enabled = state.imageSupported || state.claritySupported))
                add(item("clarity:quality", "高清 MQSR", state.image.clarity == VrClarityMode.QUALITY, enabled = state.claritySupported, family = "clarity"))
                add(item("clarity:normal", "标准锐化", state.image.clarity == VrClarityMode.NORMAL, enabled = state.claritySupported, family = "clarity"))
                add(item("clarity:off", "原始画质", state.image.clarity == VrClarityMode.OFF, enabled = state.claritySupported, family = "clarity"))
                // Brightness spans -0.5..0.5 and shows as a signed percent: 0.2 reads "+20%", with
                // a fraction of 0.7.
                add(slider("brightness", "亮度", state.image.brightness, "%+.0f%%".format(state.image.brightness * 100f), state.imageSupported))
                add(slider("contrast", "对比度", state.image.contrast, "%.0f%%".format(state.image.contrast * 100f), state.imageSupported))
                add(slider("saturation", "饱和度", state.image.saturation, "%.0f%%".format(state.image.saturation * 100f), state.imageSupported))
                add(slider("gamma", "Gamma", state.image.gamma, "%.2f".format(state.image.gamma), state.imageSupported))
                add(item("hdr:tonemap", "HDR 映射", state.image.hdrToneMap, enabled = state.imageSupported, family = "hdr"))
                // The text is chosen in order: both supported, clarity only, then a single message
                // for every other case, including image-only support.
                add(notice(
                    "image",
                    if (state.claritySupported && state.imageSupported) {
                        "高清档调用 Quest MQSR；亮度、对比度、饱和度、Gamma 与 HDR 映射由逐眼 GPU 管线实时处理。"
                    } else if (state.claritySupported) {
                        "高清档调用 Quest MQSR 合成层锐化。"
                    } else {
                        "当前 XR 运行时未开放合成层画质扩展。"
                    }
                ))
            }
            VrMenuPage.VOLUME -> listOf(
                slider("volume", "音量", state.volume, "${(state.volume * 100).toInt()}%"),
                item("volume:-", "−5%", family = "volume"),
                item("mute", if (state.volume <= 0.001f) "取消静音" else "静音", state.volume <= 0.001f, family = "volume"),
                item("volume:+", "+5%", family = "volume"),
                section("gain", "音量增益"),
                item("gain:0", "关闭", state.audio.gainDb < 0.25f, family = "gain"),
                item("gain:6", "+6 dB", kotlin.math.abs(state.audio.gainDb - 6f) < 0.25f, family = "gain"),
                item("gain:12", "+12 dB", state.audio.gainDb > 11.75f, family = "gain"),
                notice("gain-warning", "增益作用于当前 Media3 音频会话；高增益片源可能出现削波。")
            )
            VrMenuPage.SCREEN -> buildList {
                add(section("screen", "屏幕调整"))
                add(item("screen:reset", "复位屏幕调整"))
                add(item("hud:distance", "控制面板距离"))
                // Height, distance and curvature are enabled only for flat projection, and
                // curvature also needs curvatureSupported; tilt and zoom are always enabled.
                add(slider("height", "高度", state.screen.height, "%.2f m".format(state.screen.height), flat))
                add(slider("tilt", "俯仰", state.screen.tilt, "%.1f°".format(state.screen.tilt)))
                add(slider("zoom", if (flat) "屏幕大小" else "全景缩放", state.screen.zoom, "%.2fx".format(state.screen.zoom)))
                add(slider("distance", "观看距离", state.screen.distance, "%.2f m".format(state.screen.distance), flat))
                add(slider("curvature", "曲面屏", state.screen.curvature, "%.0f%%".format(state.screen.curvature * 100f), flat && state.curvatureSupported))
                add(item("headlock", "锁定屏幕", state.screen.headLocked, family = "screen-lock"))
                add(item("recenter", "视角居中", family = "screen-lock"))
                // The source-aspect option needs a flat screen and an available source aspect.
                add(item("aspect:source", "原比例（按单眼像素）", state.screen.sourceAspect, enabled = flat && state.sourceAspectAvailable))
                add(notice("aspect", "原比例按源像素与 SBS/TB 分眼计算；半宽/半高压缩片请手选目标比例。"))
                VrScreenSettings.aspectPresets.forEach { (name, value) ->
                    add(item("aspect:$name", name, !state.screen.sourceAspect && kotlin.math.abs(state.screen.aspect - value) < 0.01f, enabled = flat, family = "aspect"))
                }
                // The message follows the curvature slider's enabled state, then flat alone, then
                // the panoramic case.
                add(notice("screen-effect", if (flat && state.curvatureSupported) "曲面值为 0 使用高清平面层；提高后由 OpenXR 圆柱层实时弯曲。" else if (flat) "当前 XR 会话使用高清平面层。" else "全景缩放直接改变 OpenXR 球面视场角。"))
            }
            VrMenuPage.STEREO -> listOf(
                section("stereo", "3D 调整"),
                item("reset:stereo", "复位 3D 调整"),
                item("forceMono", "单眼画面 / 2D", state.screen.forceMono, stereo3D, family = "3d-mode"),
                item("swap", "交换左右眼", state.stereo in listOf("rl", "bt"), stereo3D, family = "3d-mode"),
                slider("convergence", "立体会聚", state.convergence, "%.1f".format(state.convergence), !mono && !state.screen.forceMono)
            )
        }
    }
}
