/*
 * Turns string action ids from the VR HUD menu into changes to playback, track selection, screen
 * geometry, image settings, controller shortcuts and the floating device panel. activateMenuAction
 * checks each id in order, first by exact match and then by prefix, and changes this activity's
 * fields or the player. Every handled id ends at one shared tail that stamps the interaction time,
 * calls persistResumeState and redraws the HUD. Input that is rejected (a bad numeric suffix, an
 * unknown preset, or an id that matches nothing) returns straight out of the method and skips that
 * tail.
 */
package com.sydetor.app

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import f.BaseActivity

@OptIn(UnstableApi::class)
class BuiltInVrPlayerActivity : BaseActivity(), Player.Listener {
    /**
     * While this is null, activateMenuAction returns at once and no action, persistence or redraw
     * happens.
     */
    private var player: ExoPlayer? = null
    /**
     * Reset to the empty group when subtitles are switched off, before renderSubtitles is called.
     */
    private var activeCues = CueGroup.EMPTY_TIME_ZERO
    private var subtitleSize = OpenXrSubtitleRenderer.Size.NORMAL
    private val pointerGesture = VrHudInput()
    /**
     * Set from the monotonic elapsedRealtime clock, not wall time, at the end of every handled
     * action.
     */
    private var lastHudInteractionMs = 0L
    private var menuPage = VrMenuPage.MAIN
    private var menuScroll = 0f
    /**
     * Saved when the device panel collapses so that device:expand reopens the same page.
     */
    private var lastDevicePage = VrMenuPage.MAIN
    private var deviceDockLeft = false
    private var deviceDx = 0f
    private var deviceDy = 0f
    /**
     * Cycles in 0.4 m steps between 1.2 m and 3.2 m; see the device:distance branch.
     */
    private var deviceDistance = 2.0f
    /**
     * start and end are both cleared by loop, ab:clear and reset:playback; end is only set when it
     * is at least one second after start.
     */
    private val abLoop = VrAbLoop()
    /**
     * Mirrored into the questvr_resume_v1 preferences under player.preciseSeeking each time it
     * changes here.
     */
    private var preciseSeeking = false
    /**
     * Passed to OpenXrVideoBridge so the bridge can tell which owner sent a recenter or
     * HUD-distance request.
     */
    private var xrOwnerId = 0L
    private var deviceHudRenderer: OpenXrHudRenderer? = null
    /**
     * convergence:reset and reset:stereo pass the negated value to adjustStereoIpd to return it to
     * zero.
     */
    private var stereoIpdOffsetMm = 0f
    /**
     * The branches here handle the values mono, lr, rl, tb and bt.
     */
    private var activeStereo = "mono"
    /**
     * lateinit, so every format, aspect and screen action requires it to be assigned before the
     * menu is used, or the access throws.
     */
    private lateinit var screenSettings: VrScreenSettings
    private var imageSettings = VrImageSettings()
    /**
     * Together with detectedStereo, restored by format:auto.
     */
    private var detectedProjection = "flat"
    private var detectedStereo = "mono"
    /**
     * Also lateinit; aspect:source reads it to get the source aspect for the current stereo
     * layout.
     */
    private lateinit var sourceGeometry: VrSourceGeometry
    /**
     * Target of family:normal, which applies this projection and keeps the current stereo layout.
     */
    private var lastNormalProjection = "flat"

    /**
     * Exact ids that share a prefix with a general branch, such as page:DEVICES, aspect:source and
     * subtitle:off, are checked first, so they never reach the generic prefix handling.
     */
    private fun activateMenuAction(id: String) {
        val playback = player ?: return
        // Handled actions leave this block and share the HUD refresh below.
        run {
            if (id.startsWith("mapping:")) {
                // Shortcut overrides go to the activity-private preferences, separate from the
                // questvr_resume_v1 file used for playback settings.
                val editor = getPreferences(0).edit()
                if (id == "mapping:reset") {
                    // Reset removes the stored override for every key that the current mapping
                    // lists.
                    controllerMapping().keys.keys.forEach { editor.remove("shortcut:$it") }
                } else {
                    // A non-numeric suffix returns before apply(), so nothing is written and the
                    // tail does not run.
                    val key = id.substringAfter(':').toIntOrNull() ?: return
                    val current = controllerMapping()
                    // For example, mapping:7 stores current.next(7) under shortcut:7, moving that
                    // key to its next assignment.
                    editor.putInt("shortcut:$key", current.next(key))
                }
                editor.apply()
                drawHud()
                return@run
            }
            if (id == "device:collapse") {
                // Collapsing ends any limit preview and remembers the open page before the menu is
                // reset to MAIN.
                VrScriptSyncBridge.endLimitPreview(true)
                lastDevicePage = menuPage
                changeDeviceCollapse(true)
                menuPage = VrMenuPage.MAIN
                menuScroll = 0f
                // Clears any pointer gesture in progress, because the panel layout changes under
                // it.
                pointerGesture.reset()
                return@run
            }
            if (id == "device:expand") {
                openMenu(lastDevicePage)
                return@run
            }
            if (id == "device:close") {
                VrScriptSyncBridge.endLimitPreview(true)
                changeDeviceCollapse(false)
                menuPage = VrMenuPage.MAIN
                menuScroll = 0f
                pointerGesture.reset()
                return@run
            }
            if (id == "device:dock") {
                // Switching sides zeroes the drag offsets, so the panel starts at its default spot
                // on the new side.
                deviceDockLeft = !deviceDockLeft
                deviceDx = 0f
                deviceDy = 0f
                saveDevicePlacement()
                pointerGesture.reset()
                return@run
            }
            if (id == "device:distance") {
                // Without the separate panel renderer, the distance is left unchanged and only
                // feedback is shown.
                if (deviceHudRenderer == null) {
                    showHudFeedback("独立面板图层未就绪，请重新进入播放器")
                    return@run
                }
                // Starting from 2.0, presses give 2.4, 2.8, 3.2 and then 1.2. The 3.19 threshold
                // and the 3.20 cap absorb float rounding in the repeated additions.
                deviceDistance = if (deviceDistance >= 3.19f) 1.20f else (deviceDistance + 0.40f).coerceAtMost(3.20f)
                saveDevicePlacement()
                showHudFeedback("设备面板距离 %.1f 米".format(deviceDistance))
                return@run
            }
            if (id.startsWith("osr:")) {
                VrScriptSyncBridge.controlAction(id)
                drawHud()
                return@run
            }
            if (id.startsWith("remote:")) {
                // With limit 3, remote:a:b:c gives a and b:c. The id must contain at least two
                // colons, or parts[2] throws.
                val parts = id.split(':', limit = 3)
                QuestControlBridge.request(parts[1], parts[2])
                drawHud()
                return@run
            }
            if (id == "player:directory") {
                exitPlayer()
                return@run
            }
            // Besides opening the page, the DEVICES and ENHANCER pages ask QuestControlBridge for
            // fresh data.
            if (id == "page:DEVICES") {
                openMenu(VrMenuPage.DEVICES)
                QuestControlBridge.request("devices")
                return@run
            }
            if (id == "page:ENHANCER") {
                openMenu(VrMenuPage.ENHANCER)
                QuestControlBridge.request("enhancer")
                return@run
            }
            if (id == "nav:main") {
                openMenu(VrMenuPage.MAIN)
                return@run
            }
            if (id == "nav:back") {
                navigateMenuBack()
                return@run
            }
            if (id == "scroll:up") {
                scrollMenuBy(-260f)
                return@run
            }
            if (id == "scroll:down") {
                scrollMenuBy(260f)
                return@run
            }
            if (id == "format:auto") {
                // format:auto clears forceMono, sets fishFov back to 180, and reapplies the
                // detected projection and stereo. format:reset does the same but forces flat mono.
                screenSettings = screenSettings.copy(
                    forceMono = false,
                    fishFov = 180f
                )
                applyDisplayFormat(detectedProjection, detectedStereo)
                return@run
            }
            if (id == "format:reset") {
                screenSettings = screenSettings.copy(
                    forceMono = false,
                    fishFov = 180f
                )
                applyDisplayFormat("flat", "mono")
                return@run
            }
            if (id == "family:normal") {
                applyDisplayFormat(lastNormalProjection)
                return@run
            }
            // Only 180, 190 and 200 are accepted; any other suffix returns without changing
            // anything.
            if (id.startsWith("fish:")) {
                val value = id.substringAfter(':').toFloatOrNull() ?: return
                if (value !in listOf(180f, 190f, 200f)) return
                screenSettings = screenSettings.copy(fishFov = value)
                applyDisplayFormat()
                return@run
            }
            if (id == "reset:image") {
                // Restores default image settings and QUALITY clarity together.
                applyImageAdjustment(VrImageSettings())
                applyClarity(VrClarityMode.QUALITY)
                return@run
            }
            if (id.startsWith("clarity:")) {
                // Any suffix other than off or normal falls through to QUALITY.
                val mode = when (id.substringAfter(':')) {
                    "off" -> VrClarityMode.OFF
                    "normal" -> VrClarityMode.NORMAL
                    else -> VrClarityMode.QUALITY
                }
                applyClarity(mode)
                return@run
            }
            if (id == "hdr:tonemap") {
                applyImageAdjustment(imageSettings.copy(hdrToneMap = !imageSettings.hdrToneMap))
                return@run
            }
            if (id == "aspect:source") {
                // Ignored when the source gives no aspect for the active stereo layout; that early
                // return skips the tail.
                if (sourceGeometry.effectiveAspect(activeStereo) == null) return
                screenSettings = screenSettings.copy(useSourceAspect = true)
                applyDisplayFormat()
                return@run
            }
            if (id == "reset:stereo") {
                screenSettings = screenSettings.copy(
                    forceMono = false
                )
                // Undoes the whole convergence offset. The swapped layouts rl and bt are then
                // normalised to lr and tb.
                adjustStereoIpd(-stereoIpdOffsetMm)
                applyDisplayFormat(
                    stereo = when (activeStereo) {
                        "rl" -> "lr"
                        "bt" -> "tb"
                        else -> activeStereo
                    }
                )
                return@run
            }
            if (id == "reset:playback") {
                // Puts speed, repeat, A-B loop and precise seeking back to defaults and stores the
                // precise-seeking flag as false.
                playback.setPlaybackSpeed(1.0f)
                playback.repeatMode = Player.REPEAT_MODE_OFF
                abLoop.start = null
                abLoop.end = null
                preciseSeeking = false
                playback.setSeekParameters(SeekParameters.DEFAULT)
                getSharedPreferences("questvr_resume_v1", 0).edit().putBoolean("player.preciseSeeking", false).apply()
                return@run
            }
            when {
                // The suffix is seconds: seek:-10 seeks by -10000 ms. A non-integer suffix throws.
                id.startsWith("seek:") -> seekBy(id.substringAfter(':').toLong() * 1000L, "跳转")
                // valueOf throws for a name that is not a VrMenuPage constant.
                id.startsWith("page:") -> openMenu(VrMenuPage.valueOf(id.substringAfter(':')))
                id.startsWith("projection:") -> applyDisplayFormat(projection = id.substringAfter(':'))
                id.startsWith("stereo:") -> applyDisplayFormat(stereo = id.substringAfter(':'))
                id.startsWith("aspect:") -> {
                    val aspect = VrScreenSettings.aspectPresets[id.substringAfter(':')] ?: return
                    screenSettings = screenSettings.copy(aspect = aspect, useSourceAspect = false).bounded()
                    applyDisplayFormat()
                }
                id == "swap" -> {
                    // Swaps the eye order of side-by-side and top-bottom layouts; any other layout
                    // becomes mono.
                    val next = when (activeStereo) {
                        "lr" -> "rl"
                        "rl" -> "lr"
                        "tb" -> "bt"
                        "bt" -> "tb"
                        else -> "mono"
                    }
                    applyDisplayFormat(stereo = next)
                }
                // The suffix must parse as a float, or toFloat throws.
                id.startsWith("speed:") -> playback.setPlaybackSpeed(id.substringAfter(':').toFloat())
                // Volume moves in steps of 0.05.
                id == "volume:-" -> changeVolume(-0.05f, "音量")
                id == "volume:+" -> changeVolume(0.05f, "音量")
                id.startsWith("gain:") -> {
                    val gainDb = id.substringAfter(':').toFloatOrNull() ?: return
                    applyAudioGain(gainDb)
                }
                id == "mute" -> toggleMute()
                id.startsWith("audio:") -> {
                    // Clearing the audio overrides with no replacement, as audio:auto does, leaves
                    // the choice to the track selector. An index outside audioChoices also adds no
                    // override.
                    val parameters = playback.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    if (id != "audio:auto") {
                        audioChoices().getOrNull(id.substringAfter(':').toInt())?.let { (group, index) ->
                            parameters.addOverride(TrackSelectionOverride(group.mediaTrackGroup, index))
                        }
                    }
                    playback.trackSelectionParameters = parameters.build()
                }
                // Disabling the text track type stops subtitle output; the cue group is cleared
                // too so no old cues remain.
                id == "subtitle:off" -> {
                    val parameters = playback.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    playback.trackSelectionParameters = parameters.build()
                    activeCues = CueGroup.EMPTY_TIME_ZERO
                    renderSubtitles()
                }
                id.startsWith("subtitle:") -> {
                    val choices = subtitleChoices()
                    val index = id.substringAfter(':').toIntOrNull() ?: return
                    val (group, groupIndex) = choices.getOrNull(index) ?: return
                    // Re-enables the text type before overriding it with the chosen track, undoing
                    // an earlier subtitle:off.
                    playback.trackSelectionParameters = playback.trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                        .addOverride(TrackSelectionOverride(group.mediaTrackGroup, groupIndex))
                        .build()
                }
                id.startsWith("subtitleSize:") -> {
                    // Matches the enum constant by its exact name; an unknown size returns without
                    // redrawing.
                    subtitleSize = OpenXrSubtitleRenderer.Size.entries.firstOrNull { it.name == id.substringAfter(':') } ?: return
                    renderSubtitles()
                }
                id == "loop" -> {
                    abLoop.start = null
                    abLoop.end = null
                    // Turning repeat-one on or off always clears the A-B loop first, so the two
                    // loop modes never run together.
                    playback.repeatMode = if (playback.repeatMode == Player.REPEAT_MODE_ONE) {
                        Player.REPEAT_MODE_OFF
                    } else {
                        Player.REPEAT_MODE_ONE
                    }
                }
                id == "precise" -> {
                    preciseSeeking = !preciseSeeking
                    playback.setSeekParameters(if (preciseSeeking) SeekParameters.EXACT else SeekParameters.DEFAULT)
                    getSharedPreferences("questvr_resume_v1", 0).edit()
                        .putBoolean("player.preciseSeeking", preciseSeeking).apply()
                }
                id == "ab:a" -> {
                    playback.repeatMode = Player.REPEAT_MODE_OFF
                    // Setting A turns off repeat-one, clamps a negative position to 0 and drops
                    // any old B.
                    abLoop.start = playback.currentPosition.coerceAtLeast(0L)
                    abLoop.end = null
                }
                id == "ab:b" -> {
                    val current = playback.currentPosition
                    // For example, with A at 5000 ms, B is rejected at 5800 ms and accepted at
                    // 6000 ms.
                    if (abLoop.start != null && current >= abLoop.start!! + 1_000L) {
                        abLoop.end = current
                    } else {
                        showHudFeedback("B 点需比 A 点至少晚 1 秒")
                    }
                }
                id == "ab:clear" -> {
                    abLoop.start = null
                    abLoop.end = null
                }
                // Convergence moves in 0.5 mm steps of stereo IPD offset.
                id == "convergence:-" -> adjustStereoIpd(-0.5f)
                id == "convergence:+" -> adjustStereoIpd(0.5f)
                id == "convergence:reset" -> adjustStereoIpd(-stereoIpdOffsetMm)
                id == "hud:distance" -> OpenXrVideoBridge.cycleHudDistance(xrOwnerId)
                id == "recenter" -> OpenXrVideoBridge.requestRecenter(xrOwnerId)
                else -> {
                    // All geometry tweaks pass through bounded() and applyDisplayFormat together;
                    // an id that matches nothing here returns and skips the tail.
                    when {
                        // Steps are 0.25 for distance, 0.1 for height and zoom, and 5 for tilt.
                        id == "distance:+" -> screenSettings = screenSettings.copy(distance = screenSettings.distance + 0.25f)
                        id == "distance:-" -> screenSettings = screenSettings.copy(distance = screenSettings.distance - 0.25f)
                        id == "height:+" -> screenSettings = screenSettings.copy(height = screenSettings.height + 0.1f)
                        id == "height:-" -> screenSettings = screenSettings.copy(height = screenSettings.height - 0.1f)
                        id == "zoom:+" -> screenSettings = screenSettings.copy(zoom = screenSettings.zoom + 0.1f)
                        id == "zoom:-" -> screenSettings = screenSettings.copy(zoom = screenSettings.zoom - 0.1f)
                        id == "tilt:+" -> screenSettings = screenSettings.copy(tilt = screenSettings.tilt + 5f)
                        id == "tilt:-" -> screenSettings = screenSettings.copy(tilt = screenSettings.tilt - 5f)
                        id == "headlock" -> screenSettings = screenSettings.copy(headLocked = !screenSettings.headLocked)
                        id == "forceMono" -> screenSettings = screenSettings.copy(forceMono = !screenSettings.forceMono)
                        id == "fish:fov" -> screenSettings = screenSettings.copy(
                            fishFov = if (screenSettings.fishFov >= 200f) 180f else screenSettings.fishFov + 10
                        )
                        // Resets the geometry to defaults but keeps the current forceMono and
                        // fishFov choices.
                        id == "screen:reset" -> screenSettings = VrScreenSettings(
                            forceMono = screenSettings.forceMono,
                            fishFov = screenSettings.fishFov
                        )
                        else -> return
                    }
                    screenSettings = screenSettings.bounded()
                    applyDisplayFormat()
                }
            }
        }
        // Shared tail for every handled action: stamp the time, persist, then redraw.
        lastHudInteractionMs = SystemClock.elapsedRealtime()
        persistResumeState()
        drawHud()
    }
}
