/*
 * Opens a local file and skips to the requested offset, returning the positioned stream; the
 * content length is ignored.
 */
package com.sydetor.app

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

internal class LocalRangeOpener(
    private val file: File,
) : (Long, Long) -> InputStream {
    override fun invoke(offset: Long, @Suppress("UNUSED_PARAMETER") contentLength: Long): InputStream =
        FileInputStream(file).also { stream ->
            // A stream that can't reach the offset is closed before the error goes on.
            try { VideoHttpServer.skipFully(stream, offset) } catch (e: Exception) { stream.close(); throw e }
        }
}
