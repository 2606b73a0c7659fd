/*
 * Media cache helpers: MainActivity loads this object during startup so the cache copier is ready
 * before the first native call, and vrPlayerFileName gives the file name a cached video is stored
 * under for VR players.
 */
package com.sydetor.app

import android.util.Log
import java.net.URLDecoder

object MediaCacheBridge {
    private const val TAG = "MediaCacheBridge"
    private const val DEFAULT_NAME = "SydeTorVR_180_LR.mp4"

    init {
        // Loads the cache copier (worker thread and job table) ahead of its first use.
        VrLocalCacheBridge
        Log.i(TAG, "media cache ready")
    }

    /**
     * A file-system safe name for a cached copy: the display name (else the source's last path
     * segment) with each run of characters not allowed in file names turned into one underscore,
     * keeping the source's extension when the name has none. Blank names give the default VR name.
     */
    @JvmStatic
    fun vrPlayerFileName(source: String, displayName: String): String {
        val path = source.substringBefore('?')
        val sourceName = runCatching { URLDecoder.decode(path, "UTF-8") }.getOrDefault(path)
            .substringAfterLast('/').substringAfterLast('\\')
        val base = displayName.trim().ifBlank { sourceName.trim() }
            .replace(Regex("[\\\\/:*?\"<>|]+"), "_")
            .trim('.', ' ')
            .ifBlank { return DEFAULT_NAME }
        val ext = sourceName.substringAfterLast('.', "").takeIf { it.isNotBlank() && it.length <= 5 } ?: "mp4"
        return if (base.substringAfterLast('.', "").isEmpty()) "$base.$ext" else base
    }
}
