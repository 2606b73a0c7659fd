/*
 * Wraps a descriptor-backed file stream so closing it closes the stream first and then always the
 * descriptor, whose own close failure is swallowed.
 */
package com.sydetor.app

import android.content.res.AssetFileDescriptor
import java.io.FileInputStream
import java.io.FilterInputStream

internal class DescriptorInputStream(
    stream: FileInputStream,
    private val descriptor: AssetFileDescriptor,
) : FilterInputStream(stream) {
    override fun close() {
        try {
            super.close()
        } finally {
            runCatching { descriptor.close() }
        }
    }
}
