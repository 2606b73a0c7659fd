/*
 * Plays a video with ExoPlayer inside an OpenXR session, where separate renderers and Surfaces
 * hold the HUD, the device panel and the subtitles. When the pointer hits a HUD target,
 * activateHudTarget turns it into a player or menu action and then republishes the clock. One
 * main-looper Handler runs the timing: clockTick every 40 ms enforces the A-B loop and publishes
 * position, and hudTick redraws the HUD every 250 ms. The menu page, pointer, visibility flags and
 * xrOwnerId are shared between these callbacks and the OpenXrVideoBridge calls.
 */
package com.sydetor.app

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.media3.ui.PlayerView
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import org.json.JSONObject

/**
 * Registered as the player's own listener in onCreate, so the callbacks at the end run on that
 * player's events.
 */
@OptIn(UnstableApi::class)
class BuiltInVrPlayerActivity : ComponentActivity(), Player.Listener {
    /*
     * Fields below keep pointer, HUD, player and device-panel state between pointer samples.
     */
    /**
     * While this is null, activateMenuAction returns at once and no action, persistence or redraw
     * happens. When null, pages that are not bridge-backed get no entries and persistResumeState
     * writes nothing.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var resumeOnFocus = false
    private var controlsDismissed = false
    /**
     * Reset to the empty group when subtitles are switched off, before renderSubtitles is called.
     */
    private var activeCues: CueGroup = CueGroup.EMPTY_TIME_ZERO

    private var xrActive = false
    private var xrSurface: Surface? = null
    /**
     * Owner id passed to every OpenXrVideoBridge call here, such as recenter, HUD distance and HUD
     * visibility.
     * Owner id passed to every OpenXrVideoBridge call and compared against the shared clock's
     * sessionId; zero means no owner.
     * Stays 0 when no bridge is created, and 0 is still passed to every OpenXrVideoBridge call.
     */
    private var xrOwnerId = 0L
    /**
     * When positive, release closes this sync session; otherwise sync is stopped by resumeKey.
     */
    private var builtinSessionId = 0L

    /**
     * Supplies the scene that every pointer sample is resolved against; while it is null, samples
     * only update the pointer fields and nothing is drawn.
     */
    private var hudRenderer: OpenXrHudRenderer? = null
    private var hudSurface: Surface? = null
    /**
     * Whether it is non-null is passed to forPointerLayer to pick the scene for the pointer's
     * layer.
     */
    private var deviceHudRenderer: OpenXrHudRenderer? = null
    private var deviceHudSurface: Surface? = null
    private var hudTitle = "Example VR"
    private var hudFormat = "AUTO"
    /**
     * Cycles in 0.4 m steps between 1.2 m and 3.2 m; see the device:distance branch.
     */
    private var deviceDistance = 2.0f
    /**
     * Mirrored into the questvr_resume_v1 preferences under player.preciseSeeking each time it
     * changes here.
     * Chooses which of two seek parameters is applied before a committed seek.
     */
    private var preciseSeeking = false
    private var hudEnabled = true
    /**
     * Read once at the start of each sample to decide whether a press should only wake the HUD.
     */
    private var controlsVisible = true
    /**
     * Together with deviceDockLeft, picks the default panel origin and the clamp bounds used when
     * moving the panel.
     */
    private var deviceCollapsed = false
    private var deviceDockLeft = false
    /**
     * Saved when the device panel collapses so that device:expand reopens the same page.
     * Records the most recent page opened that has a side panel.
     */
    private var lastDevicePage = VrMenuPage.DEVICES
    /**
     * Offsets passed to VrHudLayout to place the device panel, and recomputed when it collapses or
     * expands.
     * Offset of the device panel from its default origin, written by MOVE_PANEL results.
     */
    private var deviceDx = 0f
    private var deviceDy = 0f
    /**
     * Once set, later exitPlayer calls skip the release and navigation steps.
     */
    private var exitRequested = false
    /**
     * True only while the controller reports the pointer and either the controls or the device
     * panel are showing.
     */
    private var pointerVisible = false
    private var pointerX = 0f
    private var pointerY = 0f
    private var pointerDevicePlane = false
    private var subtitleRenderer: OpenXrSubtitleRenderer? = null
    private var subtitleSurface: Surface? = null
    private var subtitleSize = OpenXrSubtitleRenderer.Size.NORMAL
    /**
     * Empty before any failure, set to a user-facing message by onPlayerError and reset to "" on
     * the first rendered frame; empty means no error.
     */
    private var playbackError = ""
    private var hudMessage = ""
    /**
     * Elapsed-realtime deadline after which hudMessage is no longer shown.
     * Elapsed-realtime deadline until which hudMessage counts as current; set 1.6 s ahead by
     * showHudFeedback.
     */
    private var hudMessageUntilMs = 0L
    /**
     * True while a delayed hudRedraw is posted, so drawHud never queues more than one.
     */
    private var hudRedrawPending = false
    /**
     * Zero means the HUD has never been drawn, so the first drawHud call bypasses the throttle.
     */
    private var lastHudDrawMs = 0L
    /**
     * Starts at creation time, so the auto-hide timer in hudRedraw counts from launch until the
     * first interaction.
     * Set from the monotonic elapsedRealtime clock, not wall time, at the end of every handled
     * action.
     * Controls auto-hide when the HUD has had no interaction for HUD_AUTO_HIDE_MS.
     * Stamped with SystemClock.elapsedRealtime on clicks, seek previews, range drags, scrolling
     * and panel moves, but not on slider drags or wakes.
     */
    private var lastHudInteractionMs = SystemClock.elapsedRealtime()
    /**
     * Saved separately from the player's current volume, so both values are kept.
     * Volume restored by toggleMute when unmuting.
     */
    private var lastAudibleVolume = 1f
    /**
     * A blank key turns off resume saving; otherwise its hash prefixes every saved preference key.
     */
    private var resumeKey = ""
    /**
     * Holds the SystemClock.elapsedRealtime() value from the last completed save, which is a
     * monotonic clock rather than wall time.
     * Elapsed-realtime mark that publishClock compares against RESUME_PERSIST_INTERVAL_MS before
     * calling persistResumeState.
     */
    private var lastResumePersistMs = 0L
    /**
     * Guard that makes releasePlaybackResources run its teardown at most once.
     */
    private var playbackResourcesReleased = false
    /**
     * Shown uppercased in the info lines and saved with the resume state, as is activeStereo.
     */
    private var activeProjection = "flat"
    /**
     * The branches here handle the values mono, lr, rl, tb and bt.
     */
    private var activeStereo = "mono"
    private var screenSettings = VrScreenSettings()
    private var imageSettings = VrImageSettings()
    private var audioSettings = VrAudioSettings()
    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * Together with detectedStereo, restored by format:auto.
     */
    private var detectedProjection = "flat"
    private var detectedStereo = "mono"
    /**
     * aspect:source reads it to get the source aspect for the current stereo layout.
     */
    private var sourceGeometry = VrSourceGeometry(0, 0, 1.0f)
    /**
     * Changed in IPD_STEP_MM steps by the IPD_DOWN and IPD_UP targets.
     * convergence:reset and reset:stereo pass the negated value to adjustStereoIpd to return it to
     * zero.
     * Passed to the menu snapshot and saved under the "convergence" key.
     */
    private var stereoIpdOffsetMm = 0f
    private var menuPage = VrMenuPage.MAIN
    /**
     * Set from SCROLL results, which are already clamped to 0..maxScroll of the scene.
     */
    private var menuScroll = 0f
    private var curvatureSupported = false
    private var claritySupported = false
    private var imageAdjustmentSupported = false
    /**
     * Target of family:normal, which applies this projection and keeps the current stereo layout.
     */
    private var lastNormalProjection = "vr180"


    /**
     * Begins with no capture, so no gesture is in progress until the pointer starts one.
     * Persists across calls: holds press state, the captured control and drag start values for one
     * gesture.
     */
    private val pointerGesture = VrHudInput().apply { capture = VrHudInput.Capture.NONE }
    /**
     * loopStart and loopEnd are both cleared by loop, ab:clear and reset:playback; loopEnd is only
     * set when it is at least one second after loopStart.
     */
    private val abLoop = VrAbLoop()
    private var lastAbSeekMs = 0L

    /**
     * Every runnable here is posted to the main looper, so the fields they share are read and
     * written on one thread.
     */
    private val clockHandler = Handler(Looper.getMainLooper())

    /**
     * Draws only while XR is active and one of these holds: controls are not dismissed, a HUD
     * message is pending, or a side page other than MAIN or DEVICES is open with controls visible
     * and no interaction for over HUD_AUTO_HIDE_MS. For example, with AUDIO open, controls
     * dismissed and the last interaction 6000 ms ago, it still redraws.
     */
    private val hudRedraw = Runnable {
        // Cleared first, so the drawHud it calls can post another redraw if still throttled.
        hudRedrawPending = false
        val active = xrActive && (!controlsDismissed || hudMessage.isNotEmpty() ||
            (menuPage != VrMenuPage.MAIN && controlsVisible && menuPage != VrMenuPage.DEVICES &&
            SystemClock.elapsedRealtime() - lastHudInteractionMs > HUD_AUTO_HIDE_MS))
        if (active) drawHud()
    }

    private fun activateHudTarget(target: OpenXrHudRenderer.Target) {
        // Without a player no target acts, not even EXIT.
        val exo = player ?: return
        when (target) {
            OpenXrHudRenderer.Target.PLAY_PAUSE -> handleOpenXrControl(OpenXrVideoBridge.CONTROL_TOGGLE_PLAYBACK)
            OpenXrHudRenderer.Target.PROGRESS -> {
                // An unknown (TIME_UNSET) or non-positive duration makes a timeline tap do
                // nothing.
                val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: return
                // Maps the pointer's x to a time; a fraction of 0.25 on a 3,600,000 ms video gives
                // 900,000 ms, shown as 900 seconds.
                val target = (OpenXrHudRenderer.seekFraction(pointerX) * duration).toLong()
                VrPlaybackMetrics.recordSeekStarted()
                // EXACT lands on the requested frame, while CLOSEST_SYNC snaps to a nearby sync
                // frame.
                exo.setSeekParameters(if (preciseSeeking) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
                exo.seekTo(target.coerceIn(0, duration))
                showHudFeedback("跳转至 ${target / 1000} 秒")
            }
            OpenXrHudRenderer.Target.BACK_60 -> seekBy(-LARGE_SEEK_STEP_MS, "后退 60 秒")
            OpenXrHudRenderer.Target.BACK_10 -> seekBy(-SEEK_STEP_MS, "后退 10 秒")
            OpenXrHudRenderer.Target.FORWARD_10 -> seekBy(SEEK_STEP_MS, "快进 10 秒")
            OpenXrHudRenderer.Target.FORWARD_60 -> seekBy(LARGE_SEEK_STEP_MS, "快进 60 秒")
            OpenXrHudRenderer.Target.SPEED -> cyclePlaybackSpeed()
            OpenXrHudRenderer.Target.MUTE -> toggleMute()
            OpenXrHudRenderer.Target.RECENTER -> {
                OpenXrVideoBridge.requestRecenter(xrOwnerId)
                showHudFeedback("视角已重置")
            }
            OpenXrHudRenderer.Target.IPD_DOWN -> adjustStereoIpd(-IPD_STEP_MM)
            OpenXrHudRenderer.Target.IPD_UP -> adjustStereoIpd(IPD_STEP_MM)
            OpenXrHudRenderer.Target.HUD_DISTANCE -> {
                OpenXrVideoBridge.cycleHudDistance(xrOwnerId)
                showHudFeedback("面板距离已切换")
            }
            OpenXrHudRenderer.Target.OSR -> openMenu(VrMenuPage.OSR)
            OpenXrHudRenderer.Target.DEVICES -> { openMenu(VrMenuPage.DEVICES); QuestControlBridge.request("devices") }
            OpenXrHudRenderer.Target.FORMAT -> openMenu(VrMenuPage.FORMAT)
            OpenXrHudRenderer.Target.ADVANCED -> openMenu(VrMenuPage.ADVANCED)
            OpenXrHudRenderer.Target.AUDIO -> openMenu(VrMenuPage.AUDIO)
            OpenXrHudRenderer.Target.VOLUME -> openMenu(VrMenuPage.VOLUME)
            OpenXrHudRenderer.Target.DIRECTORY -> {
                showHudFeedback("返回视频目录")
                exitPlayer()
            }
            // These source actions have no handler here and only show a notice.
            OpenXrHudRenderer.Target.PREVIOUS,
            OpenXrHudRenderer.Target.NEXT,
            OpenXrHudRenderer.Target.FAVORITE,
            OpenXrHudRenderer.Target.CINEMA -> showHudFeedback("当前播放来源未提供对应操作")
            OpenXrHudRenderer.Target.LOOP -> {
                // Toggles between ONE and OFF; any other mode, such as ALL, becomes ONE.
                exo.repeatMode = if (exo.repeatMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
                showHudFeedback(if (exo.repeatMode == Player.REPEAT_MODE_ONE) "循环播放已开启" else "循环播放已关闭")
            }
            OpenXrHudRenderer.Target.HIDE -> {
                // Keeps the current page when it has a side panel and otherwise returns to MAIN
                // with scroll reset; resetting the gesture stops a half-finished capture from
                // carrying into the next pointer session.
                if (!VrHudLayout.hasSidePanel(menuPage)) { menuPage = VrMenuPage.MAIN; menuScroll = 0f }; pointerGesture.reset(); controlsVisible = false; controlsDismissed = true; pointerVisible = false
                // HUD visibility then depends only on whether the device panel should stay shown,
                // and the HUD is redrawn at once to reflect the collapse.
                OpenXrVideoBridge.setHudVisible(xrOwnerId, devicePanelVisible()); drawHud()
            }
            OpenXrHudRenderer.Target.EXIT -> exitPlayer()
            else -> {}
        }
        // Runs after every target, including unhandled ones, so the published time reflects any
        // seek just issued.
        publishClock()
    }

    private val clockTick = object : Runnable {
        override fun run() {
            val exo = player
            // Skips the loop check for 500 ms after a loop seek, which gives that seek time to
            // move the position before the end is tested again.
            if (exo != null && exo.isPlaying && SystemClock.elapsedRealtime() - lastAbSeekMs > 500) {
                val position = exo.currentPosition
                // Once playback passes the loop end, jump back to the loop start.
                abLoop.loopStart?.takeIf { abLoop.loopEnd?.let { end -> position >= end } == true }?.let {
                    // Acts only when both loop points are set; the timestamp opens the 500 ms
                    // guard window.
                    lastAbSeekMs = SystemClock.elapsedRealtime()
                    // An exact seek returns to the marked start instead of a nearby sync frame.
                    exo.setSeekParameters(SeekParameters.EXACT)
                    exo.seekTo(it)
                }
            }
            publishClock()
            // Reposts itself, so it keeps ticking until it is removed from clockHandler.
            clockHandler.postDelayed(this, CLOCK_TICK_MS)
        }
    }

    /**
     * Unlike hudRedraw, this redraws on every tick with no visibility check of its own. Once
     * player is null it returns without reposting, which ends the loop.
     */
    private val hudTick = object : Runnable {
        override fun run() {
            if (player == null) return
            drawHud()
            clockHandler.postDelayed(this, HUD_TICK_MS)
        }
    }

    /*
     * Turns string action ids from the VR HUD menu into changes to playback, track selection, screen
     * geometry, image settings, controller shortcuts and the floating device panel. activateMenuAction
     * checks each id in order, first by exact match and then by prefix, and changes this activity's
     * fields or the player. Every handled id ends at one shared tail that stamps the interaction time,
     * calls persistResumeState and redraws the HUD. Input that is rejected (a bad numeric suffix, an
     * unknown preset, or an id that matches nothing) returns straight out of the method and skips that
     * tail.
     */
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
                val editor = getPreferences(MODE_PRIVATE).edit()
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
                screenSettings = screenSettings.copy(sourceAspect = true)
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
                abLoop.loopStart = null
                abLoop.loopEnd = null
                preciseSeeking = false
                playback.setSeekParameters(SeekParameters.DEFAULT)
                getSharedPreferences(RESUME_PREFS, MODE_PRIVATE).edit().putBoolean("player.preciseSeeking", false).apply()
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
                    screenSettings = screenSettings.copy(aspect = aspect, sourceAspect = false).bounded()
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
                id == "volume:-" -> changeVolume(-VOLUME_STEP, "音量")
                id == "volume:+" -> changeVolume(VOLUME_STEP, "音量")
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
                    abLoop.loopStart = null
                    abLoop.loopEnd = null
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
                    getSharedPreferences(RESUME_PREFS, MODE_PRIVATE).edit()
                        .putBoolean("player.preciseSeeking", preciseSeeking).apply()
                }
                id == "ab:a" -> {
                    playback.repeatMode = Player.REPEAT_MODE_OFF
                    // Setting A turns off repeat-one, clamps a negative position to 0 and drops
                    // any old B.
                    abLoop.loopStart = playback.currentPosition.coerceAtLeast(0L)
                    abLoop.loopEnd = null
                }
                id == "ab:b" -> {
                    val current = playback.currentPosition
                    // For example, with A at 5000 ms, B is rejected at 5800 ms and accepted at
                    // 6000 ms.
                    if (abLoop.loopStart != null && current >= abLoop.loopStart!! + 1_000L) {
                        abLoop.loopEnd = current
                    } else {
                        showHudFeedback("B 点需比 A 点至少晚 1 秒")
                    }
                }
                id == "ab:clear" -> {
                    abLoop.loopStart = null
                    abLoop.loopEnd = null
                }
                // Convergence moves in 0.5 mm steps of stereo IPD offset.
                id == "convergence:-" -> adjustStereoIpd(-IPD_STEP_MM)
                id == "convergence:+" -> adjustStereoIpd(IPD_STEP_MM)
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

	/*
	 * Plays video through a media3 ExoPlayer that renders into an OpenXR session, and applies
	 * in-headset menu changes to playback, audio gain, image tuning and screen geometry. Slider values
	 * enter through applyMenuValue, which sends each key to a specific apply method. Those methods
	 * call OpenXrVideoBridge with the current xrOwnerId and report the outcome on the HUD. A format
	 * change first tries the presentation in place. If that is refused, bindDisplayFormat releases
	 * every surface and renderer and rebuilds the XR output, falling back to the old format or exiting
	 * the player.
	 */
	private fun adjustStereoIpd(deltaMm: Float) {
		// The offset is clamped to ±10 mm and sent at 0.08 per mm, so +10 mm sends 0.8;
		// applyMenuValue and bindDisplayFormat use the same factor.
		stereoIpdOffsetMm = (stereoIpdOffsetMm + deltaMm).coerceIn(-IPD_MAX_MM, IPD_MAX_MM)
		OpenXrVideoBridge.setStereoConvergence(xrOwnerId, stereoIpdOffsetMm * IPD_TO_DEGREES)
		val offset = stereoIpdOffsetMm
		showHudFeedback("立体会聚修正 " +
			(if (offset >= 0f) String.format("+%.1f", offset) else String.format("%.1f", offset)) +
			"mm（清晰度取决于片源）")
	}
	/**
	 * Gives one entry per supported track in every audio group, or an empty list with no player.
	 * Each label joins only the non-null parts; for example, label null, language "en", mime
	 * "audio/mp4a-latm" and 2 channels gives "en · mp4a-latm · 2声道".
	 */
	private fun audioChoices(): List<Triple<Tracks.Group, Int, String>> {
		val currentTracks = player?.currentTracks ?: return emptyList()
		return currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group ->
			(0 until group.length).filter(group::isTrackSupported).map { index ->
				val format = group.getTrackFormat(index)
				Triple(group, index, listOfNotNull(
					format.label, format.language,
					format.sampleMimeType?.substringAfter('/'),
					format.channelCount.takeIf { it > 0 }?.let { "${it}声道" })
					.joinToString(" · "))
			}
		}
	}
	private fun applyAudioGain(gainDb: Float) {
		// The bounded setting is stored even when there is no enhancer, so the value is kept for
		// later.
		audioSettings = VrAudioSettings(gainDb).bounded()
		val loudnessEnhancer = loudnessEnhancer ?: return
		runCatching {
			// setTargetGain takes millibels, so 6 dB becomes 600; the enhancer is enabled only for
			// positive gain.
			loudnessEnhancer.setTargetGain((audioSettings.gainDb * 100).toInt())
			loudnessEnhancer.setEnabled(audioSettings.gainDb > 0f)
			showHudFeedback(if (audioSettings.gainDb > 0f)
				"音量增益 +${audioSettings.gainDb.toInt()} dB" else "音量增益已关闭")
		}.onFailure { error ->
			Log.w(TAG, "audio gain update failed", error)
			showHudFeedback("当前音轨未接受增益设置")
		}
	}
	private fun applyMenuValue(id: String, fraction: Float) {
		val player = player ?: return
		val key = id.removePrefix("set:")
		val adjustment = VrPlaybackMenu.adjustments[key] ?: return
		val step = adjustment.step
		val max = adjustment.max
		val min = adjustment.min
		// Map the slider fraction onto the adjustment range, snapped to its step size.
		val value = (round((max - min) * (if (fraction.isFinite()) fraction.coerceIn(0f, 1f) else 0f) / step) * step + min)
			.coerceIn(min, max)
		when (key) {
			"convergence" -> {
				stereoIpdOffsetMm = value
				OpenXrVideoBridge.setStereoConvergence(xrOwnerId, value * IPD_TO_DEGREES)
			}
			"volume" -> {
				player.volume = value
				// Values at or below 0.001 count as muted, so lastAudibleVolume keeps the last
				// volume that could be heard.
				if (value > 0.001f) {
					lastAudibleVolume = value
				}
			}
			"contrast" -> applyImageAdjustment(imageSettings.copy(contrast = value))
			"saturation" -> applyImageAdjustment(imageSettings.copy(saturation = value))
			"gain" -> applyAudioGain(value)
			"gamma" -> applyImageAdjustment(imageSettings.copy(gamma = value))
			"speed" -> player.setPlaybackSpeed(value)
			"brightness" -> applyImageAdjustment(imageSettings.copy(brightness = value))
			else -> {
				// An unknown key returns here, so the interaction timestamp is not updated.
				val settings = when (key) {
					"height" -> screenSettings.copy(height = value)
					"tilt" -> screenSettings.copy(tilt = value)
					"zoom" -> screenSettings.copy(zoom = value)
					"distance" -> screenSettings.copy(distance = value)
					"curvature" -> screenSettings.copy(curvature = value)
					else -> return
				}
				screenSettings = settings.bounded()
				// save is false, so dragging a geometry slider reapplies the current format
				// without persisting resume state.
				applyDisplayFormat(save = false)
			}
		}
		lastHudInteractionMs = SystemClock.elapsedRealtime()
	}
	private fun applyClarity(mode: VrClarityMode) {
		// This does nothing when the mode is unchanged. After one refusal, clarity changes stay
		// disabled for the rest of this activity.
		if (mode == imageSettings.clarity || !claritySupported) return
		if (OpenXrVideoBridge.setClarityMode(xrOwnerId, mode)) {
			imageSettings = imageSettings.copy(clarity = mode)
			showHudFeedback("清晰度：${mode.label}")
		} else {
			claritySupported = false
			showHudFeedback("当前 XR 会话未接受清晰度设置")
		}
	}
	private fun applyImageAdjustment(next: VrImageSettings) {
		val bounded = next.bounded()
		// && binds tighter than ||, so this returns when all five fields match or when support was
		// switched off earlier. Clarity is not compared here.
		if (bounded.brightness == imageSettings.brightness &&
			bounded.contrast == imageSettings.contrast &&
			bounded.saturation == imageSettings.saturation &&
			bounded.gamma == imageSettings.gamma &&
			bounded.hdrToneMap == imageSettings.hdrToneMap ||
			!imageAdjustmentSupported) return
		if (OpenXrVideoBridge.setImageAdjustment(xrOwnerId, bounded)) {
			// Clarity is taken from the current settings because only applyClarity changes it.
			imageSettings = bounded.copy(clarity = imageSettings.clarity)
		} else {
			imageAdjustmentSupported = false
			showHudFeedback("图像调节未被当前 XR 会话接受，已停用控件")
		}
	}
	/**
	 * The defaults reapply the active format, which is how geometry changes push new screen
	 * settings.
	 */
	private fun applyDisplayFormat(projection: String = activeProjection,
		stereo: String = activeStereo,
		save: Boolean = true) {
		val player = player ?: return
		if (!xrActive) {
			showHudFeedback("请在头显沉浸播放中调整格式")
			return
		}
		// This is the fast path: the existing XR owner changes presentation without rebuilding any
		// surfaces.
		var applied = OpenXrVideoBridge.setPresentation(xrOwnerId,
			projection, stereo, sourceGeometry.applySourceAspect(screenSettings, stereo))
		if (!applied) {
			val wasPlaying = player.playWhenReady
			player.pause()
			// Playback is paused and published as paused while the surfaces are rebuilt; the
			// previous playWhenReady is restored afterwards.
			publishClock(forcePaused = true)
			applied = runCatching {
				bindDisplayFormat(player, projection, stereo)
			}.onFailure {
				Log.e(TAG, "display surface transition failed", it)
			}.getOrDefault(false)
			// If the new format cannot be bound, the old one is rebound. If both fail, the player
			// exits, because no valid video surface remains.
			if (!applied && !runCatching {
					bindDisplayFormat(player, activeProjection, activeStereo)
				}.getOrDefault(false)) {
				exitPlayer()
				return
			}
			// This point is also reached when only the fallback succeeded. In that case applied
			// stays false and the failure message is shown.
			player.playWhenReady = wasPlaying
			publishClock()
		}
		if (applied) {
			activeProjection = projection
			// fisheye180 is never recorded in lastNormalProjection.
			if (projection != "fisheye180") lastNormalProjection = projection
			activeStereo = stereo
			hudFormat = "${projection.uppercase()} · ${stereo.uppercase()}"
			if (save) persistResumeState()
			showHudFeedback("显示设置已应用")
		} else showHudFeedback("切换失败，已恢复原显示模式")
	}
	private fun bindDisplayFormat(player: ExoPlayer, projection: String, stereo: String): Boolean {
		// The video surface and listeners are detached before destroy, so no frames or callbacks
		// reach the old owner while its surfaces are released.
		player.clearVideoSurface()
		OpenXrVideoBridge.setControlListener(xrOwnerId, null)
		OpenXrVideoBridge.setPointerListener(xrOwnerId, null)
		OpenXrVideoBridge.destroy(xrOwnerId)
		xrSurface?.release(); hudSurface?.release()
		subtitleSurface?.release(); deviceHudSurface?.release()
		deviceHudSurface = null; deviceHudRenderer = null
		xrSurface = null; hudSurface = null; hudRenderer = null
		subtitleSurface = null; subtitleRenderer = null
		val xrVideo = OpenXrVideoBridge.create(this,
			REQUESTED_VIDEO_WIDTH, REQUESTED_VIDEO_HEIGHT, projection, stereo) ?: return false
		xrOwnerId = xrVideo.ownerId
		// The new owner id is bound to builtinSessionId.
		VrScriptSyncBridge.bindBuiltinOwner(
			builtinSessionId, xrOwnerId)
		xrSurface = xrVideo.surface
		player.setVideoSurface(xrSurface)
		OpenXrVideoBridge.updateVideoSize(xrOwnerId,
			player.videoSize.width, player.videoSize.height)
		// A missing HUD surface throws IllegalStateException, which the caller's runCatching turns
		// into a failed bind.
		hudSurface = checkNotNull(OpenXrVideoBridge.hudSurface(xrOwnerId)) { "XR HUD surface missing" }
		deviceHudSurface = OpenXrVideoBridge.deviceHudSurface(xrOwnerId)
		deviceHudRenderer = deviceHudSurface?.let { OpenXrHudRenderer(it, 2) }
		// The main HUD renderer's mode argument depends on whether a device HUD renderer was
		// created.
		hudRenderer = hudSurface?.let { OpenXrHudRenderer(it, if (deviceHudRenderer != null) 1 else 0) }
		subtitleSurface = OpenXrVideoBridge.subtitleSurface(xrOwnerId)
		subtitleRenderer = subtitleSurface?.let(::OpenXrSubtitleRenderer)
		OpenXrVideoBridge.setControlListener(xrOwnerId, this::handleOpenXrControl)
		OpenXrVideoBridge.setPointerListener(xrOwnerId, this::handleOpenXrPointer)
		// Convergence, image adjustment and subtitles held by this activity are pushed to the new
		// owner id.
		OpenXrVideoBridge.setStereoConvergence(xrOwnerId, stereoIpdOffsetMm * IPD_TO_DEGREES)
		restoreImageAdjustment(); renderSubtitles()
		// The final setPresentation result decides whether the rebind counts as applied.
		return OpenXrVideoBridge.setPresentation(xrOwnerId,
			projection, stereo, sourceGeometry.applySourceAspect(screenSettings, stereo))
	}

    /*
     * Plays video in an OpenXR scene with ExoPlayer and draws a control HUD plus a movable side panel
     * for the device. Controller and HUD actions arrive as integer codes in handleOpenXrControl. That
     * method changes the player or the menu state, then calls drawHud. drawHud reads state from the
     * player, the metrics and the bridges, folds it into one renderer State and tells
     * OpenXrVideoBridge which HUD layers to show. All of this state lives in plain fields on the main
     * thread, and delayed redraws are posted to the main-looper handler. exitPlayer is the single exit
     * path: it pauses, saves the resume position and releases the player before leaving.
     */
    /**
     * The new width and height are the collapsed and expanded panel sizes, and the per-state
     * constants are subtracted so the layout rebuilds the same edge. For example, undocked right
     * edge 1600 and collapsing gives dockX 1488 and deviceDx 40. A centerY of 500 gives deviceDy
     * 500 − 292 − 350 = −142.
     */
    private fun changeDeviceCollapse(collapsed: Boolean) {
        if (deviceCollapsed == collapsed) return
        // The old rect must be taken before deviceCollapsed changes, because it depends on the
        // current shape.
        val oldRect = if (deviceCollapsed) {
            VrHudLayout.dragPanelRect(deviceDx, deviceDy, deviceDockLeft)
        } else {
            VrHudLayout.devicePanelRect(deviceDx, deviceDy, deviceDockLeft)
        }
        val newWidth = if (collapsed) 112f else 520f
        val newHeight = if (collapsed) 584f else 876f
        // Keep the docked edge and the vertical centre of the panel where they were.
        val dockX = if (deviceDockLeft) oldRect.left else oldRect.right - newWidth
        deviceDx = dockX - if (deviceDockLeft) DEVICE_HUD_DOCK_MARGIN_PX else if (collapsed) 1448f else 1040f
        deviceDy = oldRect.centerY() - newHeight / 2f - if (collapsed) 350f else 144f
        deviceCollapsed = collapsed
    }

    private fun changeVolume(delta: Float, label: String) {
        val currentPlayer = player ?: return
        // Clamped to 0–1, so a volume of 0.97 raised by 0.05 becomes 1.0 and shows 100%.
        currentPlayer.volume = (currentPlayer.volume + delta).coerceIn(0f, 1f)
        showHudFeedback("$label ${(currentPlayer.volume * 100f).toInt()}%")
    }

    private fun controllerMapping(): VrControllerMapping {
        // Shortcuts stored by the user override the default key bindings; negative values mean unset.
        val stored = VrControllerMapping().keys.keys.associateWith {
            getPreferences(MODE_PRIVATE).getInt("shortcut:$it", -1)
        }
        return VrControllerMapping(stored.filterValues { it >= 0 })
    }

    private fun cyclePlaybackSpeed() {
        val currentPlayer = player ?: return
        val current = currentPlayer.playbackParameters.speed
        // The 0.01 margin absorbs float error in the current speed. At 1.5 the next speed is 2.0;
        // at 2.0 nothing is larger, so it wraps to 0.5.
        val next = PLAYBACK_SPEEDS.firstOrNull { it > current + 0.01f } ?: PLAYBACK_SPEEDS.first()
        currentPlayer.setPlaybackSpeed(next)
        // Whole speeds print as integers. Others are formatted to two decimals and trailing zeros
        // are trimmed, so 1.25 prints as 1.25 and 0.5 prints as 0.5.
        showHudFeedback("倍速 ${if (next % 1f == 0f) next.toInt().toString() else "%.2f".format(next).trimEnd('0')}x")
    }

    private fun exitPlayer() {
        // Called before the guard, so it runs on every exit request, including repeated ones.
        VrScriptSyncBridge.endLimitPreview(true)
        if (exitRequested) return
        exitRequested = true
        Log.i(TAG, "exit requested from VR control panel; returning to MainActivity")
        resumeOnFocus = false
        player?.playWhenReady = false
        publishClock(forcePaused = true)
        // Must run while the player still exists, because it reads currentPosition before
        // releasePlaybackResources nulls it.
        persistResumeState()
        QuestControlBridge.request("enhancer", "pause")
        releasePlaybackResources()
        QuestControlBridge.markPlayerReturn()
        val previousActivity = MainActivity.activityRef?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }
        // When a live MainActivity sits beneath this one in the same task, finishing is enough to
        // return to it.
        if (previousActivity != null && previousActivity.taskId == taskId && !isTaskRoot) {
            finish()
            return
        }
        try {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
            )
            Log.i(TAG, "return to MainActivity requested after XR release")
        } catch (error: RuntimeException) {
            Log.e(TAG, "return to MainActivity failed", error)
            Toast.makeText(this, "返回主界面失败，请重新打开机械纪元", Toast.LENGTH_LONG).show()
        } finally {
            // Runs whether or not the launch succeeded, so the player activity always closes.
            finish()
        }
    }

    internal fun handleOpenXrControl(action: Int) {
        // Codes of 100 and above are raw controller inputs, resolved through the stored shortcuts.
        if (action >= 100) {
            // The second argument says a sub-menu is open, which lets the mapping resolve buttons
            // differently there.
            val command = controllerMapping().command(action, controlsVisible && menuPage != VrMenuPage.MAIN)
            // 30 is "back": close a sub-menu first, otherwise toggle the controls.
            if (command == 30) {
                if (!controlsVisible) {
                    // Back with the controls hidden opens them. Inside a sub-menu, back returns to
                    // MAIN; on MAIN it hides the controls.
                    handleOpenXrControl(OpenXrVideoBridge.CONTROL_TOGGLE_HUD)
                    return
                }
                if (menuPage != VrMenuPage.MAIN) {
                    navigateMenuBack()
                    return
                }
                handleOpenXrControl(OpenXrVideoBridge.CONTROL_TOGGLE_HUD)
                return
            }
            if (command > 0) {
                handleOpenXrControl(command)
            }
            return
        }
        // Scrolling is handled before the player check, so the menu scroll offset changes even
        // without a player.
        if (action == OpenXrVideoBridge.CONTROL_SCROLL_UP || action == OpenXrVideoBridge.CONTROL_SCROLL_DOWN) {
            scrollMenuBy(if (action == OpenXrVideoBridge.CONTROL_SCROLL_UP) -72f else 72f)
            return
        }
        val currentPlayer = player ?: return
        when (action) {
            OpenXrVideoBridge.CONTROL_TOGGLE_PLAYBACK -> {
                // When the player has an error, action 1 prepares it again instead of toggling
                // pause.
                if (currentPlayer.playerError != null) {
                    playbackError = ""
                    currentPlayer.prepare()
                    currentPlayer.playWhenReady = true
                    showHudFeedback("正在重试播放")
                } else if (currentPlayer.isPlaying) {
                    currentPlayer.playWhenReady = false
                    showHudFeedback("已暂停")
                } else {
                    // At the end of playback, resuming restarts from 0 rather than staying at the
                    // end.
                    if (currentPlayer.playbackState == Player.STATE_ENDED) {
                        currentPlayer.seekTo(0L)
                    }
                    currentPlayer.playWhenReady = true
                    showHudFeedback("继续播放")
                }
            }

            OpenXrVideoBridge.CONTROL_SEEK_FORWARD -> seekBy(SEEK_STEP_MS, "快进 10 秒")
            OpenXrVideoBridge.CONTROL_SEEK_BACK -> seekBy(-SEEK_STEP_MS, "后退 10 秒")
            OpenXrVideoBridge.CONTROL_RECENTER -> {
                OpenXrVideoBridge.requestRecenter(xrOwnerId)
                showHudFeedback("视角已重置")
            }
            OpenXrVideoBridge.CONTROL_TOGGLE_HUD -> {
                pointerGesture.reset()
                hudEnabled = true
                val wasVisible = controlsVisible
                controlsVisible = !wasVisible
                // Hiding the controls resets to MAIN unless the current page has a side panel,
                // which stays visible on its own.
                if (wasVisible && !VrHudLayout.hasSidePanel(menuPage)) {
                    menuPage = VrMenuPage.MAIN
                    menuScroll = 0f
                }
                controlsDismissed = !controlsVisible
                lastHudInteractionMs = SystemClock.elapsedRealtime()
                // The HUD layer stays on while the device panel is showing, even with the controls
                // hidden.
                OpenXrVideoBridge.setHudVisible(xrOwnerId, controlsVisible || devicePanelVisible())
                drawHud()
            }
            OpenXrVideoBridge.CONTROL_CYCLE_HUD_DISTANCE -> {
                OpenXrVideoBridge.cycleHudDistance(xrOwnerId)
                showHudFeedback("面板距离已切换")
            }
            OpenXrVideoBridge.CONTROL_SEEK_FORWARD_LARGE -> seekBy(LARGE_SEEK_STEP_MS, "快进 60 秒")
            OpenXrVideoBridge.CONTROL_SEEK_BACK_LARGE -> seekBy(-LARGE_SEEK_STEP_MS, "后退 60 秒")
            OpenXrVideoBridge.CONTROL_VOLUME_UP -> changeVolume(VOLUME_STEP, "音量")
            OpenXrVideoBridge.CONTROL_VOLUME_DOWN -> changeVolume(-VOLUME_STEP, "音量")
            OpenXrVideoBridge.CONTROL_RESTART -> {
                VrPlaybackMetrics.recordSeekStarted()
                currentPlayer.seekTo(0L)
                currentPlayer.playWhenReady = true
                showHudFeedback("从头播放")
            }
            OpenXrVideoBridge.CONTROL_CYCLE_SPEED -> cyclePlaybackSpeed()
        }
        publishClock()
        // Action 5 has already drawn, so the redraw is skipped to avoid a second draw.
        if (action != OpenXrVideoBridge.CONTROL_TOGGLE_HUD) {
            drawHud()
        }
    }

    private fun currentDeviceRect(): VrHudRect =
        if (deviceCollapsed) {
            VrHudLayout.dragPanelRect(deviceDx, deviceDy, deviceDockLeft)
        } else {
            VrHudLayout.devicePanelRect(deviceDx, deviceDy, deviceDockLeft)
        }

    /**
     * The device panel shows while collapsed, or when the current menu page has a side panel.
     */
    private fun devicePanelVisible(): Boolean = deviceCollapsed || VrHudLayout.hasSidePanel(menuPage)

    private fun drawHud() {
        val currentPlayer = player ?: return
        val snapshotNow = SystemClock.elapsedRealtime()
        // Auto-hide only applies while playing on the MAIN page with no pointer drag in progress.
        if (currentPlayer.isPlaying && controlsVisible && menuPage == VrMenuPage.MAIN &&
            pointerGesture.capture == VrHudInput.Capture.NONE &&
            snapshotNow - lastHudInteractionMs >= HUD_AUTO_HIDE_MS) {
            controlsVisible = false
            controlsDismissed = true
            pointerVisible = false
        }
        // With nothing to show, both layers are turned off and no State is built.
        if (!hudEnabled || (!controlsVisible && !devicePanelVisible())) {
            OpenXrVideoBridge.setHudVisible(xrOwnerId, false)
            OpenXrVideoBridge.setDeviceHud(xrOwnerId, false)
            return
        }
        // Redraw at most about 30 times a second; later requests are coalesced into one delayed redraw.
        val elapsed = snapshotNow - lastHudDrawMs
        // For example, 10 ms after the last draw a redraw is posted 23 ms later, and further calls
        // in that window return at once.
        if (lastHudDrawMs != 0L && elapsed < HUD_REDRAW_INTERVAL_MS) {
            if (!hudRedrawPending) {
                hudRedrawPending = true
                clockHandler.postDelayed(hudRedraw, HUD_REDRAW_INTERVAL_MS - elapsed)
            }
            return
        }
        // A direct draw cancels any posted redraw, so one is not drawn twice.
        clockHandler.removeCallbacks(hudRedraw)
        hudRedrawPending = false
        lastHudDrawMs = snapshotNow
        // Unparseable status text becomes an empty object, so the opt lookups fall back to their
        // defaults.
        val syncStatus = runCatching {
            JSONObject(VrScriptSyncBridge.statusJson())
        }.getOrDefault(JSONObject())
        val metrics = VrPlaybackMetrics.snapshot()
        val endFrameErrors = runCatching {
            JSONObject(OpenXrVideoBridge.statusJson(xrOwnerId)).optLong("endFrameErrors", 0L)
        }.getOrDefault(0L)
        // While the pointer drags the seek bar, the HUD shows the previewed position. For example,
        // 0.25 of 600 000 ms shows 150 000 ms.
        val positionMs = if (pointerGesture.capture == VrHudInput.Capture.SEEK &&
            currentPlayer.duration > 0L
        ) {
            (currentPlayer.duration * pointerGesture.seekFraction).toLong()
        } else {
            currentPlayer.currentPosition
        }
        val durationMs = currentPlayer.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        // Message priority is the playback error, then an unexpired feedback message, then a
        // script-loading notice.
        val message = playbackError.ifEmpty {
            hudMessage.takeIf {
                SystemClock.elapsedRealtime() < hudMessageUntilMs
            }.orEmpty().ifEmpty {
                if (syncStatus.optBoolean("scriptLoading")) "脚本加载中 · 视频已开始" else ""
            }
        }
        val entries = menuEntries()
        val axisOutput = VrScriptSyncBridge.axisOutputJson()
        // An axis without a numeric value defaults to level 50.
        val axisLevels = axisOutput.keys().asSequence().associateWith { axisOutput.optDouble(it, 50.0) }
        val hapticPressure = QuestControlBridge.enhancerTelemetry().optString("pressure", "—")
        val hapticTemperature = QuestControlBridge.enhancerTelemetry().optString("temperature", "—")
        // Any failure reading the playback state shows the pending-confirmation label instead.
        val hapticState = runCatching {
            val playbackState = JSONObject(VrScriptSyncBridge.playbackStateJson())
            if (playbackState.optBoolean("emergencyStopped")) {
                "急停"
            } else {
                when (playbackState.optString("motionState")) {
                    "paused" -> "暂停"
                    "stopped" -> "停止"
                    else -> if (playbackState.optBoolean("playing")) "运行中" else "待播放"
                }
            }
        }.getOrDefault("待确认")
        val state = OpenXrHudRenderer.State(
            title = hudTitle,
            format = hudFormat,
            positionMs = positionMs,
            durationMs = durationMs,
            playing = currentPlayer.isPlaying,
            buffering = currentPlayer.playbackState == Player.STATE_BUFFERING,
            scriptSync = syncStatus.optBoolean("running", false),
            sourceKind = metrics.sourceKind,
            rangeRequests = metrics.rangeRequests,
            rangeJumps = metrics.rangeJumps,
            bytesRead = metrics.bytesRead,
            firstByteMs = metrics.firstByteMs,
            firstFrameMs = metrics.firstFrameMs,
            seekRecoveryMs = metrics.seekRecoveryMs,
            xrErrors = endFrameErrors,
            volumePercent = (currentPlayer.volume * 100).toInt(),
            speed = currentPlayer.playbackParameters.speed,
            controlMessage = message,
            muted = currentPlayer.volume <= 0.001f,
            pointerX = pointerX,
            pointerY = pointerY,
            pointerVisible = pointerVisible,
            ipdOffsetMm = stereoIpdOffsetMm,
            connectedDeviceCount = BleBridge.connectedSessionCount() + UsbBridge.connectedSessionCount(),
            deviceWritesAccepted = BleBridge.writeAcceptedCount(),
            deviceWriteFailures = BleBridge.writeFailureCount(),
            projection = activeProjection,
            stereo = activeStereo,
            looping = currentPlayer.repeatMode == Player.REPEAT_MODE_ONE,
            menuPage = menuPage,
            menuEntries = entries,
            menuScroll = menuScroll,
            transportVisible = controlsVisible,
            deviceCollapsed = deviceCollapsed,
            dockLeft = deviceDockLeft,
            deviceDx = deviceDx,
            deviceDy = deviceDy,
            deviceMotionText = hapticState,
            pressureText = hapticPressure,
            temperatureText = hapticTemperature,
            axisOutputs = axisLevels,
            pointerDevicePlane = pointerDevicePlane,
        )
        val renderedHud = hudRenderer?.draw(state) == true
        val renderedDevice =
            devicePanelVisible() && deviceHudRenderer?.draw(state) == true
        val deviceRect = if (deviceCollapsed) {
            VrHudLayout.dragPanelRect(deviceDx, deviceDy, deviceDockLeft)
        } else {
            VrHudLayout.devicePanelRect(deviceDx, deviceDy, deviceDockLeft)
        }
        OpenXrVideoBridge.setDeviceHud(
            xrOwnerId,
            renderedDevice,
            deviceRect,
            deviceDistance,
        )
        // The main HUD layer also carries the device panel when no separate device renderer
        // exists.
        OpenXrVideoBridge.setHudVisible(
            xrOwnerId,
            renderedHud && (controlsVisible || (deviceHudRenderer == null && devicePanelVisible())),
        )
    }

    /*
     * Turns controller pointer samples from the OpenXR HUD into player and menu actions, then redraws
     * the HUD. handleOpenXrPointer clamps each sample to HUD coordinates and resolves it against the
     * current scene through the gesture state in pointerGesture, which holds the capture mode, the
     * press state and the drag origins. That resolution yields one VrHudInput.Result, which is
     * dispatched to seeking, menu actions, slider or range values, menu scrolling or moving the device
     * panel. Gesture state carries over between calls, so samples must arrive in order for press and
     * release edges and drags to resolve correctly.
     */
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
                val duration = player.duration
                // Unknown or empty duration: nothing to seek into.
                if (duration <= 0L || duration == C.TIME_UNSET) return
                VrPlaybackMetrics.recordSeekStarted()
                player.setSeekParameters(if (preciseSeeking) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
                player.seekTo((duration * result.progress).toLong())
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
                val panelX = if (deviceDockLeft) DEVICE_HUD_DOCK_MARGIN_PX else if (deviceCollapsed) 1448f else 1040f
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

    /*
     * Builds the in-headset playback menu and saves per-video resume state for an activity that holds
     * an ExoPlayer. menuEntries reads the current menuPage: device, enhancer and motion pages come
     * from bridge objects, and the other pages come from a snapshot of player and settings state
     * passed to VrPlaybackMenu. navigateMenuBack maps a page to its parent and goes through openMenu,
     * which is where menuPage and menuScroll change and where side-panel collapse and bridge refresh
     * requests happen. persistResumeState writes the position and every screen, image and audio
     * setting to shared preferences under a prefix hashed from resumeKey.
     */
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
            VrMenuPage.OSR_STATUS -> return VrScriptSyncBridge.controlEntries() + VrScriptSyncBridge.fillStatusEntries()
            VrMenuPage.ENHANCER_MANUAL -> return QuestControlBridge.entries("enhancer", "manual")
            VrMenuPage.ENHANCER_ADVANCED -> return QuestControlBridge.entries("enhancer", "advanced")
            VrMenuPage.DEVICE_USB -> return QuestControlBridge.entries("devices", "usb")
            VrMenuPage.DEVICE_BLE -> return QuestControlBridge.entries("devices", "ble")
            VrMenuPage.DEVICE_WIFI -> return QuestControlBridge.entries("devices", "wifi")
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
                abLoop.loopStart,
                abLoop.loopEnd,
                audioChoices().mapIndexed { index, (track, indexInGroup, label) ->
                    VrMenuEntry("audio:$index", "${index + 1}. $label", track.isTrackSelected(indexInGroup))
                },
                // No manual audio track override is active.
                current.trackSelectionParameters.overrides.values.none { it.type == C.TRACK_TYPE_AUDIO },
                subtitleChoices().mapIndexed { index, (track, indexInGroup, label) ->
                    VrMenuEntry("subtitle:$index", "${index + 1}. $label", track.isTrackSelected(indexInGroup))
                },
                subtitleChoices().none { (track, indexInGroup, _) -> track.isTrackSelected(indexInGroup) },
                subtitleSize,
                lines,
            ),
        )
    }

    /**
     * Goes up one level; for example DEVICE_BLE goes to DEVICES, then DEVICES goes to MAIN. Pages
     * not listed fall back to MAIN.
     */
    private fun navigateMenuBack() {
        val page = when (menuPage) {
            VrMenuPage.OSR_FILL, VrMenuPage.OSR_STATUS -> VrMenuPage.OSR
            VrMenuPage.CONTROLLERS, VrMenuPage.INFO -> VrMenuPage.PLAYBACK
            VrMenuPage.FORMAT,
            VrMenuPage.PLAYBACK,
            VrMenuPage.OSR,
            VrMenuPage.ENHANCER,
            VrMenuPage.DEVICES,
            -> VrMenuPage.MAIN
            // These pages are children of FORMAT, not MAIN, so going back from them passes through
            // FORMAT.
            VrMenuPage.SCREEN,
            VrMenuPage.STEREO,
            VrMenuPage.ADVANCED,
            -> VrMenuPage.FORMAT
            VrMenuPage.ENHANCER_MANUAL,
            VrMenuPage.ENHANCER_ADVANCED,
            -> VrMenuPage.ENHANCER
            VrMenuPage.DEVICE_USB, VrMenuPage.DEVICE_BLE, VrMenuPage.DEVICE_WIFI -> VrMenuPage.DEVICES
            // The volume page returns to AUDIO, the section its tab sits in.
            VrMenuPage.VOLUME -> VrMenuPage.AUDIO
            else -> VrMenuPage.MAIN
        }
        openMenu(page)
    }

    /**
     * The side-panel checks must run before menuPage is reassigned, because the else branch tests
     * the outgoing page to decide whether to collapse.
     */
    private fun openMenu(page: VrMenuPage) {
        // Every page except OSR, including OSR_FILL, ends the limit preview with disarm = true.
        if (page != VrMenuPage.OSR) VrScriptSyncBridge.endLimitPreview(disarm = true)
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
            if (duration <= 0L || value < duration - RESUME_END_GUARD_MS) {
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
        getSharedPreferences(RESUME_PREFS, MODE_PRIVATE).edit()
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

    /*
     * Drives in-headset video playback by pairing an ExoPlayer with OpenXR surfaces and HUD, subtitle
     * and device-panel overlays, all tied to one owner id from xrOwnerId. As playback advances,
     * publishClock pushes position and play state to the shared BuiltInVrPlaybackClock and
     * OpenXrVideoBridge and throttles resume persistence. User actions such as seeking, muting and
     * scrolling a menu change player or HUD state, then call showHudFeedback or drawHud to redraw.
     * releasePlaybackResources runs teardown once, cancelling handler callbacks before releasing the
     * player and surfaces, so nothing ticks against released objects.
     */
    private fun publishClock(forcePaused: Boolean = false) {
        val activePlayer = player ?: return
        val ownerId = xrOwnerId
        val position = activePlayer.currentPosition
        val playing = !forcePaused && activePlayer.isPlaying
        // Only the current or a newer owner may publish to the shared clock.
        synchronized(BuiltInVrPlaybackClock) {
            // A zero id never publishes, and an equal or larger id takes over, so an older session
            // cannot overwrite a newer one's position; negative positions are stored as 0.
            if (ownerId > 0L && ownerId >= BuiltInVrPlaybackClock.sessionId) {
                BuiltInVrPlaybackClock.sessionId = ownerId
                BuiltInVrPlaybackClock.playing = true
                BuiltInVrPlaybackClock.position = position.coerceAtLeast(0L)
                BuiltInVrPlaybackClock.ready = playing
            }
        }
        if (xrActive) {
            OpenXrVideoBridge.updatePlayback(
                xrOwnerId,
                !forcePaused && activePlayer.isPlaying,
                activePlayer.currentPosition,
            )
        }
        val now = SystemClock.elapsedRealtime()
        // Persistence is throttled: with the 5,000 ms interval, a call 3 s after the last mark
        // skips it and one 6 s after calls it.
        if (now - lastResumePersistMs >= RESUME_PERSIST_INTERVAL_MS) persistResumeState()
    }

    private fun releasePlaybackResources() {
        // Every later call returns here at once, so calling release from several lifecycle paths
        // is harmless.
        if (playbackResourcesReleased) return
        playbackResourcesReleased = true
        resumeOnFocus = false
        if (builtinSessionId > 0L) {
            VrScriptSyncBridge.closeBuiltinSession(builtinSessionId)
        } else {
            VrScriptSyncBridge.stopSyncForSource(resumeKey)
        }
        // Pending redraw and tick callbacks are removed first so none of them runs against the
        // player or surfaces released below.
        clockHandler.removeCallbacks(hudRedraw)
        hudRedrawPending = false
        clockHandler.removeCallbacks(clockTick)
        clockHandler.removeCallbacks(hudTick)
        // The view is detached before the player is stopped and released.
        playerView?.player = null
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        player?.stop()
        player?.removeListener(this)
        player?.release()
        player = null
        OpenXrVideoBridge.setControlListener(xrOwnerId, null)
        OpenXrVideoBridge.setPointerListener(xrOwnerId, null)
        xrSurface?.release()
        xrSurface = null
        deviceHudSurface?.release()
        deviceHudSurface = null
        deviceHudRenderer = null
        hudSurface?.release()
        hudSurface = null
        hudRenderer = null
        subtitleSurface?.release()
        subtitleSurface = null
        subtitleRenderer = null
        OpenXrVideoBridge.destroy(xrOwnerId)
        VrPlaybackMetrics.stop()
        // The id is copied before xrOwnerId is reset, and the shared clock is cleared only if this
        // session still owns it, so a newer session's clock is left alone.
        val ownerId = xrOwnerId
        synchronized(BuiltInVrPlaybackClock) {
            if (ownerId == BuiltInVrPlaybackClock.sessionId) {
                BuiltInVrPlaybackClock.playing = false
                BuiltInVrPlaybackClock.ready = false
                BuiltInVrPlaybackClock.sessionId = 0L
            }
        }
        xrActive = false
        xrOwnerId = 0L
    }

    private fun renderSubtitles() {
        val renderer = subtitleRenderer ?: return
        // Renders the current cue group onto the subtitle surface and tells the bridge whether the
        // subtitle layer should show.
        val cues = activeCues.cues
        val subtitleFontSize = subtitleSize
        val surface = renderer.surface
        // If the surface is not valid, nothing is drawn and the subtitle layer is hidden.
        if (!surface.isValid) { OpenXrVideoBridge.setSubtitleVisible(xrOwnerId, false); return }
        var drawn = false
        var canvas: Canvas? = null
        try {
            canvas = surface.lockCanvas(null)
            // Each call clears the surface first, so cues that ended disappear even when the new
            // cue group is empty.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (cues.isNotEmpty()) {
                // A bitmap cue takes precedence over text cues.
                val bitmapCue = cues.lastOrNull { it.bitmap != null }?.bitmap
                if (bitmapCue != null) {
                    val targetWidth = 1180f
                    val targetHeight = 250f
                    // Scale fits the bitmap in 1180 by 250, capped at 1.5; a 2000 by 200 bitmap
                    // gets min(0.59, 1.25, 1.5) = 0.59, drawn 1180 by 118 at left 210, top 101,
                    // centred in 1600 by 320.
                    val scale = minOf(targetWidth / bitmapCue.width.toFloat(), targetHeight / bitmapCue.height.toFloat(), 1.5f)
                    val drawWidth = bitmapCue.width * scale
                    val drawHeight = bitmapCue.height * scale
                    val left = (1600f - drawWidth) / 2f
                    val top = (320f - drawHeight) / 2f
                    canvas.drawBitmap(bitmapCue, null, RectF(left, top, left + drawWidth, top + drawHeight), null)
                } else {
                    // Text from all cues is trimmed, empty ones dropped, and the rest stacked one
                    // per line.
                    val text = cues.mapNotNull { it.text?.toString()?.trim()?.takeIf(String::isNotEmpty) }.joinToString("\n")
                    if (text.isNotEmpty()) OpenXrSubtitleRenderer.drawText(canvas, text, subtitleFontSize)
                }
            }
            drawn = true
        } catch (_: Throwable) {
        } finally {
            try { if (canvas != null) surface.unlockCanvasAndPost(canvas) } catch (_: Throwable) {}
        }
        OpenXrVideoBridge.setSubtitleVisible(xrOwnerId, drawn && cues.isNotEmpty())
    }

    private fun restoreImageAdjustment() {
        // An unparsable status leaves it null, so every capability flag becomes false, as it does
        // when XR is not active.
        val status = try { JSONObject(OpenXrVideoBridge.statusJson(xrOwnerId)) } catch (_: Throwable) { null }
        imageAdjustmentSupported = xrActive && status?.optBoolean("imageAdjustmentSupported", false) == true
        claritySupported = xrActive && status?.optBoolean("claritySupported", false) == true
        curvatureSupported = xrActive && status?.optBoolean("cylinderLayerSupported", false) == true
        // A flag that the status reports as supported is still cleared if applying the current
        // setting returns false.
        if (imageAdjustmentSupported) imageAdjustmentSupported = OpenXrVideoBridge.setImageAdjustment(xrOwnerId, imageSettings)
        if (claritySupported) claritySupported = OpenXrVideoBridge.setClarityMode(xrOwnerId, imageSettings.clarity)
    }

    private fun saveDevicePlacement() {
        // The stored offsets are taken from the panel's current rectangle, collapsed or full,
        // rather than from deviceDx and deviceDy directly.
        val rect = if (deviceCollapsed) VrHudLayout.dragPanelRect(deviceDx, deviceDy, deviceDockLeft)
        else VrHudLayout.devicePanelRect(deviceDx, deviceDy, deviceDockLeft)
        val dockX = if (deviceDockLeft) rect.left else rect.right - 520f
        getSharedPreferences("quest-device-panel", MODE_PRIVATE).edit()
            .putFloat("distance", deviceDistance)
            .putBoolean("left", deviceDockLeft)
            .putFloat("dx", dockX - if (deviceDockLeft) DEVICE_HUD_DOCK_MARGIN_PX else 1040f)
            .putFloat("dy", rect.centerY() - 438f - 144f)
            .apply()
    }

    private fun scrollMenuBy(delta: Float) {
        // Scrolling is ignored on the main page, when neither transport controls nor the device
        // panel are visible, and during a pointer capture.
        if (menuPage == VrMenuPage.MAIN || !controlsVisible && !devicePanelVisible()) return
        if (pointerGesture.capture != VrHudInput.Capture.NONE) return
        val scene = VrHudLayout.buildScene(menuPage, menuEntries(), menuScroll, controlsVisible, deviceCollapsed, deviceDockLeft, deviceDx, deviceDy)
        // The scene is rebuilt to get the current maxScroll; scroll 100 with delta -150 clamps to
        // 0.
        menuScroll = (scene.scroll + delta).coerceIn(0f, scene.maxScroll)
        lastHudInteractionMs = SystemClock.elapsedRealtime()
        drawHud()
    }

    private fun seekBy(deltaMs: Long, feedback: String) {
        val activePlayer = player ?: return
        // An unset or non-positive duration yields null, so the target then has no upper clamp.
        val duration = activePlayer.duration.takeIf { it != C.TIME_UNSET && it > 0L }
        // Position 10,000 with delta -15,000 gives 0; position 55,000 with delta 10,000 and
        // duration 60,000 gives 65,000, clamped to 60,000 on the seek below.
        val target = (activePlayer.currentPosition + deltaMs).coerceAtLeast(0L)
        VrPlaybackMetrics.recordSeekStarted()
        // Precise seeking seeks to the exact frame; otherwise the closest sync point is used.
        activePlayer.setSeekParameters(
            if (preciseSeeking) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC,
        )
        activePlayer.seekTo(duration?.let { target.coerceAtMost(it) } ?: target)
        showHudFeedback(feedback)
    }

    private fun showHudFeedback(message: String, wakeTransport: Boolean = false) {
        hudMessage = message
        hudMessageUntilMs = SystemClock.elapsedRealtime() + HUD_MESSAGE_MS
        hudEnabled = true
        // Transport controls are woken when asked, or when the device panel is hidden, so the
        // feedback has a visible host.
        if (wakeTransport || !devicePanelVisible()) { controlsVisible = true; controlsDismissed = false }
        lastHudInteractionMs = SystemClock.elapsedRealtime()
        OpenXrVideoBridge.setHudVisible(xrOwnerId, true)
    }

    /**
     * Lists supported tracks of text groups, labelled by label, language and MIME subtype joined
     * with a dot; if all are blank, a numbered fallback starting at 1 is used.
     */
    private fun subtitleChoices(): List<Triple<Tracks.Group, Int, String>> = (player?.currentTracks?.groups ?: emptyList())
        .filter { it.type == C.TRACK_TYPE_TEXT }
        .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { index -> Triple(group, index, group.getTrackFormat(index).let { format ->
            listOfNotNull(
                format.label,
                format.language,
                format.sampleMimeType?.substringAfter('/'),
            ).filter(String::isNotBlank).joinToString(" · ").ifBlank { "字幕 ${index + 1}" }
        }) } }

    private fun toggleMute() {
        val activePlayer = player ?: return
        // Volumes at or below 0.001 count as muted; muting remembers the current volume, e.g. 0.6.
        if (activePlayer.volume > 0.001f) {
            lastAudibleVolume = activePlayer.volume
            activePlayer.volume = 0f
            showHudFeedback("已静音")
        } else {
            // Unmuting restores the remembered volume clamped to 0.05 to 1, so a remembered 0
            // comes back as 5%.
            activePlayer.volume = lastAudibleVolume.coerceIn(0.05f, 1f)
            showHudFeedback("音量 ${(activePlayer.volume * 100f).toInt()}%")
        }
    }

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        // The old enhancer is released before one is built for the new audio session; a session id
        // of zero or below leaves none.
        loudnessEnhancer?.release()
        loudnessEnhancer = if (audioSessionId <= 0) null else try {
            LoudnessEnhancer(audioSessionId).apply {
                // Target gain is set in millibels, so 3 dB becomes 300; the effect is enabled only
                // for positive gain.
                setTargetGain((audioSettings.gainDb * 100f).toInt())
                setEnabled(audioSettings.gainDb > 0f)
            }
        } catch (error: Throwable) {
            Log.w(TAG, "audio gain session unavailable", error)
            null
        }
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}

    override fun onBackPressed() {
        // On a sub-page Back steps back through the menu; only on the main page does it exit the
        // player.
        if (menuPage != VrMenuPage.MAIN) {
            navigateMenuBack()
            return
        }
        exitPlayer()
    }

    /*
     * Plays one video in VR, through an OpenXR video bridge when one can be created and through a flat
     * spherical player view otherwise. onCreate reads per-source settings from shared preferences
     * whose keys start with a hash of the resume key, resolves projection and stereo, and creates the
     * bridge, the HUD and subtitle renderers, and an ExoPlayer in that order. Any exception during
     * that setup unwinds what was made and returns to MainActivity. Main-thread runnables refresh the
     * clock and HUD, and player callbacks republish the clock. onPause hides the overlays, records
     * whether to resume, pauses and saves state, and onDestroy saves again before releasing resources.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bridges are started before any playback and are later read by drawHud for device
        // counts, telemetry and script state.
        UsbBridge.init(applicationContext)
        BleBridge.start(applicationContext)
        VrScriptSyncBridge.start(applicationContext)
        QuestControlBridge.start(applicationContext)
        val devicePrefs = getSharedPreferences("quest-device-panel", Context.MODE_PRIVATE)
        // A stored value that is NaN or infinite falls back to 2.0; finite values are clamped, so
        // 5.0 becomes 3.2 and 0.5 becomes 1.2.
        deviceDistance = devicePrefs.getFloat("distance", 2.0f)
            .takeIf { it.isFinite() }?.coerceIn(1.2f, 3.2f) ?: 2.0f
        deviceDockLeft = devicePrefs.getBoolean("left", false)
        deviceDx = devicePrefs.getFloat("dx", 0f)
        deviceDy = devicePrefs.getFloat("dy", 0f)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()

        // A missing extra and a blank one both become an empty string after orEmpty and trim.
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL).orEmpty().trim()
        if (videoUrl.isEmpty()) {
            // Without a source there is no VR session to create, so return to the main screen.
            Log.w(TAG, "empty VR launch routed to MainActivity")
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
            return
        }
        // Metrics are reset only for a launch that has a source; the empty case above leaves them
        // alone.
        VrPlaybackMetrics.reset(videoUrl)
        val displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME).orEmpty().ifBlank { "Lumen Deck VR" }
        // The source id is trimmed and lowercased; an empty result or a missing extra falls back
        // to the raw video URL.
        resumeKey = intent.getStringExtra(EXTRA_SOURCE_ID)?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { videoUrl } ?: videoUrl
        // A positive session id from the launch intent is reused; zero or a negative one starts a
        // new built-in session keyed by resumeKey.
        builtinSessionId = intent.getLongExtra(EXTRA_BUILTIN_SESSION_ID, 0L)
            .takeIf { it > 0L }
            ?: VrScriptSyncBridge.beginBuiltinSession(resumeKey)
        val prefs = getSharedPreferences(RESUME_PREFS, Context.MODE_PRIVATE)
        // Every saved key for this source starts with its hash as unsigned hex, so a hashCode of
        // -1 gives the prefix "ffffffff".
        val prefix = resumeKey.hashCode().toUInt().toString(16)
        // A saved VR180 choice does not override a file detected as fisheye180
        // unless the launch itself names a projection.
        val detected = PlaybackFormat.fromFileName("$resumeKey $displayName")
        detectedProjection = detected.projection
        detectedStereo = detected.stereo
        val launchProjection = intent.getStringExtra(EXTRA_PROJECTION)
        val launchStereo = intent.getStringExtra(EXTRA_STEREO)
        // The restored value is dropped, giving null, only when the launch names no projection,
        // detection says fisheye180 and the saved value is vr180; any other saved value passes
        // through.
        val restoredProjection = prefs.getString("$prefix.projection", null)?.takeIf { restored ->
            !(
                launchProjection == null &&
                    detectedProjection == "fisheye180" &&
                    restored == "vr180"
            )
        }
        // Launch extras take priority over saved values; the saved stereo is used only when the
        // launch names none.
        val resolved = detected.withFallbacks(
            launchProjection ?: restoredProjection,
            launchStereo ?: prefs.getString("$prefix.stereo", null),
            intent.getStringExtra(EXTRA_CODEC),
        )
        Log.i(TAG, "launch format ${resolved.projection}/${resolved.stereo}; synchronous frame probe bypassed")
        // Everything from here to the end of setup runs inside runCatching, so a throw at any
        // step, including the checkNotNull on the HUD surface, goes to onFailure.
        runCatching {
            activeProjection = resolved.projection
            // Only non-fisheye projections are remembered here.
            if (activeProjection != "fisheye180") lastNormalProjection = activeProjection
            activeStereo = resolved.stereo
            screenSettings = VrScreenSettings(
                zoom = prefs.getFloat("$prefix.zoom", 1.0f),
                distance = prefs.getFloat("$prefix.distance", 3.0f),
                height = prefs.getFloat("$prefix.height", 0.0f),
                tilt = prefs.getFloat("$prefix.tilt", 0.0f),
                aspect = prefs.getFloat("$prefix.aspect", 16f / 9f),
                sourceAspect = if (prefs.getInt("$prefix.aspectPolicyVersion", 0) >= 1) {
                    // With aspect policy version 1 or later, the saved flag is used as is and
                    // defaults to true.
                    prefs.getBoolean("$prefix.sourceAspect", true)
                } else {
                    // Before version 1, a missing flag counts as true when the saved aspect is
                    // within 0.001 of 16/9, so an aspect of 1.7778 gives true and 2.0 gives false.
                    prefs.getBoolean("$prefix.sourceAspect", false) ||
                        abs(prefs.getFloat("$prefix.aspect", 16f / 9f) - (16f / 9f)) < 0.001f
                },
                forceMono = prefs.getBoolean("$prefix.forceMono", false),
                headLocked = prefs.getBoolean("$prefix.headLocked", false),
                fishFov = prefs.getFloat("$prefix.fishFov", 180f),
                curvature = prefs.getFloat("$prefix.curvature", 0f),
            ).bounded()
            audioSettings = VrAudioSettings(
                gainDb = prefs.getFloat("$prefix.audioGainDb", 0f),
            ).bounded()
            // An exact, case-sensitive name match is needed; an unknown or missing name gives
            // NORMAL.
            subtitleSize = OpenXrSubtitleRenderer.Size.values().firstOrNull {
                it.name == prefs.getString("$prefix.subtitleSize", null)
            } ?: OpenXrSubtitleRenderer.Size.NORMAL
            imageSettings = VrImageSettings(
                brightness = prefs.getFloat("$prefix.imageBrightness", 0f),
                contrast = prefs.getFloat("$prefix.imageContrast", 1f),
                clarity = VrClarityMode.values().firstOrNull {
                    // Unlike subtitle size, the clarity name is compared ignoring case, and it
                    // falls back to QUALITY.
                    it.name.equals(prefs.getString("$prefix.clarityMode", null), ignoreCase = true)
                } ?: VrClarityMode.QUALITY,
                saturation = prefs.getFloat("$prefix.imageSaturation", 1f),
                gamma = prefs.getFloat("$prefix.imageGamma", 1f),
                hdrToneMap = prefs.getBoolean("$prefix.imageHdrToneMap", false),
            ).bounded()
            // Clamped to plus or minus 10 mm; the bridge gets this value times 0.08, so 10 mm
            // becomes 0.8.
            stereoIpdOffsetMm = prefs.getFloat("$prefix.convergence", 0f).coerceIn(-IPD_MAX_MM, IPD_MAX_MM)
            // Seek to the nearest keyframe unless precise seeking is enabled.
            preciseSeeking = prefs.getBoolean("player.preciseSeeking", false)
            // Negative saved values become 0, and the result is passed to setMediaItem as the
            // start position in milliseconds.
            val startPositionMs = prefs.getLong("$prefix.position", 0L).coerceAtLeast(0L)
            // A null bridge leaves the owner id at 0 and the surface null, which selects the flat
            // layout below.
            val bridge = OpenXrVideoBridge.create(this, REQUESTED_VIDEO_WIDTH, REQUESTED_VIDEO_HEIGHT, resolved.projection, resolved.stereo)
            xrOwnerId = bridge?.ownerId ?: 0L
            VrScriptSyncBridge.bindBuiltinOwner(builtinSessionId, xrOwnerId)
            xrSurface = bridge?.surface
            // Without an OpenXR surface playback uses the flat layout.
            xrActive = xrSurface != null
            restoreImageAdjustment()
            OpenXrVideoBridge.setPresentation(xrOwnerId, activeProjection, activeStereo, screenSettings)
            OpenXrVideoBridge.setStereoConvergence(xrOwnerId, stereoIpdOffsetMm * IPD_TO_DEGREES)
            hudTitle = displayName
            hudFormat = buildString {
                append(resolved.projection.uppercase(Locale.ROOT))
                append(" · ")
                append(resolved.stereo.uppercase(Locale.ROOT))
                append(" · ")
                append(resolved.codec.uppercase(Locale.ROOT))
            }
            if (xrActive) {
                // Once the XR path is chosen the main HUD surface is required; a missing one
                // throws and sends the launch to the failure path.
                hudSurface = checkNotNull(OpenXrVideoBridge.hudSurface(xrOwnerId)) { "XR HUD surface missing" }
                deviceHudSurface = OpenXrVideoBridge.deviceHudSurface(xrOwnerId)
                deviceHudRenderer = deviceHudSurface?.let { OpenXrHudRenderer(it, layer = 2) }
                hudRenderer = hudSurface?.let {
                    // The main HUD takes layer 0 when there is no device HUD and layer 1 when
                    // there is one, which sits on layer 2.
                    OpenXrHudRenderer(it, layer = if (deviceHudRenderer == null) 0 else 1)
                }
                subtitleSurface = OpenXrVideoBridge.subtitleSurface(xrOwnerId)
                subtitleRenderer = subtitleSurface?.let { OpenXrSubtitleRenderer(it) }
            }
            OpenXrVideoBridge.setControlListener(xrOwnerId, ::handleOpenXrControl)
            OpenXrVideoBridge.setPointerListener(xrOwnerId, ::handleOpenXrPointer)
            // The layout has to match xrActive, because the player view and status view are looked
            // up from it next.
            setContentView(
                if (xrActive) R.layout.activity_vr_builtin_player_openxr else R.layout.activity_vr_builtin_player
            )
            findViewById<TextView>(R.id.vr_openxr_status)!!.text = resolved.label(xrActive)
            playerView = findViewById(R.id.vr_openxr_player_view)
            (playerView?.videoSurfaceView as? SphericalGLSurfaceView)?.apply {
                setUseSensorRotation(true)
                setDefaultStereoMode(resolved.stereoCode())
            }
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("LumenDeckVR/1.0")
                .setAllowCrossProtocolRedirects(true)
            val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)
            val loadControlBuilder = DefaultLoadControl.Builder()
            // 96 MiB target buffer.
            loadControlBuilder.setTargetBufferBytes(100663296)
            // The player exists only as a local until setup succeeds, and the player field is
            // assigned near the end.
            val instance = ExoPlayer.Builder(this)
                .setLoadControl(loadControlBuilder.build())
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .build()
            instance.addListener(this)
            onAudioSessionIdChanged(instance.audioSessionId)
            playerView?.player = instance
            // With no XR surface, the video goes to the surface of the player view assigned on the
            // line above.
            xrSurface?.let { instance.setVideoSurface(it) }
            instance.setSeekParameters(if (preciseSeeking) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
            instance.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)), startPositionMs)
            instance.prepare()
            // Volume is clamped to 0..1, while the remembered audible volume has a floor of 0.05
            // so it is never silent.
            instance.volume = prefs.getFloat("$prefix.volume", 1f).coerceIn(0f, 1f)
            lastAudibleVolume = prefs.getFloat("$prefix.audibleVolume", 1f).coerceIn(0.05f, 1f)
            // A saved speed of 3.0 becomes 2.0, and 0.1 becomes 0.25.
            instance.setPlaybackSpeed(prefs.getFloat("$prefix.speed", 1f).coerceIn(0.25f, 2f))
            instance.repeatMode = if (prefs.getBoolean("$prefix.loop", false)) {
                Player.REPEAT_MODE_ONE
            } else {
                Player.REPEAT_MODE_OFF
            }
            instance.setSeekParameters(if (preciseSeeking) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
            instance.playWhenReady = true
            player = instance
            // The clock loop always starts, but the HUD loop starts only when a main HUD renderer
            // exists.
            clockHandler.post(clockTick)
            if (hudRenderer != null) clockHandler.post(hudTick)
        }.onFailure { failure ->
            Log.e(TAG, "VR launch failed source=$videoUrl", failure)
            // The failure notice is shown before releasing what was built and routing back to the
            // library screen.
            Toast.makeText(this, "VR播放器启动异常，已返回视频库", Toast.LENGTH_LONG).show()
            // Release whatever part of the player and OpenXR session was created.
            player?.release()
            player = null
            // The owner id may still be 0 if the bridge was never created; listeners are detached
            // before the bridge is destroyed.
            val failedOwnerId = xrOwnerId
            OpenXrVideoBridge.setControlListener(failedOwnerId, null)
            OpenXrVideoBridge.setPointerListener(failedOwnerId, null)
            OpenXrVideoBridge.destroy(failedOwnerId)
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }
    }

    override fun onDestroy() {
        // Resume state is saved first, before playback resources are released.
        persistResumeState()
        releasePlaybackResources()
        super.onDestroy()
    }

    override fun onPause() {
        // The pending redraw and the HUD loop are cancelled, and the overlays are hidden, before
        // playback is paused.
        VrScriptSyncBridge.endLimitPreview(true)
        clockHandler.removeCallbacks(hudRedraw)
        hudRedrawPending = false
        clockHandler.removeCallbacks(hudTick)
        pointerGesture.reset()
        OpenXrVideoBridge.setHudVisible(xrOwnerId, false)
        OpenXrVideoBridge.setDeviceHud(xrOwnerId, false)
        OpenXrVideoBridge.setSubtitleVisible(xrOwnerId, false)
        // This must be read before pause(), because pausing makes isPlaying false. A pause that
        // comes after an exit request never resumes.
        resumeOnFocus = !exitRequested && player?.isPlaying == true
        player?.pause()
        // The view may never have been set if onCreate returned early. On the XR path there is no
        // spherical view to pause.
        if (playerView != null && !xrActive) {
            (playerView?.videoSurfaceView as? SphericalGLSurfaceView)?.onPause()
        }
        // The clock is published with true and then saved, after the player has been paused.
        publishClock(true)
        persistResumeState()
        super.onPause()
    }

    @Deprecated("Player.Listener.onCues(List<Cue>) is deprecated.")
    override fun onCues(cues: MutableList<Cue>) {}

    override fun onEvents(player: Player, events: Player.Events) {
        // Runs once per batch of player events, so the clock updates on every change the player
        // reports.
        publishClock()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // This fires each time the state becomes READY, including after rebuffering, not only the
        // first time.
        if (playbackState == Player.STATE_READY) VrPlaybackMetrics.recordReady()
        publishClock()
    }

    /*
     * Hosts in-app video playback as an activity that also receives ExoPlayer events, forwarding them
     * to an OpenXR video presentation and its HUD. Callers start it through the companion's launch,
     * which opens a script-sync session keyed by source id or URL and passes the session id with the
     * video details as intent extras. Player callbacks record errors, first-frame and seek metrics,
     * subtitle cues and video size. A main-looper runnable refreshes HUD data every 250 ms while XR is
     * active, and xrOwnerId tags every OpenXrVideoBridge call made by this activity.
     */
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onVolumeChanged(volume: Float) = Unit

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    override fun onPlayerError(error: PlaybackException) {
        Log.e(TAG, "native playback failed code=${error.errorCodeName}", error)
        playbackError = "播放失败：点播放重试，或退出检查视频来源"
        showHudFeedback(playbackError)
        // Forces the published clock to a paused state because playback has stopped on error.
        publishClock(forcePaused = true)
    }

    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}

    override fun onCues(cueGroup: CueGroup) {
        activeCues = cueGroup
        renderSubtitles()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUi()
        // Playback paused for a focus loss resumes once here, then the flag is cleared so later
        // resumes do not restart it.
        if (resumeOnFocus) {
            player?.play()
            resumeOnFocus = false
        }
        playerView?.videoSurfaceView?.let {
            // The surface view is resumed only outside XR, and only if it is a SphericalGLSurfaceView.
            if (!xrActive) (it as? SphericalGLSurfaceView)?.onResume()
        }
        if (xrActive && hudRenderer != null) {
            OpenXrVideoBridge.setHudVisible(xrOwnerId, hudEnabled && (controlsVisible || devicePanelVisible()))
            // Removing before posting keeps repeated resumes from running two overlapping tick
            // loops.
            clockHandler.removeCallbacks(hudTick)
            clockHandler.post(hudTick)
        }
        renderSubtitles()
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        OpenXrVideoBridge.updateVideoSize(xrOwnerId, videoSize.width, videoSize.height)
        // Replaced on every size change so presentation always uses the latest width, height and
        // pixel ratio.
        sourceGeometry = VrSourceGeometry(
            pixelRatio = videoSize.pixelWidthHeightRatio,
            width = videoSize.width,
            height = videoSize.height
        )
        if (screenSettings.sourceAspect) {
            OpenXrVideoBridge.setPresentation(
                xrOwnerId,
                activeProjection,
                activeStereo,
                sourceGeometry.applySourceAspect(screenSettings, activeStereo)
            )
        }
    }

    override fun onRenderedFirstFrame() {
        // Clears the error message once frames render again after a failure.
        playbackError = ""
        VrPlaybackMetrics.recordFirstFrame()
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Only seek discontinuities are counted; transitions and other reasons are ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            VrPlaybackMetrics.recordSeekStarted()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onPositionDiscontinuity(reason: Int) {}

    /*
     * Guesses a video's playback format (projection, stereo layout and codec) from its file name, lets
     * explicit overrides replace those guesses, and turns the result into a status label and a numeric
     * stereo code. The format is an immutable value. fromFileName builds one by matching tokens, and
     * withFallbacks returns a new copy with any valid overrides applied. label and stereoCode only
     * read it.
     */
    data class PlaybackFormat(
        val projection: String,
        val stereo: String,
        val codec: String
    ) {
        /**
         * Fields are upper-cased only for display, and the mode prefix depends only on the flag.
         */
        fun label(usingOpenXr: Boolean): String {
            val mode = if (usingOpenXr) "OpenXR 双眼直出" else "球面兼容预览"
            return "$mode  ·  ${projection.uppercase()}  ·  ${stereo.uppercase()}  ·  ${codec.uppercase()}  ·  NAS 按需读取"
        }

        /**
         * Keeps only the split axis: both side-by-side orders give 2, both stacked orders give 1,
         * and mono or any unknown value gives 0.
         */
        fun stereoCode(): Int {
            return when (stereo) {
                "lr" -> 2
                "rl" -> 2
                "tb" -> 1
                "bt" -> 1
                else -> 0
            }
        }

        fun withFallbacks(
            projectionFallback: String?,
            stereoFallback: String?,
            codecFallback: String?
        ): PlaybackFormat {
            // Each override is lowercased and kept only if it is a known value; a null or unknown
            // value keeps the current field. For example, withFallbacks("VR360", "xyz", null) on
            // (flat, mono, auto) gives (vr360, mono, auto).
            val nextProjection = projectionFallback
                ?.lowercase()
                ?.takeIf { it in setOf("flat", "vr180", "vr360", "fisheye180") }
                ?: projection
            val nextStereo = stereoFallback
                ?.lowercase()
                ?.takeIf { it in setOf("mono", "lr", "rl", "tb", "bt") }
                ?: stereo
            val nextCodec = codecFallback
                ?.lowercase()
                ?.takeIf { it in setOf("auto", "h264", "hevc", "av1", "vp9") }
                ?: codec
            return PlaybackFormat(nextProjection, nextStereo, nextCodec)
        }

        companion object {
            // Guesses projection, stereo layout and codec from tokens in a file name.
            fun fromFileName(fileName: String): PlaybackFormat {
                // Decoding can throw on a malformed escape such as a lone '%', and the lowercased
                // raw name is used then.
                val decoded = runCatching {
                    URLDecoder.decode(fileName.lowercase(), "UTF-8")
                }.getOrDefault(fileName.lowercase())
                // Runs of separators become single spaces and both ends are padded, so the
                // word-boundary and space-bounded checks also match the first and last words. For
                // example, "Movie.VR180_LR.mp4" becomes " movie vr180 lr mp4 ".
                val normalized = " " + decoded.replace(Regex("[\\\\/._()\\[\\]{}#@+\\-]+"), " ")
                    .replace(Regex("\\s+"), " ") + " "
                // Matched on the decoded name because the prefix must start the name or follow a
                // separator, and it must be followed by digits.
                val hasDsvrToken = decoded.contains(Regex("(?:^|[\\\\/\\s_.\\-\\[])dsvr[\\s_.-]*\\d+"))
                val hasLiveVrToken = decoded.contains(
                    Regex("(?:^|[\\\\/\\s_.\\-\\[])(?:ssvr|hndvr|vrkm|wavr|crvr|kavr|mivr|tpvr|vovs)[\\s_.-]*\\d+")
                )
                val hasVr180Token =
                    normalized.contains(Regex("\\bvr\\s*180\\b")) ||
                        decoded.contains(Regex("(?:^|[^0-9])180\\s*(?:°|º|deg(?:ree)?s?)")) ||
                        normalized.contains(Regex("\\b180\\s*x\\s*(?:180|160)\\b")) ||
                        normalized.contains(Regex("\\b(?:half sphere|hemisphere|半球)\\b")) ||
                        hasLiveVrToken
                val hasVr360Token =
                    normalized.contains(Regex("\\bvr\\s*360\\b")) ||
                        decoded.contains(Regex("(?:^|[^0-9])360\\s*(?:°|º|deg(?:ree)?s?)")) ||
                        normalized.contains(Regex("\\b360\\s*x\\s*180\\b")) ||
                        normalized.contains(Regex("\\b(?:spherical|全景)\\b"))

                // Order sets priority: fisheye beats 180, which beats 360, so a name with both
                // vr180 and 360 is vr180.
                val projection = when {
                    hasDsvrToken ||
                        normalized.contains(
                            Regex("\\b(f180|180f|180x180f|fisheye(?:190|200|220)?|rf52|mkx200|mkx22|vrca220|鱼眼)\\b")
                        ) -> "fisheye180"
                    hasVr180Token || normalized.contains(Regex("\\b180\\b")) -> "vr180"
                    hasVr360Token || normalized.contains(Regex("\\b(360|eac360|360eac)\\b")) -> "vr360"
                    else -> "flat"
                }
                val hasSingleEyeToken =
                    normalized.contains(Regex("\\b(mono|2d|flat|single eye)\\b")) ||
                        normalized.contains(" 单目 ") ||
                        normalized.contains(" 单眼 ")
                // An explicit layout wins, with reversed orders checked first. Failing that, a
                // mono hint gives mono, and 180-degree, fisheye or prefixed-number names default
                // to lr. For example, "clip vr180.mp4" gives (vr180, lr, auto).
                val stereo = when {
                    normalized.contains(Regex("\\b(rl|r l|right left|right first)\\b")) ||
                        normalized.contains(" 右左 ") -> "rl"
                    normalized.contains(Regex("\\b(lr|l r|sbs|hsbs|fsbs|side by side|left right|left first|3d|3dh|3dph)\\b")) ||
                        normalized.contains(" 左右 ") ||
                        normalized.contains(" 并排 ") -> "lr"
                    normalized.contains(Regex("\\b(bt|b t|bottom top|bottom first)\\b")) ||
                        normalized.contains(" 下上 ") -> "bt"
                    normalized.contains(Regex("\\b(tb|t b|top bottom|ou|over under|overunder|3dv|3dtv)\\b")) ||
                        normalized.contains(" 上下 ") -> "tb"
                    hasSingleEyeToken -> "mono"
                    projection == "vr180" || projection == "fisheye180" || hasLiveVrToken -> "lr"
                    else -> "mono"
                }
                // Codecs are checked in the order av1, hevc, h264, and no match leaves auto.
                val codec = when {
                    normalized.contains(Regex("\\bav1\\b")) -> "av1"
                    normalized.contains(Regex("\\b(h265|h 265|hevc|x265)\\b")) -> "hevc"
                    normalized.contains(Regex("\\b(h264|h 264|avc|x264)\\b")) -> "h264"
                    else -> "auto"
                }
                return PlaybackFormat(projection, stereo, codec)
            }
        }
    }

    companion object {
        private const val TAG = "BuiltInVrPlayer"
        const val EXTRA_VIDEO_URL = "videoUrl"
        const val EXTRA_DISPLAY_NAME = "displayName"
        const val EXTRA_PROJECTION = "projection"
        const val EXTRA_STEREO = "stereo"
        const val EXTRA_CODEC = "codec"
        const val EXTRA_SOURCE_ID = "sourceId"
        const val EXTRA_BUILTIN_SESSION_ID = "builtinSessionId"

        @JvmStatic
        fun open(
            context: Context,
            videoUrl: String,
            displayName: String,
            projection: String?,
            stereo: String?,
            codec: String?,
            sourceId: String?
        ): Long = launch(context, videoUrl, displayName, projection, stereo, codec, sourceId)

        fun launch(
            context: Context,
            videoUrl: String,
            displayName: String,
            projection: String?,
            stereo: String?,
            codec: String?,
            sourceId: String?
        ): Long {
            // A null or blank sourceId falls back to the URL, so sourceId "  " keys the session by
            // videoUrl.
            val scriptKey = sourceId?.takeIf { it.isNotBlank() } ?: videoUrl
            // The session opens before startActivity so its id can travel in the intent; the same
            // id is returned to the caller on success.
            val builtinSessionId = VrScriptSyncBridge.beginBuiltinSession(scriptKey)
            // Start from the live main activity when there is one; otherwise a new task is needed.
            val mainActivity = MainActivity.activityRef?.get()
                ?.takeIf { !it.isFinishing && !it.isDestroyed }
            val start = mainActivity ?: context
            // This flips to true only after startActivity returns, so any exception it throws
            // leaves it false and the finally block closes the session before the exception
            // propagates.
            var completed = false
            return try {
                // FLAG_ACTIVITY_NEW_TASK is added only when starting from a plain Context, because
                // Android requires it to start an activity from outside an activity.
                start.startActivity(
                    Intent(start, BuiltInVrPlayerActivity::class.java)
                        .putExtra(EXTRA_VIDEO_URL, videoUrl)
                        .putExtra(EXTRA_DISPLAY_NAME, displayName)
                        .putExtra(EXTRA_PROJECTION, projection)
                        .putExtra(EXTRA_STEREO, stereo)
                        .putExtra(EXTRA_CODEC, codec)
                        .putExtra(EXTRA_SOURCE_ID, sourceId)
                        .putExtra(EXTRA_BUILTIN_SESSION_ID, builtinSessionId)
                        .apply { if (mainActivity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                )
                completed = true
                builtinSessionId
            } finally {
                if (!completed) VrScriptSyncBridge.closeBuiltinSession(builtinSessionId)
            }
        }

        /** Draws the HUD of [activity] at once; posted through DispatchRunnable. */
        @JvmStatic
        fun redrawHudNow(activity: BuiltInVrPlayerActivity) = activity.drawHud()

        private const val REQUESTED_VIDEO_WIDTH = 8192
        private const val REQUESTED_VIDEO_HEIGHT = 4096
        private const val SEEK_STEP_MS = 10_000L
        private const val LARGE_SEEK_STEP_MS = 60_000L
        /**
         * Available speeds, from half speed up to double speed.
         */
        private val PLAYBACK_SPEEDS = floatArrayOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f)
        private const val IPD_STEP_MM = 0.5f; private const val IPD_MAX_MM = 10f; private const val IPD_TO_DEGREES = 0.08f; private const val VOLUME_STEP = 0.05f; private const val RESUME_PREFS = "questvr_resume_v1"; private const val RESUME_SAVE_INTERVAL_MS = 5000L; private const val RESUME_MIN_MS = 5000L; private const val RESUME_END_GUARD_MS = 10000L
        /**
         * About four HUD redraws per second.
         */
        private const val HUD_TICK_MS = 250L
        private const val HUD_MESSAGE_MS = 1600L
        private const val HUD_AUTO_HIDE_MS = 5000L
        /**
         * About 25 clock ticks per second, which lets the A-B loop end be caught within roughly 40
         * ms of playback.
         */
        private const val CLOCK_TICK_MS = 40L
        /**
         * 33 ms between HUD draws is about 30 redraws a second.
         */
        private const val HUD_REDRAW_INTERVAL_MS = 33L
        private const val DEVICE_HUD_DOCK_MARGIN_PX = 40f
        /**
         * Minimum milliseconds between resume-state writes made from publishClock.
         */
        private const val RESUME_PERSIST_INTERVAL_MS = 5_000L
    }
}
