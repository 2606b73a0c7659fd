/*
 * Drives in-headset video playback by pairing an ExoPlayer with OpenXR surfaces and HUD, subtitle
 * and device-panel overlays, all tied to one owner id from xrOwnerId. As playback advances,
 * publishClock pushes position and play state to the shared BuiltInVrPlaybackClock and
 * OpenXrVideoBridge and throttles resume persistence. User actions such as seeking, muting and
 * scrolling a menu change player or HUD state, then call showHudFeedback or drawHud to redraw.
 * releasePlaybackResources runs teardown once, cancelling handler callbacks before releasing the
 * player and surfaces, so nothing ticks against released objects.
 */
package com.sydetor.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import android.media.audiofx.LoudnessEnhancer
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.ui.PlayerView
import f.l_2
import org.json.JSONObject

class BuiltInVrPlayerActivity : l_2(), Player.Listener {
    private var xrActive = false
    /**
     * Owner id passed to every OpenXrVideoBridge call and compared against the shared clock's
     * sessionId; zero means no owner.
     */
    private var xrOwnerId = 0L
    /**
     * When positive, release closes this sync session; otherwise sync is stopped by resumeKey.
     */
    private var builtinSessionId = 0L
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var xrSurface: Surface? = null
    private var deviceHudSurface: Surface? = null
    private var deviceHudRenderer: OpenXrHudRenderer? = null
    private var deviceDx = 0f
    private var deviceDy = 0f
    private var deviceDistance = 2.0f
    private lateinit var activeCues: CueGroup
    private var subtitleSurface: Surface? = null
    private var subtitleRenderer: OpenXrSubtitleRenderer? = null
    private var subtitleSize = OpenXrSubtitleRenderer.Size.NORMAL
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private lateinit var imageSettings: VrImageSettings
    private lateinit var audioSettings: VrAudioSettings
    private var imageAdjustmentSupported = false
    private var claritySupported = false
    private var curvatureSupported = false
    private var controlsVisible: Boolean
    private var preciseSeeking = false
    private var resumeOnFocus = false
    /**
     * Guard that makes releasePlaybackResources run its teardown at most once.
     */
    private var playbackResourcesReleased = false
    private var controlsDismissed = false
    private var deviceCollapsed = false
    private var deviceDockLeft = false
    /**
     * Elapsed-realtime deadline until which hudMessage counts as current; set 1.6 s ahead by
     * showHudFeedback.
     */
    private var hudMessageUntilMs = 0L
    private var hudRedrawPending = false
    private var hudRenderer: OpenXrHudRenderer? = null
    private var hudSurface: Surface? = null
    /**
     * Elapsed-realtime mark that publishClock compares against RESUME_PERSIST_INTERVAL_MS before
     * calling persistResumeState.
     */
    private var lastResumePersistMs = 0L
    private var menuScroll = 0f
    private var hudEnabled: Boolean
    private lateinit var hudMessage: String
    private var lastHudInteractionMs: Long
    /**
     * Volume restored by toggleMute when unmuting.
     */
    private var lastAudibleVolume: Float
    private lateinit var resumeKey: String
    private lateinit var menuPage: VrMenuPage
    private val pointerGesture: VrHudInput
    private val clockHandler: Handler
    private val hudRedraw: Runnable
    private val clockTick: Runnable
    private val hudTick: Runnable

    private fun publishClock(forcePaused: Boolean = false) {
        val activePlayer = player ?: return
        val ownerId = xrOwnerId
        val position = activePlayer.currentPosition
        val playing = !forcePaused && activePlayer.isPlaying
        // Only the current or a newer owner may publish to the shared clock.
        synchronized(BuiltInVrPlaybackClock::class.java) {
            // A zero id never publishes, and an equal or larger id takes over, so an older session
            // cannot overwrite a newer one's position; negative positions are stored as 0.
            if (ownerId > 0L && ownerId >= BuiltInVrPlaybackClock.sessionId) {
                BuiltInVrPlaybackClock.sessionId = ownerId
                BuiltInVrPlaybackClock.playing = true
                BuiltInVrPlaybackClock.positionMs = position.coerceAtLeast(0L)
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
        synchronized(BuiltInVrPlaybackClock::class.java) {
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
        val frame = activeCues.cues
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
            if (frame.isNotEmpty()) {
                // A bitmap cue takes precedence over text cues.
                val bitmapCue = frame.lastOrNull { it.bitmap != null }?.bitmap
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
                    val text = frame.mapNotNull { it.text?.toString()?.trim()?.takeIf(String::isNotEmpty) }.joinToString("\n")
                    if (text.isNotEmpty()) OpenXrSubtitleRenderer.drawText(canvas, text, subtitleFontSize)
                }
            }
            drawn = true
        } catch (_: Throwable) {
        } finally {
            try { if (canvas != null) surface.unlockCanvasAndPost(canvas) } catch (_: Throwable) {}
        }
        OpenXrVideoBridge.setSubtitleVisible(xrOwnerId, drawn && frame.isNotEmpty())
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
        val fontSize = if (deviceDockLeft) rect.left else rect.right - 520f
        getSharedPreferences("quest-device-panel", MODE_PRIVATE).edit()
            .putFloat("distance", deviceDistance)
            .putBoolean("left", deviceDockLeft)
            .putFloat("dx", fontSize - if (deviceDockLeft) 40f else 1040f)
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
        hudMessageUntilMs = SystemClock.elapsedRealtime() + 1_600L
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
            Log.w("BuiltInVrPlayer", "audio gain session unavailable", error)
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

    private companion object {
        /**
         * Minimum milliseconds between resume-state writes made from publishClock.
         */
        const val RESUME_PERSIST_INTERVAL_MS = 5_000L
    }
}
