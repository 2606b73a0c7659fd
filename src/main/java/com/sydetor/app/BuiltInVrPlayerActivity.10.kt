/*
 * Guesses a video's playback format (projection, stereo layout and codec) from its file name, lets
 * explicit overrides replace those guesses, and turns the result into a status label and a numeric
 * stereo code. The format is an immutable value. fromFileName builds one by matching tokens, and
 * withFallbacks returns a new copy with any valid overrides applied. label and stereoCode only
 * read it.
 */
package com.sydetor.app

import a0.L_2
import f.l_2
import java.net.URLDecoder

class BuiltInVrPlayerActivity : l_2(), L_2 {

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

}
