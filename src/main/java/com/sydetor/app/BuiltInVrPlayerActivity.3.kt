/*
 * Plays video through a media3 ExoPlayer that renders into an OpenXR session, and applies
 * in-headset menu changes to playback, audio gain, image tuning and screen geometry. Slider values
 * enter through applyMenuValue, which sends each key to a specific apply method. Those methods
 * call OpenXrVideoBridge with the current xrOwnerId and report the outcome on the HUD. A format
 * change first tries the presentation in place. If that is refused, bindDisplayFormat releases
 * every surface and renderer and rebuilds the XR output, falling back to the old format or exiting
 * the player.
 */
package com.sydetor.app

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import f.l_2
import kotlin.math.round

class BuiltInVrPlayerActivity : l_2(), Player.Listener {
	private var player: ExoPlayer? = null
	private var lastAudibleVolume = 1.0f
	private var loudnessEnhancer: android.media.audiofx.LoudnessEnhancer? = null
	private lateinit var audioSettings: VrAudioSettings
	private var deviceHudSurface: android.view.Surface? = null
	private var deviceHudRenderer: OpenXrHudRenderer? = null
	private var lastHudInteractionMs = 0L
	private var xrSurface: android.view.Surface? = null
	private var hudSurface: android.view.Surface? = null
	private var hudRenderer: OpenXrHudRenderer? = null
	private var subtitleSurface: android.view.Surface? = null
	private var subtitleRenderer: OpenXrSubtitleRenderer? = null
	private var xrOwnerId = 0L
	private var builtinSessionId = 0L
	private var xrActive = false
	private lateinit var activeProjection: String
	private lateinit var activeStereo: String
	private lateinit var hudFormat: String
	private lateinit var screenSettings: VrScreenSettings
	private lateinit var imageSettings: VrImageSettings
	private var imageAdjustmentSupported = true
	private var claritySupported = true
	private var stereoIpdOffsetMm = 0f
	private lateinit var sourceGeometry: VrSourceGeometry
	private var lastNormalProjection: String? = null
	private fun adjustStereoIpd(deltaMm: Float) {
		// The offset is clamped to ±10 mm and sent at 0.08 per mm, so +10 mm sends 0.8;
		// applyMenuValue and bindDisplayFormat use the same factor.
		stereoIpdOffsetMm = (stereoIpdOffsetMm + deltaMm).coerceIn(-10f, 10f)
		OpenXrVideoBridge.setStereoConvergence(xrOwnerId, stereoIpdOffsetMm * 0.08f)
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
			Log.w("BuiltInVrPlayer", "audio gain update failed", error)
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
				OpenXrVideoBridge.setStereoConvergence(xrOwnerId, value * 0.08f)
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
				Log.e("BuiltInVrPlayer", "display surface transition failed", it)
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
			8192, 4096, projection, stereo) ?: return false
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
		OpenXrVideoBridge.setStereoConvergence(xrOwnerId, stereoIpdOffsetMm * 0.08f)
		restoreImageAdjustment(); renderSubtitles()
		// The final setPresentation result decides whether the rebind counts as applied.
		return OpenXrVideoBridge.setPresentation(xrOwnerId,
			projection, stereo, sourceGeometry.applySourceAspect(screenSettings, stereo))
	}
}
