/*
 * Serves video files reached over SMB to other apps as read-only, seekable file descriptors, along
 * with the metadata (name, size, MIME type) a content resolver asks for first. Every entry point
 * runs parseRoute to check the authority and pull out the route id and file name, then looks the
 * route up through VideoHttpServer's stable SMB helpers. openFile starts a dedicated HandlerThread
 * for each opened descriptor, and the platform calls the proxy callback on that thread. Each read
 * fetches one byte range from the SMB source, and the thread is quit when the descriptor is
 * released or when opening fails.
 */
package com.sydetor.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.OpenableColumns

/**
 * Exposes SMB-backed videos as read-only proxy file descriptors under
 * `content://<package>.vrstream/smb/<routeId>/<fileName>`.
 */
class VrStreamContentProvider : ContentProvider() {

    companion object {
        // Route ids are 24 lowercase hex characters.
        val routeIdPattern = Regex("^[a-f0-9]{24}$")
    }

    /**
     * Splits a URI into route id and file name. The path needs at least three segments with "smb"
     * first; the id is the second segment and the name is the last, so any segments in between are
     * ignored. For example, .../smb/<24 hex chars>/clip.MKV gives that id and "clip.MKV", and a
     * blank last segment becomes the default file name. An authority that differs from this
     * package's, or an id that fails the pattern, throws IllegalArgumentException.
     */
    fun parseRoute(uri: Uri): Pair<String, String> {
        val expectedAuthority = context?.packageName?.plus(".vrstream")
        if (uri.authority != expectedAuthority) {
            throw IllegalArgumentException("wrong authority")
        }
        val parts = uri.pathSegments
        if (parts.size < 3 || parts[0] != "smb") {
            throw IllegalArgumentException("invalid VR stream URI")
        }
        val routeId = parts[1].trim()
        val fileName = parts.last().trim().ifBlank { "SydeTorVR_180_LR.mp4" }
        if (!routeIdPattern.matches(routeId)) {
            throw IllegalArgumentException("invalid SMB route")
        }
        return Pair(routeId, fileName)
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? {
        // The MIME type follows the extension of the file name in the URI.
        val parsed = parseRoute(uri)
        // substringAfterLast returns the whole name when there is no dot, so "clip" yields "clip",
        // falls to the else branch and is reported as video/mp4; "a.MKV" lowercases to "mkv" and
        // maps to video/x-matroska.
        val fmt = parsed.second.substringAfterLast('.').lowercase()
        return when (fmt) {
            "mp4", "m4v" -> if (fmt == "mp4") "video/mp4" else "video/x-m4v"
            "mkv" -> "video/x-matroska"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            "ts", "mts", "m2ts" -> "video/mp2t"
            else -> "video/mp4"
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Single row with the file name and the size of the SMB source.
        val appContext = context ?: throw IllegalArgumentException("Required value was null.")
        // Parse and lookup errors surface as IllegalArgumentException. The display name comes from
        // the URI, not from the SMB source, while the size comes from the route's metadata.
        val (routeId, fileName) = parseRoute(uri)
        val meta = VideoHttpServer.stableSmbMeta(appContext, routeId) ?: throw IllegalArgumentException("unknown SMB route")
        // With no projection the cursor has the two OpenableColumns. Any requested column not
        // handled below gets null in the single row.
        val cols = projection ?: arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
        )
        val cursor = MatrixCursor(cols, 1)
        val vals = cursor.newRow()
        for (col in cols) {
            when (col) {
                OpenableColumns.DISPLAY_NAME -> vals.add(fileName)
                OpenableColumns.SIZE -> vals.add(meta.size)
                else -> vals.add(null)
            }
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (mode != "r") throw java.io.FileNotFoundException("read-only VR stream")
        // ProxyFileDescriptorCallback and proxy descriptors exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw java.io.FileNotFoundException("proxy descriptors require Android 8+")
        }
        val appContext = context ?: throw IllegalArgumentException("Required value was null.")
        val parsed = parseRoute(uri)
        val routeId = parsed.first
        // Both lookups happen once per open, and the URI and size captured here serve every later
        // read on this descriptor.
        val smbUri = VideoHttpServer.stableSmbUri(appContext, routeId)
            ?: throw java.io.FileNotFoundException("SMB route expired")
        val meta = VideoHttpServer.stableSmbMeta(appContext, routeId)
            ?: throw java.io.FileNotFoundException("SMB source is not available")
        // One thread per open descriptor, named after the route; every exit path below quits it.
        val ioThread = HandlerThread("VrSmbProxy-" + routeId).apply { start() }
        val storageManager = appContext.getSystemService(StorageManager::class.java)
        if (storageManager == null) {
            ioThread.quitSafely()
            throw java.io.FileNotFoundException("storage service unavailable")
        }
        val callback = object : ProxyFileDescriptorCallback() {
            // The size reported to readers, which they use for seeking and end-of-file.
            override fun onGetSize(): Long = meta.size

            override fun onRead(offset: Long, size: Int, data: ByteArray): Int {
                // Reads that start at or past the end, use a negative offset or request nothing
                // return 0, which the reader sees as end of file.
                if (offset < 0 || size <= 0 || offset >= meta.size) return 0
                // Each read is capped at 1 MiB (1,048,576 bytes), so a 4 MiB request at offset 0
                // returns at most that many bytes and the caller reads again for the rest.
                val limit = minOf(size, data.size, 1024 * 1024)
                return try {
                    val bytes = VideoHttpServer.readStableSmbRange(
                        routeId,
                        smbUri,
                        offset,
                        limit
                    )
                    if (bytes.isNotEmpty()) {
                        System.arraycopy(bytes, 0, data, 0, bytes.size)
                    }
                    // Returns the number of bytes actually fetched, which may be fewer than
                    // requested.
                    bytes.size
                } catch (t: Throwable) {
                    android.util.Log.e("VrStreamProvider", "SMB proxy read failed route=$routeId offset=$offset size=$size", t)
                    // Any failure is logged and reported to the reader as an I/O error (EIO).
                    throw android.system.ErrnoException("VrStreamContentProvider.onRead", android.system.OsConstants.EIO)
                }
            }

            override fun onWrite(offset: Long, size: Int, data: ByteArray): Int {
                // Writes are refused with EBADF, matching the read-only mode.
                throw android.system.ErrnoException("VrStreamContentProvider.onWrite", android.system.OsConstants.EBADF)
            }

            override fun onFsync() = Unit

            // Runs once the descriptor is closed and ends this open's thread.
            override fun onRelease() {
                ioThread.quitSafely()
                android.util.Log.i("VrStreamProvider", "SMB proxy released route=" + routeId)
            }
        }
        return try {
            storageManager.openProxyFileDescriptor(
                ParcelFileDescriptor.MODE_READ_ONLY,
                callback,
                Handler(ioThread.looper)
            )
        } catch (t: Throwable) {
            // If opening fails, the thread is quit here and the failure becomes a
            // FileNotFoundException, the exception type openFile declares for callers.
            ioThread.quitSafely()
            android.util.Log.e("VrStreamProvider", "failed to open SMB proxy route=" + routeId, t)
            throw java.io.FileNotFoundException(t.message ?: "SMB proxy open failed")
        }
    }

    /**
     * Writes through the provider do nothing: insert returns null, and delete and update report
     * zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
