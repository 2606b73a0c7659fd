/*
 * Copies a video from an SMB share, a content URI, an HTTP(S) URL or a local path into a per-job
 * folder under the public Movies directory, so a VR player can open it as a plain local file.
 * Callers start, poll and cancel jobs through static methods that return JSON. Jobs sit in a
 * concurrent map keyed by a hash of source and display name, and a single worker thread runs them
 * one after another. Each copy goes to a ".part" sibling, which is size-checked and then renamed
 * onto the output. Job fields are volatile because the worker writes them while callers read them.
 */
package com.sydetor.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object VrLocalCacheBridge {
    private const val TAG = "VrLocalCacheBridge"
    /**
     * Used as both the read buffer size and the largest SMB range requested at once, 1 MiB.
     */
    private const val COPY_CHUNK_BYTES = 1024 * 1024
    /**
     * Headroom demanded beyond the bytes still to copy; a 1 GiB copy needs about 1280 MiB free.
     */
    private const val STORAGE_SAFETY_BYTES = 256L * 1024L * 1024L

    /**
     * With one thread, a second job stays queued until the first ends; the daemon flag keeps the
     * thread from holding the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "VrLocalCache-worker").apply { isDaemon = true }
    }
    /**
     * Entries are only replaced in startJobJson, never purged, so finished jobs stay pollable.
     */
    private val jobs = ConcurrentHashMap<String, CacheJob>()

    class CacheJob(
        val id: String,
        val source: String,
        displayName: String,
        val output: File
    ) {
        // Takes the values queued, copying, ready, error and cancelled.
        @Volatile var status: String = "queued"
        @Volatile var copiedBytes: Long = 0L
        @Volatile var totalBytes: Long = 0L
        @Volatile var error: String = ""
        // The worker checks this flag between chunks, so a running copy stops at the next chunk
        // boundary rather than at once.
        @Volatile var cancelled: Boolean = false
    }

    /**
     * The same source and name always hash to the same id, so repeat calls return the running or
     * ready job; an error or cancelled job is dropped and started afresh, and so is a ready job
     * whose file is gone.
     */
    @JvmStatic
    fun startJobJson(pathOrUri: String, hintName: String?): String {
        val source = pathOrUri.trim()
        if (source.isEmpty()) return errorJson("视频路径为空")
        val ctx = MainActivity.appContext ?: return errorJson("APP 尚未完成初始化")
        val display = hintName?.trim().orEmpty().ifBlank {
            source.substringAfterLast('/').substringAfterLast('\\').substringBefore('?')
        }
        // The first 24 hex characters, 96 bits of the digest, also name the output folder.
        val jobId = sha256Hex("$source\n$display").take(24)
        val output = outputFile(jobId, source, display)
        val existing = jobs[jobId]
        if (existing != null) {
            if (existing.status == "ready" && output.isFile && output.length() > 0L) {
                existing.copiedBytes = output.length()
                existing.totalBytes = output.length()
                return jobJson(existing).toString()
            }
            if (existing.status != "queued" && existing.status != "copying") {
                // The two-argument remove deletes only if the map still holds this exact job, so a
                // replacement made by another caller survives.
                jobs.remove(jobId, existing)
            } else {
                return jobJson(existing).toString()
            }
        }
        val job = CacheJob(jobId, source, display, output)
        jobs[jobId] = job
        executor.execute { runJob(ctx.applicationContext, job) }
        return jobJson(job).toString()
    }

    @JvmStatic
    fun jobStatusJson(jobId: String): String {
        val job = jobs[jobId.trim()] ?: return errorJson("缓存任务不存在")
        // A ready job whose file was removed is downgraded here, which lets the next start call
        // replace it.
        if (job.status == "ready" && (!job.output.isFile || job.output.length() <= 0L)) {
            job.status = "error"
            job.error = "本地原片已被删除，请重新准备"
        }
        return jobJson(job).toString()
    }

    @JvmStatic
    fun cancelJobJson(jobId: String): String {
        val job = jobs[jobId.trim()] ?: return errorJson("缓存任务不存在")
        job.cancelled = true
        // Only a queued job changes status at once; a copying job keeps "copying" until the worker
        // notices the flag.
        if (job.status == "queued") job.status = "cancelled"
        return jobJson(job).toString()
    }

    internal fun runJob(ctx: Context, job: CacheJob) {
        // A job cancelled while waiting in the queue ends before touching storage.
        if (job.cancelled) {
            job.status = "cancelled"
            return
        }
        job.status = "copying"
        try {
            ensureStorageAccess()
            job.output.parentFile?.mkdirs()
            PlaybackKeepAliveService.startForegroundRequest(ctx, "正在准备 VR 原片：0%")
            // The SMB check runs first, then content:, then http(s); anything else is treated as a
            // file path.
            when {
                SmbBridge.isSmbUri(job.source) -> copySmb(ctx, job)
                job.source.startsWith("content:") -> copyContent(ctx, job)
                job.source.startsWith("http://") || job.source.startsWith("https://") -> copyHttp(ctx, job)
                else -> copyLocal(ctx, job)
            }
            // The flag can be set after the last chunk, so the job may report cancelled even
            // though the file was already published.
            if (job.cancelled) {
                job.status = "cancelled"
                PlaybackKeepAliveService.startForegroundRequest(ctx, "VR 原片准备已取消")
                return
            }
            if (!job.output.isFile || job.output.length() <= 0L) {
                throw IllegalStateException("本地原片校验失败")
            }
            // A totalBytes of 0 means the size is unknown, and then this check is skipped.
            if (job.totalBytes > 0L && job.output.length() != job.totalBytes) {
                throw IllegalStateException(
                    "文件大小校验失败：${job.output.length()}/${job.totalBytes}"
                )
            }
            job.copiedBytes = job.output.length()
            // Keeps totalBytes at least copiedBytes so a ready job always reports 100%.
            job.totalBytes = maxOf(job.totalBytes, job.copiedBytes)
            job.status = "ready"
            PlaybackKeepAliveService.startForegroundRequest(ctx, "VR 原片已准备，等待播放器启动")
            Log.i(TAG, "cache ready id=${job.id} bytes=${job.copiedBytes} path=${job.output}")
        } catch (error: Throwable) {
            // The InterruptedException thrown by checkCancelled arrives here and, with the flag
            // set, becomes cancelled rather than error.
            job.status = if (job.cancelled) "cancelled" else "error"
            job.error = userFacingError(error)
            PlaybackKeepAliveService.startForegroundRequest(ctx, "VR 原片准备中断，可返回重试")
            Log.e(TAG, "cache failed id=${job.id}: ${error.javaClass.simpleName}: ${error.message}", error)
        }
    }

    private fun copyContent(ctx: Context, job: CacheJob) {
        val uri = Uri.parse(job.source)
        // The size query can return 0, in which case the copy runs with an unknown total.
        copyInputStream(ctx, job, queryContentSize(ctx, uri)) {
            ctx.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("视频文件读取失败")
        }
    }

    private fun copyHttp(ctx: Context, job: CacheJob) {
        val connection = (URL(job.source).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            // Asking for identity encoding keeps Content-Length equal to the bytes written, which
            // the size checks compare against.
            setRequestProperty("Accept-Encoding", "identity")
        }
        connection.connect()
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IllegalStateException("网络视频返回 HTTP ${connection.responseCode}")
            }
            // contentLengthLong is -1 when the server sends no length; it becomes 0, meaning
            // unknown.
            val total = connection.contentLengthLong.coerceAtLeast(0L)
            val input = connection.inputStream
            copyInputStream(ctx, job, total) { input }
        } finally {
            connection.disconnect()
        }
    }

    private fun copyInputStream(
        ctx: Context,
        job: CacheJob,
        total: Long,
        open: () -> InputStream
    ) {
        job.totalBytes = total
        // A finished output of the known size is reused; with an unknown size it is always copied
        // again.
        if (job.output.isFile && total > 0L && job.output.length() == total) {
            job.copiedBytes = total
            return
        }
        val part = partFile(job.output)
        // These sources never resume, so a stale partial file is discarded.
        if (part.exists()) part.delete()
        // With an unknown total, the free-space check returns without checking anything.
        ensureFreeSpace(job.output, total)
        var copied = 0L
        var lastNotice = 0L
        open().use { input ->
            FileOutputStream(part, false).use { output ->
                val buffer = ByteArray(COPY_CHUNK_BYTES)
                while (true) {
                    checkCancelled(job)
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-length read loops again without writing.
                    if (read == 0) continue
                    output.write(buffer, 0, read)
                    copied += read.toLong()
                    job.copiedBytes = copied
                    lastNotice = updateNotification(ctx, job, lastNotice)
                }
                // Flushes the data to disk before publishPart renames the file.
                output.fd.sync()
            }
        }
        // Catches a truncated stream, such as 500 of 1000 bytes.
        if (total > 0L && copied != total) {
            throw IllegalStateException("视频读取不完整：$copied/$total")
        }
        // For an unknown size, the byte count becomes the expected size that publishPart checks.
        if (job.totalBytes <= 0L) job.totalBytes = copied
        publishPart(part, job.output, job.totalBytes)
    }

    private fun copyLocal(ctx: Context, job: CacheJob) {
        val source = File(job.source.removePrefix("file://"))
        if (!source.isFile || source.length() <= 0L) throw IllegalStateException("本地视频不存在或为空")
        // When the source already is the cache file, only the counts are set; runJob's checks then
        // validate it.
        if (source.canonicalFile == job.output.canonicalFile) {
            job.totalBytes = source.length()
            job.copiedBytes = source.length()
            return
        }
        copyInputStream(ctx, job, source.length()) { source.inputStream() }
    }

    private fun copySmb(ctx: Context, job: CacheJob) {
        // The stream session is released in finally on every outcome.
        val streamId = SmbBridge.openStreamSession(job.source)
        try {
            val meta = SmbBridge.getStreamMeta(streamId)
                ?: throw IllegalStateException("SMB 文件信息读取失败")
            job.totalBytes = meta.size
            val part = partFile(job.output)
            // An existing output of exactly the remote size is reused without reading.
            if (job.output.isFile && job.output.length() == meta.size) {
                job.copiedBytes = meta.size
                return
            }
            // Resume from a partial file only when it is shorter than the remote file
            var offset = if (part.isFile && part.length() in 1 until meta.size) part.length() else 0L
            // A partial file that is empty or not shorter than the remote file is deleted and the
            // copy restarts at 0; with a remote of 10 MiB and a part of 4 MiB, it resumes at 4 MiB
            // and asks for 6 MiB plus headroom.
            if (part.exists() && offset == 0L) part.delete()
            ensureFreeSpace(job.output, meta.size - offset)
            job.copiedBytes = offset
            var lastNotice = 0L
            RandomAccessFile(part, "rw").use { output ->
                output.seek(offset)
                while (offset < meta.size) {
                    checkCancelled(job)
                    // Reads one chunk or the remaining tail; at an offset of 2 MiB in a 2.5 MiB
                    // file it reads 0.5 MiB.
                    val length = minOf(
                        COPY_CHUNK_BYTES.toLong(),
                        meta.size - offset
                    ).toInt()
                    val bytes = SmbBridge.readStreamRange(streamId, offset, length)
                    // An empty range would otherwise loop forever at the same offset.
                    if (bytes.isEmpty()) {
                        throw IllegalStateException("SMB 在 $offset 字节处提前结束")
                    }
                    output.write(bytes)
                    offset += bytes.size.toLong()
                    job.copiedBytes = offset
                    lastNotice = updateNotification(ctx, job, lastNotice)
                }
                output.fd.sync()
            }
            publishPart(part, job.output, meta.size)
        } finally {
            SmbBridge.releaseStream(streamId)
        }
    }

    private fun ensureFreeSpace(output: File, remainingBytes: Long) {
        if (remainingBytes <= 0L) return
        // StatFs is given the folder the output will live in.
        val target = output.parentFile?.absolutePath ?: output.absolutePath
        val stats = StatFs(target)
        val available = stats.availableBytes
        val required = remainingBytes + STORAGE_SAFETY_BYTES
        if (available < required) {
            throw IllegalStateException(
                "头显存储空间不足，需要约 ${required / (1024L * 1024L)}MB，当前可用 ${available / (1024L * 1024L)}MB"
            )
        }
    }

    private fun ensureStorageAccess() {
        // From Android 11 on, the copy needs all-files access, because the output goes to the
        // public Movies directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            throw IllegalStateException("请在系统设置中允许机械纪元访问全部文件")
        }
    }

    private fun checkCancelled(job: CacheJob) {
        // A thread interrupt also counts as a cancel.
        if (job.cancelled || Thread.currentThread().isInterrupted) {
            throw InterruptedException("cache cancelled")
        }
    }

    // Throttles progress notifications to at most one every two seconds
    private fun updateNotification(ctx: Context, job: CacheJob, previous: Long): Long {
        // previous starts at 0, so the first chunk normally posts a notification straight away.
        val now = SystemClock.elapsedRealtime()
        if (now - previous < 2000L) return previous
        val progress = progressPercent(job)
        PlaybackKeepAliveService.startForegroundRequest(ctx, "正在准备 VR 原片：$progress%")
        return now
    }

    /**
     * Any failure or missing row gives 0, which callers treat as an unknown size.
     */
    private fun queryContentSize(ctx: Context, uri: Uri): Long = try {
        ctx.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (!cursor.moveToFirst()) 0L
            else cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)).coerceAtLeast(0L)
        } ?: 0L
    } catch (_: Throwable) {
        0L
    }

    /**
     * The output goes to Movies/SydeTorVR/<jobId>/<player file name>; the folder is created
     * when the job is set up, before the worker runs.
     */
    private fun outputFile(jobId: String, source: String, displayName: String): File {
        val base = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            "SydeTorVR"
        )
        val dir = File(base, jobId)
        dir.mkdirs()
        return File(dir, MediaCacheBridge.vrPlayerFileName(source, displayName))
    }

    private fun partFile(output: File): File =
        File(output.parentFile, "${output.name}.part")

    /**
     * An empty part always fails, and the size is checked only when an expected size is known.
     */
    private fun publishPart(part: File, output: File, expectedBytes: Long) {
        if (!part.isFile || part.length() <= 0L) throw IllegalStateException("临时文件为空")
        if (expectedBytes > 0L && part.length() != expectedBytes) {
            throw IllegalStateException("临时文件大小校验失败：${part.length()}/$expectedBytes")
        }
        // The old output is deleted first, because renameTo can fail when the target exists.
        if (output.exists() && !output.delete()) throw IllegalStateException("旧缓存文件清理失败")
        if (!part.renameTo(output)) throw IllegalStateException("原片发布失败")
    }

    /**
     * ok is false only for error; the path and URI are filled in only when the job is ready.
     */
    private fun jobJson(job: CacheJob): JSONObject =
        JSONObject()
            .put("ok", job.status != "error")
            .put("jobId", job.id)
            .put("status", job.status)
            .put("copiedBytes", job.copiedBytes)
            .put("totalBytes", job.totalBytes)
            .put("progress", progressPercent(job))
            .put("localPath", if (job.status == "ready") job.output.absolutePath else "")
            .put("fileUri", if (job.status == "ready") Uri.fromFile(job.output).toString() else "")
            .put("error", job.error)

    private fun progressPercent(job: CacheJob): Int {
        if (job.totalBytes <= 0L) return 0
        // For example, 512 of 2048 bytes gives 25; the coerce caps any overshoot at 100.
        return ((job.copiedBytes * 100L) / job.totalBytes).coerceIn(0L, 100L).toInt()
    }

    private fun userFacingError(error: Throwable): String {
        // A cancel maps to a fixed message instead of the exception text.
        if (error is InterruptedException) return "缓存任务已取消"
        return error.message?.takeIf { it.isNotBlank() }
            ?: "VR 原片准备失败（${error.javaClass.simpleName}）"
    }

    /**
     * Each byte formats as two lowercase hex digits, 64 characters in all.
     */
    private fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Failures that never got a job carry no jobId or byte counts.
     */
    private fun errorJson(message: String): String =
        JSONObject().put("ok", false).put("status", "error").put("error", message).toString()
}
