/*
 * Bundles everything the VR playback menu displays into one immutable snapshot: screen, projection
 * and stereo choices, image and audio settings, volume and speed, looping bounds, and the
 * selectable audio, subtitle and info entries. As a data class, it changes only through copy with
 * altered fields.
 */
package com.sydetor.app

data class VrPlaybackMenuState(
    val screen: VrScreenSettings = VrScreenSettings(),
    val projection: String = "flat",
    val stereo: String = "mono",
    val image: VrImageSettings = VrImageSettings(),
    val imageSupported: Boolean = false,
    val claritySupported: Boolean = false,
    val curvatureSupported: Boolean = false,
    val sourceAspectAvailable: Boolean = false,
    val convergence: Float = 0f,
    val volume: Float = 1f,
    val speed: Float = 1f,
    val audio: VrAudioSettings = VrAudioSettings(),
    val looping: Boolean = false,
    val preciseSeeking: Boolean = false,
    val loopStart: Long? = null,
    val loopEnd: Long? = null,
    val audioChoices: List<VrMenuEntry> = emptyList(),
    val audioAutomatic: Boolean = true,
    val subtitleChoices: List<VrMenuEntry> = emptyList(),
    val subtitlesOff: Boolean = true,
    val subtitleSize: OpenXrSubtitleRenderer.Size = OpenXrSubtitleRenderer.Size.NORMAL,
    val info: List<VrMenuEntry> = emptyList(),
)
