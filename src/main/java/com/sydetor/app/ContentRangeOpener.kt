/*
 * Opens a content URI as a stream positioned at the requested byte offset and keeps the descriptor
 * open until the returned stream is closed; the length argument is ignored.
 */
package com.sydetor.app

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class ContentRangeOpener(
    private val context: Context,
    private val uri: Uri,
) : (Long, Long) -> InputStream {
    override fun invoke(offset: Long, @Suppress("UNUSED_PARAMETER") contentLength: Long): InputStream {
        // When the resolver returns no descriptor, an empty stream is returned instead of
        // throwing.
        val descriptor = context.contentResolver.openAssetFileDescriptor(uri, "r")
            ?: return ByteArrayInputStream(ByteArray(0))
        // A stream that can't be made or positioned closes the descriptor before the error goes on.
        val stream = try {
            descriptor.createInputStream().also { VideoHttpServer.skipFully(it, offset) }
        } catch (e: Exception) {
            descriptor.close()
            throw e
        }
        return DescriptorInputStream(stream, descriptor)
    }
}
