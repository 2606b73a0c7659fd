/*
 * Plays one video in VR, through an OpenXR video bridge when one can be created and through a flat
 * spherical player view otherwise. onCreate reads per-source settings from shared preferences
 * whose keys start with a hash of the resume key, resolves projection and stereo, and creates the
 * bridge, the HUD and subtitle renderers, and an ExoPlayer in that order. Any exception during
 * that setup unwinds what was made and returns to MainActivity. Main-thread runnables refresh the
 * clock and HUD, and player callbacks republish the clock. onPause hides the overlays, records
 * whether to resume, pauses and saves state, and onDestroy saves again before releasing resources.
 */
package com.sydetor.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.media3.ui.PlayerView
import f.l_2
import java.util.Locale
import kotlin.math.abs

/**
 * Registered as the player's own listener in onCreate, so the callbacks at the end run on that
 * player's events.
 */
class BuiltInVrPlayerActivity : l_2(), Player.Listener {
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 100 ms once first posted, so the clock keeps publishing until the
     * callback is removed from clockHandler.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            publishClock(false)
            clockHandler.postDelayed(this, 100)
        }
    }
    /**
     * Reposts itself every 180 ms but draws only while the OpenXR path is active. onPause removes
     * it, which stops the loop.
     */
    private val hudTick = object : Runnable {
        override fun run() {
            if (xrActive) renderOpenXrHud()
            clockHandler.postDelayed(this, 180)
        }
    }
    /**
     * Clears the pending flag before drawing, so a redraw requested while this one runs is queued
     * again rather than dropped.
     */
    private val hudRedraw = Runnable {
        hudRedrawPending = false
        renderOpenXrHud()
    }

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private var hudSurface: Surface? = null
    private var deviceHudSurface: Surface? = null
    private var subtitleSurface: Surface? = null
    private var hudRenderer: OpenXrHudRenderer? = null
    private var deviceHudRenderer: OpenXrHudRenderer? = null
    private var subtitleRenderer: OpenXrSubtitleRenderer? = null
    private var xrSurface: Surface? = null
    private var xrActive: Boolean = false
    /**
     * Stays 0 when no bridge is created, and 0 is still passed to every OpenXrVideoBridge call.
     */
    private var xrOwnerId: Long = 0L
    private var exitRequested = false
    private var resumeOnFocus = false
    private var preciseSeeking = false
    private var stereoIpdOffsetMm = 0f
    private var builtinSessionId = 0L
    private var deviceDistance = 2.0f
    private var deviceDockLeft = false
    private var deviceDx = 0f
    private var deviceDy = 0f
    private var subtitleSize = OpenXrSubtitleRenderer.Size.NORMAL
    private var hudTitle: String? = null
    private var hudFormat: String? = null
    private var lastAudibleVolume = 1f
    private var hudRedrawPending = false
    private lateinit var resumeKey: String
    private var activeProjection: String? = null
    private var activeStereo: String? = null
    private var screenSettings: VrScreenSettings? = null
    private var imageSettings: VrImageSettings? = null
    private var audioSettings: VrAudioSettings? = null
    private var detectedProjection: String? = null
    private var detectedStereo: String? = null
    private var lastNormalProjection: String? = null
    private lateinit var pointerGesture: VrHudInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
        val videoUrl = intent.getStringExtra("videoUrl").orEmpty().trim()
        if (videoUrl.isEmpty()) {
            // Without a source there is no VR session to create, so return to the main screen.
            Log.w("BuiltInVrPlayer", "empty VR launch routed to MainActivity")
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
        val displayName = intent.getStringExtra("displayName").orEmpty().ifBlank { "Lumen Deck VR" }
        // The source id is trimmed and lowercased; an empty result or a missing extra falls back
        // to the raw video URL.
        resumeKey = intent.getStringExtra("sourceId")?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { videoUrl } ?: videoUrl
        // A positive session id from the launch intent is reused; zero or a negative one starts a
        // new built-in session keyed by resumeKey.
        builtinSessionId = intent.getLongExtra("builtinSessionId", 0L)
            .takeIf { it > 0L }
            ?: VrScriptSyncBridge.beginBuiltinSession(resumeKey)
        val prefs = getSharedPreferences("questvr_resume_v1", Context.MODE_PRIVATE)
        // Every saved key for this source starts with its hash as unsigned hex, so a hashCode of
        // -1 gives the prefix "ffffffff".
        val prefix = resumeKey.hashCode().toUInt().toString(16)
        // A saved VR180 choice does not override a file detected as fisheye180
        // unless the launch itself names a projection.
        val detected = PlaybackFormat.fromFileName("$resumeKey $displayName")
        detectedProjection = detected.projection
        detectedStereo = detected.stereo
        val launchProjection = intent.getStringExtra("projection")
        val launchStereo = intent.getStringExtra("stereo")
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
            intent.getStringExtra("codec"),
        )
        Log.i("BuiltInVrPlayer", "launch format ${resolved.projection}/${resolved.stereo}; synchronous frame probe bypassed")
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
                pitchDegrees = prefs.getFloat("$prefix.tilt", 0.0f),
                aspectRatio = prefs.getFloat("$prefix.aspect", 16f / 9f),
                flatContentAspect = if (prefs.getInt("$prefix.aspectPolicyVersion", 0) >= 1) {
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
                headLockedScreen = prefs.getBoolean("$prefix.headLocked", false),
                fisheyeHorizontalFov = prefs.getFloat("$prefix.fishFov", 180f),
                screenCurvature = prefs.getFloat("$prefix.curvature", 0f),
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
            stereoIpdOffsetMm = prefs.getFloat("$prefix.convergence", 0f).coerceIn(-10f, 10f)
            // Seek to the nearest keyframe unless precise seeking is enabled.
            preciseSeeking = prefs.getBoolean("player.preciseSeeking", false)
            // Negative saved values become 0, and the result is passed to setMediaItem as the
            // start position in milliseconds.
            val bytes = prefs.getLong("$prefix.position", 0L).coerceAtLeast(0L)
            // A null bridge leaves the owner id at 0 and the surface null, which selects the flat
            // layout below.
            val bridge = OpenXrVideoBridge.create(this, 8192, 4096, resolved.projection, resolved.stereo)
            xrOwnerId = bridge?.ownerId ?: 0L
            VrScriptSyncBridge.bindBuiltinOwner(builtinSessionId, xrOwnerId)
            xrSurface = bridge?.surface
            // Without an OpenXR surface playback uses the flat layout.
            xrActive = xrSurface != null
            restoreImageAdjustment()
            OpenXrVideoBridge.setPresentation(xrOwnerId, activeProjection, activeStereo, screenSettings)
            OpenXrVideoBridge.setStereoConvergence(xrOwnerId, stereoIpdOffsetMm * 0.08f)
            hudTitle = displayName
            hudFormat = buildString {
                append(resolved.projection.uppercase(Locale.ROOT))
                append(" · ")
                append(resolved.stereo.uppercase(Locale.ROOT))
                append(" · ")
                append(resolved.codec.uppercase(Locale.ROOT))
            }
            if (xrActive) {
                val bridge = OpenXrVideoBridge
                // Once the XR path is chosen the main HUD surface is required; a missing one
                // throws and sends the launch to the failure path.
                hudSurface = checkNotNull(bridge.hudSurface(xrOwnerId)) { "XR HUD surface missing" }
                deviceHudSurface = bridge.deviceHudSurface(xrOwnerId)
                deviceHudRenderer = deviceHudSurface?.let { OpenXrHudRenderer(it, layer = 2) }
                val hudSurfaceForRenderer = hudSurface
                hudRenderer = hudSurfaceForRenderer?.let {
                    // The main HUD takes layer 0 when there is no device HUD and layer 1 when
                    // there is one, which sits on layer 2.
                    OpenXrHudRenderer(it, layer = if (deviceHudRenderer == null) 0 else 1)
                }
                subtitleSurface = bridge.subtitleSurface(xrOwnerId)
                subtitleRenderer = subtitleSurface?.let { OpenXrSubtitleRenderer(it) }
            }
            OpenXrVideoBridge.setControlListener(xrOwnerId, ::handleOpenXrControl)
            OpenXrVideoBridge.setPointerListener(xrOwnerId, ::handleOpenXrPointer)
            // The layout has to match xrActive, because the player view and status view are looked
            // up from it next.
            setContentView(
                if (xrActive) R.layout.activity_vr_builtin_player_openxr else R.layout.activity_vr_builtin_player
            )
            findViewById<TextView>(R.id.vr_openxr_status).text = resolved.statusLabel(xrActive)
            playerView = findViewById(R.id.vr_openxr_player_view)
            (playerView.videoSurfaceView as? SphericalGLSurfaceView)?.apply {
                setUseSensorRotation(true)
                setDefaultStereoMode(resolved.stereoCode())
            }
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("LumenDeckVR/1.0")
                .setAllowCrossProtocolRedirects(true)
            val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)
            val loadControlBuilder = DefaultLoadControl.Builder()
            loadControlBuilder.c()
            // 96 MiB target buffer.
            loadControlBuilder.setTargetBufferBytes(100663296)
            loadControlBuilder.d()
            loadControlBuilder.b()
            // The player exists only as a local until setup succeeds, and the player field is
            // assigned near the end.
            val instance = ExoPlayer.Builder(this)
                .setLoadControl(loadControlBuilder.build())
                .setMediaSourceFactory(o0.p_2(dataSourceFactory))
                .build()
            instance.addListener(this)
            playerView.player = instance
            // With no XR surface, the video goes to the surface of the player view assigned on the
            // line above.
            xrSurface?.let { instance.setVideoSurface(it) }
            instance.setSeekParameters(if (preciseSeeking) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
            instance.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)), bytes)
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
            Log.e("BuiltInVrPlayer", "VR launch failed source=$videoUrl", failure)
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
        if (::playerView.isInitialized && !xrActive) {
            (playerView.videoSurfaceView as? SphericalGLSurfaceView)?.onPause()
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
}
