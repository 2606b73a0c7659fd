/*
 * Holds only a nested result: optional projection and stereo labels, a confidence and evidence
 * text.
 */
package com.sydetor.app

class VrFrameFormatDetector {
    data class Result(
        val projection: String?,
        val stereo: String?,
        val confidence: Double,
        val evidence: String
    )
}
