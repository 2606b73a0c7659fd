package com.sydetor.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves content:// video URIs through the local video HTTP server.
 */
object ContentUriStreamBridge {

    data class Entry(
        val uri: String,
        val mime: String,
        val size: Long,
    )

    /**
     * Keyed by session id. Registering the same URI again replaces its entry, and nothing here
     * ever removes one.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    @JvmStatic
    fun getEntry(sessionId: String): Entry? = entries[sessionId]

    @JvmStatic
    fun sessionIdForUri(contentUri: String): String =
        sha256Hex(contentUri.trim()).take(32)

    @JvmStatic
    fun register(ctx: Context, contentUri: String, hintName: String?): Entry {
        val trimmed = contentUri.trim()
        val id = sessionIdForUri(trimmed)
        val parsed = Uri.parse(trimmed)
        // A size of 0 means neither lookup in querySize found a positive length.
        val size = querySize(ctx, parsed)
        // When the resolver reports no type, the MIME type is guessed from the hint name's
        // extension.
        val mime = ctx.contentResolver.getType(parsed) ?: mimeFromHint(hintName)
        val entry = Entry(uri = trimmed, mime = mime, size = size)
        entries[id] = entry
        return entry
    }

    @JvmStatic
    fun streamUrl(ctx: Context, contentUri: String, hintName: String?): String {
        // sessionIdForUri trims its input, so this id matches the key that register stores.
        val sessionId = sessionIdForUri(contentUri)
        register(ctx, contentUri, hintName)
        val port = VideoHttpServer.ensureStarted(ctx)
        val name = hintName?.trim().orEmpty()
        if (name.isEmpty()) return "http://127.0.0.1:$port/c/$sessionId"
        // Each run of the characters \ / : * ? " < > | becomes one underscore, so "a:b?.mkv"
        // becomes "a_b_.mkv".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]+"), "_")
        // URLEncoder uses form encoding and writes spaces as "+", so those are turned into %20 for
        // a URL path segment.
        val encoded = URLEncoder.encode(safe, "UTF-8").replace("+", "%20")
        return "http://127.0.0.1:$port/c/$sessionId/$encoded"
    }

    internal fun mimeFromHint(name: String?): String {
        // A name without a dot, or a null name, gives an empty extension and falls through to
        // video/mp4. "Clip.MKV" maps to video/x-matroska.
        val ext = name?.substringAfterLast('.', "")?.lowercase(Locale.ROOT).orEmpty()
        return when (ext) {
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "avi" -> "video/x-msvideo"
            "mov" -> "video/quicktime"
            "3gp" -> "video/3gpp"
            "mts", "m2ts", "ts" -> "video/mp2t"
            "ogg" -> "video/ogg"
            else -> "video/mp4"
        }
    }

    private fun querySize(ctx: Context, uri: Uri): Long {
        ctx.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (idx >= 0) {
                    val s = cursor.getLong(idx)
                    if (s > 0L) return s
                }
            }
        }
        // If the cursor has no positive size, the length of an opened asset descriptor is used
        // instead, and any failure there yields 0.
        return runCatching {
            ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                afd.length.takeIf { it > 0L } ?: 0L
            } ?: 0L
        }.getOrDefault(0L)
    }

    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
