/*
 * Plays video in an OpenXR scene with ExoPlayer and draws a control HUD plus a movable side panel
 * for the device. Controller and HUD actions arrive as integer codes in handleOpenXrControl. That
 * method changes the player or the menu state, then calls drawHud. drawHud reads state from the
 * player, the metrics and the bridges, folds it into one renderer State and tells
 * OpenXrVideoBridge which HUD layers to show. All of this state lives in plain fields on the main
 * thread, and delayed redraws are posted to the main-looper handler. exitPlayer is the single exit
 * path: it pauses, saves the resume position and releases the player before leaving.
 */
package com.sydetor.app

import a0.PlaybackHost
import f.BaseActivity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import org.json.JSONObject

class BuiltInVrPlayerActivity : BaseActivity(), PlaybackHost {
    companion object {
        private const val TAG = "BuiltInVrPlayer"

        /**
         * Ordered ascending because cyclePlaybackSpeed picks the first entry above the current
         * speed and wraps to the first.
         */
        private val PLAYBACK_SPEEDS = floatArrayOf(0.5f, 1.0f, 1.25f, 1.5f, 2.0f)
        /**
         * 33 ms between HUD draws is about 30 redraws a second.
         */
        private const val HUD_REDRAW_INTERVAL_MS = 33L
        private const val HUD_AUTO_HIDE_MS = 5_000L
        private const val DEVICE_HUD_DOCK_MARGIN_PX = 40f
    }

    private var player: ExoPlayer? = null
    private var userId = -1L
    private var xrOwnerId = 0L

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Once set, later exitPlayer calls skip the release and navigation steps.
     */
    private var exitRequested = false

    private var hudRenderer: OpenXrHudRenderer? = null
    private var deviceHudRenderer: OpenXrHudRenderer? = null
    /**
     * True while a delayed hudRedraw is posted, so drawHud never queues more than one.
     */
    private var hudRedrawPending = false
    /**
     * Zero means the HUD has never been drawn, so the first drawHud call bypasses the throttle.
     */
    private var lastHudDrawMs = 0L
    private var hudTitle: String? = null
    private var hudFormat: String? = null
    /**
     * Stays false until action 5 runs, and drawHud hides every HUD layer while it is false.
     */
    private var hudEnabled = false
    private var controlsVisible = false
    private var playbackError = ""
    private var hudMessage: String? = null
    /**
     * Elapsed-realtime deadline after which hudMessage is no longer shown.
     */
    private var hudMessageUntilMs = 0L
    /**
     * Controls auto-hide when the HUD has had no interaction for HUD_AUTO_HIDE_MS.
     */
    private var lastHudInteractionMs = 0L
    private var activeProjection: String? = null
    private var activeStereo: String? = null
    private var menuPage = VrMenuPage.MAIN
    private var menuScroll = 0f
    private var deviceCollapsed = false
    private var deviceDockLeft = false
    private var deviceDistance = 2.0f
    /**
     * Offsets passed to VrHudLayout to place the device panel, and recomputed when it collapses or
     * expands.
     */
    private var deviceDx = 0f
    private var deviceDy = 0f
    private var controlsDismissed = false
    private val pointerGesture = VrHudInput()
    private var pointerX = 0f
    private var pointerY = 0f
    private var pointerVisible = false
    private var pointerDevicePlane = false
    private var stereoIpdOffsetMm = 0f
    private var resumeOnFocus = false

    /**
     * The scroll limit is the list height (entries × 70 plus 198) minus the visible list height.
     * For example, 5 entries give 548; with safeListHeight 400 the max is 148, so 100 + 72 clamps
     * to 148.
     */
    private fun scrollMenuBy(delta: Float) {
        val rect = currentDeviceRect()
        val layout = VrHudLayout.deviceLayout(rect, deviceCollapsed)
        // Entries only count when the layout shows the current menu page; otherwise maxScroll
        // falls to 0.
        val entries = if (layout.page == menuPage) menuPage.entries(userId > 0) else emptyList()
        val maxScroll = (entries.size * 70 + 198 - layout.safeListHeight).coerceAtLeast(0).toFloat()
        menuScroll = (menuScroll + delta).coerceIn(0f, maxScroll)
        lastHudInteractionMs = SystemClock.elapsedRealtime()
        drawHud()
    }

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bridges are started before any playback and are later read by drawHud for device
        // counts, telemetry and script state.
        UsbBridge.init(applicationContext)
        BleBridge.start(applicationContext)
        VrScriptSyncBridge.start(applicationContext)
        QuestControlBridge.start(applicationContext)
        DataConnectionBridge.start(applicationContext)
        // A positive userId selects the signed-in menu entries in menuEntries and scrollMenuBy.
        userId = UserDatabaseHelper.currentUserId(this)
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

    private fun navigateMenuBack() {
        menuPage = VrMenuPage.MAIN
        menuScroll = 0f
        lastHudInteractionMs = SystemClock.elapsedRealtime()
        drawHud()
    }

    private fun menuEntries(): List<VrMenuEntry> {
        val rect = currentDeviceRect()
        val layout = VrHudLayout.deviceLayout(rect, deviceCollapsed)
        return if (layout.page == menuPage) menuPage.entries(userId > 0) else emptyList()
    }

    private fun persistResumeState() {
        val currentPlayer = player ?: return
        val preferences = getSharedPreferences("playback_state", MODE_PRIVATE)
        // The position is keyed by the HUD title, so nothing is stored when there is no title.
        val identity = hudTitle ?: return
        val position = currentPlayer.currentPosition
        val duration = currentPlayer.duration.takeUnless { it == C.TIME_UNSET } ?: 0L
        val editor = preferences.edit()
        // Positions in the first 5 s or the last 30 s clear the saved entry instead. When the
        // duration is unknown it counts as 0, so any non-negative position meets the second test.
        if (position <= 5_000L || position >= duration - 30_000L) {
            editor.remove("position:$identity").apply()
            return
        }
        editor.putLong("position:$identity", position).apply()
    }

    private fun releasePlaybackResources() {
        player?.release()
        player = null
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

    private fun showHudFeedback(message: String, requestRedraw: Boolean = true) {
        hudMessage = message
        // The message is shown for 1.8 s; drawHud compares the current time against this deadline.
        hudMessageUntilMs = SystemClock.elapsedRealtime() + 1_800L
        if (requestRedraw) drawHud()
    }

    private fun seekBy(deltaMs: Long, feedback: String) {
        val currentPlayer = player ?: return
        // Clamped at zero, so rewinding 10 s from 4 s seeks to 0.
        currentPlayer.seekTo((currentPlayer.currentPosition + deltaMs).coerceAtLeast(0L))
        showHudFeedback(feedback)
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
                    handleOpenXrControl(5)
                    return
                }
                if (menuPage != VrMenuPage.MAIN) {
                    navigateMenuBack()
                    return
                }
                handleOpenXrControl(5)
                return
            }
            if (command > 0) {
                handleOpenXrControl(command)
            }
            return
        }
        // Scrolling is handled before the player check, so the menu scroll offset changes even
        // without a player.
        if (action == 20 || action == 21) {
            scrollMenuBy(if (action == 20) -72f else 72f)
            return
        }
        val currentPlayer = player ?: return
        when (action) {
            1 -> {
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

            2 -> seekBy(10_000L, "快进 10 秒")
            3 -> seekBy(-10_000L, "后退 10 秒")
            4 -> {
                OpenXrVideoBridge.requestRecenter(xrOwnerId)
                showHudFeedback("视角已重置")
            }
            5 -> {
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
            6 -> {
                OpenXrVideoBridge.cycleHudDistance(xrOwnerId)
                showHudFeedback("面板距离已切换")
            }
            7 -> seekBy(60_000L, "快进 60 秒")
            8 -> seekBy(-60_000L, "后退 60 秒")
            9 -> changeVolume(0.05f, "音量")
            10 -> changeVolume(-0.05f, "音量")
            11 -> {
                VrPlaybackMetrics.recordSeekStarted()
                currentPlayer.seekTo(0L)
                currentPlayer.playWhenReady = true
                showHudFeedback("从头播放")
            }
            12 -> cyclePlaybackSpeed()
        }
        publishClock()
        // Action 5 has already drawn, so the redraw is skipped to avoid a second draw.
        if (action != 5) {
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
            pointerGesture.interactionType == VrHudInput.Capture.NONE &&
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
        val quest = runCatching {
            JSONObject(VrScriptSyncBridge.statusJson())
        }.getOrDefault(JSONObject())
        val metrics = VrPlaybackMetrics.snapshot()
        val droppedFrames = runCatching {
            JSONObject(OpenXrVideoBridge.statusJson(xrOwnerId)).optLong("endFrameErrors", 0L)
        }.getOrDefault(0L)
        // While the pointer drags the seek bar, the HUD shows the previewed position. For example,
        // 0.25 of 600 000 ms shows 150 000 ms.
        val positionMs = if (pointerGesture.interactionType == VrHudInput.Capture.SEEK &&
            currentPlayer.duration > 0L
        ) {
            (currentPlayer.duration * pointerGesture.seekNormalized).toLong()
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
                if (quest.optBoolean("scriptLoading")) "脚本加载中 · 视频已开始" else ""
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
            scriptRunning = quest.optBoolean("running", false),
            sourceLabel = metrics.sourceKind,
            rangeRequests = metrics.rangeRequests,
            rangeJumps = metrics.rangeJumps,
            bytesRead = metrics.bytesRead,
            startupMs = metrics.firstByteMs,
            firstFrameMs = metrics.firstFrameMs,
            seekRecoveryMs = metrics.seekRecoveryMs,
            droppedFrames = droppedFrames,
            volumePercent = (currentPlayer.volume * 100).toInt(),
            speed = currentPlayer.playbackParameters.speed,
            message = message,
            muted = currentPlayer.volume <= 0.001f,
            pointerX = pointerX,
            pointerY = pointerY,
            pointerVisible = pointerVisible,
            stereoIpdMm = stereoIpdOffsetMm,
            deviceCount = BleBridge.connectedSessionCount() + UsbBridge.connectedSessionCount(),
            writesAccepted = BleBridge.writeAcceptedCount(),
            writesFailed = BleBridge.writeFailureCount(),
            projection = activeProjection,
            stereoMode = activeStereo,
            repeatOne = currentPlayer.repeatMode == Player.REPEAT_MODE_ONE,
            menuPage = menuPage,
            menuEntries = entries,
            menuScroll = menuScroll,
            controlsVisible = controlsVisible,
            deviceCollapsed = deviceCollapsed,
            deviceDockLeft = deviceDockLeft,
            deviceDx = deviceDx,
            deviceDy = deviceDy,
            hapticState = hapticState,
            hapticPressure = hapticPressure,
            hapticTemperature = hapticTemperature,
            axisLevels = axisLevels,
            screenDevicePlane = pointerDevicePlane,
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

    private fun publishClock(forcePaused: Boolean = false) {
    }

    private val hudRedraw = Runnable {
        // Cleared first, so the drawHud it calls can post another redraw if still throttled.
        hudRedrawPending = false
        drawHud()
    }
}
