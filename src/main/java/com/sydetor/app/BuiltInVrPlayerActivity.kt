/*
 * Plays a video with ExoPlayer inside an OpenXR session, where separate renderers and Surfaces
 * hold the HUD, the device panel and the subtitles. When the pointer hits a HUD target,
 * activateHudTarget turns it into a player or menu action and then republishes the clock. One
 * main-looper Handler runs the timing: clockTick every 40 ms enforces the A-B loop and publishes
 * position, and hudTick redraws the HUD every 250 ms. The menu page, pointer, visibility flags and
 * xrOwnerId are shared between these callbacks and the OpenXrVideoBridge calls.
 */
package com.sydetor.app

import a0.PlaybackHost
import android.media.audiofx.LoudnessEnhancer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.ui.PlayerView

import f.BaseActivity

class BuiltInVrPlayerActivity : BaseActivity(), PlaybackHost {
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var resumeOnFocus = false
    private var controlsDismissed = false
    private var activeCues: CueGroup = CueGroup.EMPTY_TIME_ZERO

    private var xrActive = false
    private var xrSurface: Surface? = null
    /**
     * Owner id passed to every OpenXrVideoBridge call here, such as recenter, HUD distance and HUD
     * visibility.
     */
    private var xrOwnerId = 0L
    private var builtinSessionId = 0L

    private var hudRenderer: OpenXrHudRenderer? = null
    private var hudSurface: Surface? = null
    private var deviceHudRenderer: OpenXrHudRenderer? = null
    private var deviceHudSurface: Surface? = null
    private var hudTitle = "Example VR"
    private var hudFormat = "AUTO"
    private var deviceDistance = 2.0f
    private var preciseSeeking = false
    private var hudEnabled = true
    private var controlsVisible = true
    private var deviceCollapsed = false
    private var deviceDockLeft = false
    private var lastDevicePage = VrMenuPage.DEVICES
    private var deviceDx = 0f
    private var deviceDy = 0f
    private var exitRequested = false
    private var pointerVisible = false
    private var pointerX = 0f
    private var pointerY = 0f
    private var pointerDevicePlane = false
    private var subtitleRenderer: OpenXrSubtitleRenderer? = null
    private var subtitleSurface: Surface? = null
    private var subtitleSize = OpenXrSubtitleRenderer.Size.NORMAL
    private var playbackError = ""
    private var hudMessage = ""
    private var hudMessageUntilMs = 0L
    private var hudRedrawPending = false
    private var lastHudDrawMs = 0L
    /**
     * Starts at creation time, so the auto-hide timer in hudRedraw counts from launch until the
     * first interaction.
     */
    private var lastHudInteractionMs = SystemClock.elapsedRealtime()
    private var lastAudibleVolume = 1f
    private var resumeKey = ""
    private var lastResumePersistMs = 0L
    private var playbackResourcesReleased = false
    private var activeProjection = "flat"
    private var activeStereo = "mono"
    private var screenSettings = VrScreenSettings()
    private var imageSettings = VrImageSettings()
    private var audioSettings = VrAudioSettings()
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var detectedProjection = "flat"
    private var detectedStereo = "mono"
    private var sourceGeometry = VrSourceGeometry(1.0f, 0, 0)
    /**
     * Changed in IPD_STEP_MM steps by the IPD_DOWN and IPD_UP targets.
     */
    private var stereoIpdOffsetMm = 0f
    private var menuPage = VrMenuPage.MAIN
    private var menuScroll = 0f
    private var curvatureSupported = false
    private var claritySupported = false
    private var imageAdjustmentSupported = false
    private var lastNormalProjection = "vr180"


    /**
     * Begins with no capture, so no gesture is in progress until the pointer starts one.
     */
    private val pointerGesture = VrHudInput().apply { capture = VrHudInput.Capture.NONE }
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
        val active = xrActive && (!controlsDismissed || hudMessage.isNotEmpty() ||
            (menuPage != VrMenuPage.MAIN && controlsVisible && menuPage != VrMenuPage.DEVICES &&
            SystemClock.elapsedRealtime() - lastHudInteractionMs > HUD_AUTO_HIDE_MS))
        if (active) drawHud()
    }

    private fun activateHudTarget(target: OpenXrHudRenderer.Target) {
        // Without a player no target acts, not even EXIT.
        val exo = player ?: return
        when (target) {
            OpenXrHudRenderer.Target.PLAY -> handleOpenXrControl(1)
            OpenXrHudRenderer.Target.TIMELINE -> {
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
            OpenXrHudRenderer.Target.BACK60 -> seekBy(-LARGE_SEEK_STEP_MS, "后退 60 秒")
            OpenXrHudRenderer.Target.BACK10 -> seekBy(-SEEK_STEP_MS, "后退 10 秒")
            OpenXrHudRenderer.Target.FORWARD10 -> seekBy(SEEK_STEP_MS, "快进 10 秒")
            OpenXrHudRenderer.Target.FORWARD60 -> seekBy(LARGE_SEEK_STEP_MS, "快进 60 秒")
            OpenXrHudRenderer.Target.SPEED -> cyclePlaybackSpeed()
            OpenXrHudRenderer.Target.MUTE -> toggleMute()
            OpenXrHudRenderer.Target.RECENTER -> {
                OpenXrVideoBridge.requestRecenter(xrOwnerId)
                showHudFeedback("视角已重置")
            }
            OpenXrHudRenderer.Target.IPD_DOWN -> adjustStereoIpd(-IPD_STEP_MM)
            OpenXrHudRenderer.Target.IPD_UP -> adjustStereoIpd(IPD_STEP_MM)
            OpenXrHudRenderer.Target.DISTANCE -> {
                OpenXrVideoBridge.cycleHudDistance(xrOwnerId)
                showHudFeedback("面板距离已切换")
            }
            OpenXrHudRenderer.Target.MANAGE -> openMenu(VrMenuPage.OSR)
            OpenXrHudRenderer.Target.DEVICES -> { openMenu(VrMenuPage.DEVICES); QuestControlBridge.request("devices") }
            OpenXrHudRenderer.Target.FORMAT -> openMenu(VrMenuPage.FORMAT)
            OpenXrHudRenderer.Target.ADVANCED -> openMenu(VrMenuPage.ADVANCED)
            OpenXrHudRenderer.Target.AUDIO -> openMenu(VrMenuPage.AUDIO)
            OpenXrHudRenderer.Target.AUDIO_SETTINGS -> openMenu(VrMenuPage.VOLUME)
            OpenXrHudRenderer.Target.SOURCE -> {
                showHudFeedback("返回视频目录")
                exitPlayer()
            }
            // These source actions have no handler here and only show a notice.
            OpenXrHudRenderer.Target.SOURCE_AB,
            OpenXrHudRenderer.Target.SOURCE_DELETE,
            OpenXrHudRenderer.Target.SOURCE_PLAYLIST,
            OpenXrHudRenderer.Target.SOURCE_FAVORITE -> showHudFeedback("当前播放来源未提供对应操作")
            OpenXrHudRenderer.Target.REPEAT -> {
                // Toggles between ONE and OFF; any other mode, such as ALL, becomes ONE.
                exo.repeatMode = if (exo.repeatMode == Player.REPEAT_MODE_ONE) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
                showHudFeedback(if (exo.repeatMode == Player.REPEAT_MODE_ONE) "循环播放已开启" else "循环播放已关闭")
            }
            OpenXrHudRenderer.Target.COLLAPSE -> {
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
     * Unlike hudRedraw, this redraws on every tick with no visibility check of its own.
     */
    private val hudTick = object : Runnable {
        override fun run() {
            drawHud()
            clockHandler.postDelayed(this, HUD_TICK_MS)
        }
    }

    companion object {
        private const val EXTRA_VIDEO_URL = "videoUrl"
        private const val EXTRA_PROJECTION = "projection"
        private const val EXTRA_STEREO = "stereo"
        private const val EXTRA_DISPLAY_NAME = "displayName"
        private const val EXTRA_SOURCE_ID = "sourceId"
        private const val EXTRA_CODEC = "codec"

        private const val TAG = "BuiltInVrPlayer"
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
    }

}
