package com.sydetor.app

import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** 从 SMB、content:// 或本地路径读取脚本文本。 */
object ScriptReadBridge {

    /**
     * The order matters here. A UTF-16 BOM wins first, then strict UTF-8 with or without its BOM.
     * The fallback below runs only when UTF-8 reports malformed or unmappable input.
     */
    private fun decodeScriptText(bytes: ByteArray): String {
        // UTF-16 BOM
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        }
        val utf8Start = if (
            bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) 3 else 0
        val utf8Bytes = ByteBuffer.wrap(bytes, utf8Start, bytes.size - utf8Start)
        try {
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(utf8Bytes)
                .toString()
                .removePrefix("\uFEFF")
        } catch (_: CharacterCodingException) {
            // 非 UTF-8：按 NUL 字节分布判断 UTF-16，否则按 GB18030 解码
        }
        // Looks at no more than the first 512 bytes. Mostly-ASCII text in UTF-16 has a zero in
        // every other byte, so counting zeros at even and odd offsets shows both the UTF-16 guess
        // and its byte order.
        val sampleLen = minOf(bytes.size, 512)
        var evenZeros = 0
        var oddZeros = 0
        var i = 0
        while (i < sampleLen) {
            if (bytes[i] == 0.toByte()) {
                if (i % 2 == 0) evenZeros++ else oddZeros++
            }
            i++
        }
        // Example: a 512-byte sample gives a threshold of 64, so more than 64 zeros at either
        // parity counts as UTF-16. A 7-byte file has a threshold of 0, so a single NUL byte is
        // enough.
        val nulThreshold = sampleLen / 8
        val looksUtf16 = evenZeros > nulThreshold || oddZeros > nulThreshold
        if (!looksUtf16) {
            // The String constructor replaces undecodable bytes instead of throwing, so this
            // branch always returns text.
            return String(bytes, Charset.forName("GB18030")).removePrefix("\uFEFF")
        }
        // Little-endian ASCII puts the zero byte at odd offsets, so more odd zeros selects
        // UTF_16LE. A tie also selects LE.
        val utf16Charset = if (oddZeros >= evenZeros) Charsets.UTF_16LE else Charsets.UTF_16BE
        return String(bytes, utf16Charset).removePrefix("\uFEFF")
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readText(pathOrUri: String, hintName: String?): String {
        // Fails with IllegalStateException before any I/O if MainActivity.appContext has not been
        // set.
        val ctx = MainActivity.appContext
            ?: throw IllegalStateException("app context not ready")
        val p = pathOrUri.trim()
        if (p.isEmpty()) {
            throw IllegalArgumentException("empty script path")
        }
        // This 32 MiB limit is passed to SmbBridge.readFileBytes. Content and file reads are not
        // bounded here.
        val cap = 32L * 1024L * 1024L
        val bytes: ByteArray = when {
            SmbBridge.isSmbUri(p) ->
                try {
                    SmbBridge.readFileBytes(p, cap)
                } catch (e: Exception) {
                    // Any SMB failure is rewrapped as an IOException with a message from
                    // SmbReadDiagnostic, and the original cause is kept.
                    throw IOException(SmbReadDiagnostic.describe(e), e)
                }
            p.startsWith("content:") -> {
                val uri = Uri.parse(p)
                // openInputStream can return null. That case is reported with hintName rather than
                // the URI.
                ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("无法打开脚本: $hintName")
            }
            else -> {
                val path = p.removePrefix("file://")
                val f = File(path)
                if (!f.isFile) {
                    throw IllegalStateException("脚本文件不存在: ${f.absolutePath}")
                }
                f.readBytes()
            }
        }
        // SMB 读取结果为空时抛出带标记的 IOException
        if (bytes.isEmpty() && SmbBridge.isSmbUri(p)) {
            throw IOException("[SMB_SCRIPT_EMPTY]")
        }
        // An empty non-SMB result raises IllegalStateException instead, so callers can tell the
        // two cases apart.
        if (bytes.isEmpty()) {
            throw IllegalStateException("脚本文件为空: $hintName")
        }
        return decodeScriptText(bytes)
    }
}
