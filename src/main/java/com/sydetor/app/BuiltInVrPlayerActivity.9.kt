/*
 * Hosts in-app video playback as an activity that also receives ExoPlayer events, forwarding them
 * to an OpenXR video presentation and its HUD. Callers start it through the companion's launch,
 * which opens a script-sync session keyed by source id or URL and passes the session id with the
 * video details as intent extras. Player callbacks record errors, first-frame and seek metrics,
 * subtitle cues and video size. A main-looper runnable refreshes HUD data every 250 ms while XR is
 * active, and xrOwnerId tags every OpenXrVideoBridge call made by this activity.
 */
package com.sydetor.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import f.l_2
import u0.k_2

class BuiltInVrPlayerActivity : l_2(), Player.Listener {
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var resumeOnFocus: Boolean = false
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

    }

    /**
     * Null before any failure, set to a user-facing message by onPlayerError and reset to "" on
     * the first rendered frame; the HUD sends orEmpty(), so null and "" both mean no error.
     */
    private var playbackError: String? = null

    private var hudEnabled: Boolean = true
    private var controlsVisible: Boolean = false
    private var xrActive: Boolean = false
    private var xrOwnerId: Long = 0L
    private var hudRenderer: OpenXrHudRenderer? = null
    private var activeProjection: String? = null
    private var activeStereo: String? = null
    private lateinit var screenSettings: VrScreenSettings
    private var sourceGeometry: VrSourceGeometry? = null
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 250 ms while a player exists and keeps ticking even when XR is
     * inactive; once player is null it returns without reposting, which ends the loop.
     */
    private val hudTick = object : Runnable {
        override fun run() {
            val activePlayer = player ?: return
            if (xrActive) {
                OpenXrVideoBridge.setHudData(xrOwnerId, buildXrHudData(activePlayer), playbackError.orEmpty())
                // The HUD shows only when enabled and either the controls or the device panel is
                // visible.
                val visible = hudEnabled && (controlsVisible || devicePanelVisible())
                OpenXrVideoBridge.setHudVisible(xrOwnerId, visible)
            }
            clockHandler.postDelayed(this, 250)
        }
    }

    private var activeCues: CueGroup? = null

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onVolumeChanged(volume: Float) = Unit

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    override fun onPlayerError(error: PlaybackException) {
        Log.e(TAG, "native playback failed code=${error.errorCodeName}", error)
        playbackError = "播放失败：点播放重试，或退出检查视频来源"
        showHudFeedback(playbackError.orEmpty())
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
            // The surface view is resumed only outside XR, and only if it is a k_2.
            if (!xrActive) (it as? k_2)?.onResume()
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
            pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio,
            width = videoSize.width,
            height = videoSize.height
        )
        // screenSettings is lateinit, so it must be assigned before the first video-size callback
        // or this read throws.
        if (screenSettings.sourceAspect) {
            OpenXrVideoBridge.setPresentation(
                xrOwnerId,
                activeProjection,
                activeStereo,
                sourceGeometry!!.applySourceAspect(screenSettings, activeStereo)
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

}
