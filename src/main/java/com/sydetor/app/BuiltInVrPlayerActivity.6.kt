/*
 * Builds the in-headset playback menu and saves per-video resume state for an activity that holds
 * an ExoPlayer. menuEntries reads the current menuPage: device, enhancer and motion pages come
 * from bridge objects, and the other pages come from a snapshot of player and settings state
 * passed to VrPlaybackMenu. navigateMenuBack maps a page to its parent and goes through openMenu,
 * which is where menuPage and menuScroll change and where side-panel collapse and bridge refresh
 * requests happen. persistResumeState writes the position and every screen, image and audio
 * setting to shared preferences under a prefix hashed from resumeKey.
 */
package com.sydetor.app

import a0.L_2
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import f.l_2

class BuiltInVrPlayerActivity : l_2(), L_2 {
    /**
     * When null, pages that are not bridge-backed get no entries and persistResumeState writes
     * nothing.
     */
    private var player: ExoPlayer? = null

    /**
     * Passed to the menu snapshot and saved under the "convergence" key.
     */
    private var stereoIpdOffsetMm = 0f
    private var subtitleSize = OpenXrSubtitleRenderer.Size.NORMAL
    /**
     * A blank key turns off resume saving; otherwise its hash prefixes every saved preference key.
     */
    private var resumeKey = ""
    /**
     * Holds the SystemClock.elapsedRealtime() value from the last completed save, which is a
     * monotonic clock rather than wall time.
     */
    private var lastResumePersistMs = 0L
    private var menuPage = VrMenuPage.MAIN
    /**
     * Records the most recent page opened that has a side panel.
     */
    private var lastDevicePage: VrMenuPage? = null
    /**
     * Shown uppercased in the info lines and saved with the resume state, as is activeStereo.
     */
    private var activeProjection = "flat"
    private var activeStereo = "mono"
    private var imageAdjustmentSupported = false
    private var claritySupported = false
    private var curvatureSupported = false
    /**
     * Saved separately from the player's current volume, so both values are kept.
     */
    private var lastAudibleVolume = 0f
    private var preciseSeeking = false
    private var menuScroll = 0f
    private var hudRedrawPending = false
    private lateinit var screenSettings: VrScreenSettings
    private lateinit var imageSettings: VrImageSettings
    private lateinit var audioSettings: VrAudioSettings
    private lateinit var sourceGeometry: VrSourceGeometry
    private lateinit var abLoop: VrAbLoop

    /**
     * Returns the entries of the current menu page; bridge-backed pages return early, and every
     * other page falls through to a snapshot built from the player.
     */
    private fun menuEntries(): List<VrMenuEntry> {
        when (menuPage) {
            VrMenuPage.DEVICES -> return QuestControlBridge.entries("devices", "connected")
            VrMenuPage.ENHANCER -> return QuestControlBridge.entries("enhancer", "follow")
            VrMenuPage.CONTROLLERS -> return controllerMapping().entries()
            // Order for OSR: control entries, then the "limits" motion entries with the first
            // preview entry after each RANGE entry, then the last preview entry. For example, with
            // preview entries [a, b] and two range entries, a appears twice and b closes the list.
            // OSR_FILL inserts the first two fill status entries after the controls and uses the
            // "fill" motion entries unchanged.
            VrMenuPage.OSR, VrMenuPage.OSR_FILL -> return VrScriptSyncBridge.controlEntries() +
                (
                    if (menuPage == VrMenuPage.OSR_FILL) {
                        VrScriptSyncBridge.fillStatusEntries().take(2)
                    } else {
                        emptyList()
                    }
                    ) +
                QuestControlBridge.entries("motion", if (menuPage == VrMenuPage.OSR) "limits" else "fill")
                    .flatMap { entry ->
                        when {
                            menuPage == VrMenuPage.OSR && entry.kind == VrMenuKind.RANGE ->
                                listOf(entry) + VrScriptSyncBridge.limitPreviewEntries().take(1)
                            // On OSR this entry's label is replaced by the preview status text,
                            // but only when that text is non-empty.
                            menuPage == VrMenuPage.OSR && entry.id == "remote:motion:axis-values" ->
                                listOf(
                                    if (VrScriptSyncBridge.limitPreviewStatus().isNotEmpty()) {
                                        entry.copy(
                                            label = VrScriptSyncBridge.limitPreviewStatus(),
                                        )
                                    } else {
                                        entry
                                    },
                                )
                            else -> listOf(entry)
                        }
                    } +
                (
                    if (menuPage == VrMenuPage.OSR) {
                        // If there is only one preview entry, it appears both after each range
                        // entry and again here.
                        VrScriptSyncBridge.limitPreviewEntries().takeLast(1)
                    } else {
                        emptyList()
                    }
                    )
            VrMenuPage.FILL -> return VrScriptSyncBridge.controlEntries() + VrScriptSyncBridge.fillStatusEntries()
            VrMenuPage.ENHANCER_MANUAL -> return QuestControlBridge.entries("enhancer", "manual")
            VrMenuPage.ENHANCER_ADVANCED -> return QuestControlBridge.entries("enhancer", "advanced")
            VrMenuPage.DEVICES_USB -> return QuestControlBridge.entries("devices", "usb")
            VrMenuPage.DEVICES_BLE -> return QuestControlBridge.entries("devices", "ble")
            VrMenuPage.DEVICES_WIFI -> return QuestControlBridge.entries("devices", "wifi")
            else -> Unit
        }
        // Reached for MAIN, FORMAT, PLAYBACK and other pages not listed above.
        val current = player ?: return emptyList()
        val format = current.videoFormat
        val size = current.videoSize
        // For example, 1920 × 1080 in pixels.
        val dimensionLabel = "${size.width} × ${size.height}"
        // A missing format or a frame rate of zero or less shows the fallback label instead of a
        // number.
        val frameRateLabel = "帧率 ${format?.frameRate?.takeIf { it > 0f } ?: "未知"}"
        val projectionStereoLabel = "${activeProjection.uppercase()} / ${activeStereo.uppercase()}"
        // Each line becomes a disabled NOTICE entry, with ids info:0 to info:7 in list order.
        val lines = listOf(
            dimensionLabel,
            "编码 ${format?.codecs ?: format?.sampleMimeType ?: "未知"}",
            frameRateLabel,
            projectionStereoLabel,
            "清晰度 ${imageSettings.clarity.value} · ${if (claritySupported) "Quest 合成层" else "基础采样"}",
            "图像合成调节 ${if (imageAdjustmentSupported) "可用" else "未开放"}",
            "原比例 ${sourceGeometry.effectiveAspect(activeStereo)?.let { "%.3f:1".format(it) } ?: "等待元数据"}",
            "设备连接 ${BleBridge.connectedSessionCount()} · 蓝牙已发送 ${BleBridge.writeAcceptedCount()}",
        ).mapIndexed { index, line ->
            VrMenuEntry("info:$index", line, enabled = false, kind = VrMenuKind.NOTICE)
        }
        // Audio and subtitle choices become entries with ids audio:N or subtitle:N and labels
        // numbered from 1. The subtitle flag is true when none of the choices is selected.
        return VrPlaybackMenu.entries(
            menuPage,
            VrPlaybackMenuState(
                screenSettings,
                activeProjection,
                activeStereo,
                imageSettings,
                imageAdjustmentSupported,
                claritySupported,
                curvatureSupported,
                sourceGeometry.effectiveAspect(activeStereo) != null,
                stereoIpdOffsetMm,
                current.volume,
                current.playbackParameters.speed,
                audioSettings,
                current.repeatMode == Player.REPEAT_MODE_ONE,
                preciseSeeking,
                abLoop.start,
                abLoop.end,
                audioChoices().mapIndexed { index, (track, indexInGroup, label) ->
                    VrMenuEntry("audio:$index", "${index + 1}. $label", track.e[indexInGroup])
                },
                // No manual audio track override is active.
                current.trackSelectionParameters.overrides.values.none { it.type == C.TRACK_TYPE_AUDIO },
                subtitleChoices().mapIndexed { index, (track, indexInGroup, label) ->
                    VrMenuEntry("subtitle:$index", "${index + 1}. $label", track.e[indexInGroup])
                },
                subtitleChoices().none { (track, indexInGroup, _) -> track.e[indexInGroup] },
                subtitleSize,
                lines,
            ),
        )
    }

    /**
     * Goes up one level; for example DEVICES_BLE goes to DEVICES, then DEVICES goes to MAIN. Pages
     * not listed fall back to MAIN.
     */
    private fun navigateMenuBack() {
        val page = when (menuPage) {
            VrMenuPage.OSR_FILL -> VrMenuPage.OSR
            VrMenuPage.PLAYBACK_AUDIO, VrMenuPage.PLAYBACK_SUBTITLE -> VrMenuPage.PLAYBACK
            VrMenuPage.FORMAT,
            VrMenuPage.PLAYBACK,
            VrMenuPage.MOTION,
            VrMenuPage.ENHANCER,
            VrMenuPage.DEVICES,
            -> VrMenuPage.MAIN
            // These pages are children of FORMAT, not MAIN, so going back from them passes through
            // FORMAT.
            VrMenuPage.CONTROLLERS,
            VrMenuPage.OSR,
            VrMenuPage.FILL,
            -> VrMenuPage.FORMAT
            VrMenuPage.ENHANCER_MANUAL,
            VrMenuPage.ENHANCER_ADVANCED,
            -> VrMenuPage.ENHANCER
            VrMenuPage.DEVICES_USB, VrMenuPage.DEVICES_BLE, VrMenuPage.DEVICES_WIFI -> VrMenuPage.DEVICES
            // The side and drag device pages return to DEVICES, the same as the connection pages.
            VrMenuPage.DEVICES_SIDE, VrMenuPage.DEVICES_DRAG -> VrMenuPage.DEVICES
            else -> VrMenuPage.MAIN
        }
        openMenu(page)
    }

    /**
     * The side-panel checks must run before menuPage is reassigned, because the else branch tests
     * the outgoing page to decide whether to collapse.
     */
    private fun openMenu(page: VrMenuPage) {
        // Every page except OSR, including OSR_FILL, ends the limit preview with apply = true.
        if (page != VrMenuPage.OSR) VrScriptSyncBridge.endLimitPreview(apply = true)
        if (VrHudLayout.hasSidePanel(page)) {
            lastDevicePage = page
            changeDeviceCollapse(false)
        } else if (VrHudLayout.hasSidePanel(menuPage)) {
            changeDeviceCollapse(true)
        }
        menuPage = page
        // The scroll offset resets on every page change, even when the same page is reopened.
        menuScroll = 0f
        // Asks the bridge to refresh the family a page belongs to, as given by
        // VrHudLayout.parentPageOf; other pages trigger no request.
        when (VrHudLayout.parentPageOf(page)) {
            VrMenuPage.DEVICES -> QuestControlBridge.request("devices")
            VrMenuPage.ENHANCER -> QuestControlBridge.request("enhancer")
            else -> Unit
        }
        // Shows the new page's title as HUD feedback after the state has changed.
        showHudFeedback(page.title)
    }

    /**
     * Saves only when a player exists and resumeKey is not blank, and stamps lastResumePersistMs
     * after queuing the write.
     */
    private fun persistResumeState() {
        val current = player ?: return
        if (resumeKey.isBlank()) return
        // An unset duration is stored as 0, which also turns off the near-end reset below.
        val duration = current.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        // Within the last 10 seconds the saved position falls back to the start.
        val position = current.currentPosition.coerceAtLeast(0L).let { value ->
            if (duration <= 0L || value < duration - 10_000L) {
                // For a duration of 600000 ms, a position of 589999 is kept, while 590000 and
                // later save 0.
                value
            } else {
                0L
            }
        }
        // Converts the key's hash to unsigned hex, so a hash of -1 gives "ffffffff"; different
        // keys with equal hashes share the same saved entries.
        val keyHash = resumeKey.hashCode().toUInt().toString(16)
        // Every value goes into one editor and is committed together by apply(), which does not
        // block.
        getSharedPreferences("questvr_resume_v1", MODE_PRIVATE).edit()
            .putLong("$keyHash.position", position)
            .putLong("$keyHash.duration", duration)
            .putLong("$keyHash.lastPlayedAt", System.currentTimeMillis())
            .putString("$keyHash.projection", activeProjection)
            .putString("$keyHash.stereo", activeStereo)
            .putFloat("$keyHash.zoom", screenSettings.zoom)
            .putFloat("$keyHash.distance", screenSettings.distance)
            .putFloat("$keyHash.height", screenSettings.height)
            .putFloat("$keyHash.tilt", screenSettings.tilt)
            .putFloat("$keyHash.aspect", screenSettings.aspect)
            .putFloat("$keyHash.fishFov", screenSettings.fishFov)
            .putFloat("$keyHash.curvature", screenSettings.curvature)
            .putBoolean("$keyHash.sourceAspect", screenSettings.sourceAspect)
            .putInt("$keyHash.aspectPolicyVersion", 1)
            .putFloat("$keyHash.imageBrightness", imageSettings.brightness)
            .putFloat("$keyHash.imageContrast", imageSettings.contrast)
            .putFloat("$keyHash.imageSaturation", imageSettings.saturation)
            .putFloat("$keyHash.imageGamma", imageSettings.gamma)
            .putBoolean("$keyHash.imageHdrToneMap", imageSettings.hdrToneMap)
            .putString("$keyHash.clarityMode", imageSettings.clarity.name)
            .putBoolean("$keyHash.forceMono", screenSettings.forceMono)
            .putBoolean("$keyHash.headLocked", screenSettings.headLocked)
            .putFloat("$keyHash.convergence", stereoIpdOffsetMm)
            .putFloat("$keyHash.volume", current.volume)
            .putFloat("$keyHash.audibleVolume", lastAudibleVolume)
            .putFloat("$keyHash.audioGainDb", audioSettings.gainDb)
            .putString("$keyHash.subtitleSize", subtitleSize.name)
            .putFloat("$keyHash.speed", current.playbackParameters.speed)
            .putBoolean("$keyHash.loop", current.repeatMode == Player.REPEAT_MODE_ONE)
            .apply()
        // Set after apply() returns, which can be before the values reach disk.
        lastResumePersistMs = SystemClock.elapsedRealtime()
    }

}
