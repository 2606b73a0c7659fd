/*
 * Streaming and media-source jobs (J12-J16) on a started app, called as the native core and the
 * page call them, against the Samba server's "media" share and a content provider of test files.
 */
package com.sydetor.app

import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import android.provider.OpenableColumns
import com.sydetor.app.testing.SambaServer
import com.sydetor.app.testing.TestApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Every test calls start() first. It sets app and the shared folder that FilesProvider and
 * bridge() rely on, and smbVideo needs the started app to save its profile. Blocking calls run
 * through onWorker. Results are read back over loopback HTTP, through the content resolver, or
 * through the proxy callback that ProxyBridge captures.
 */
@RunWith(RobolectricTestRunner::class)
class StreamJobsTest {
    /** Files of a folder served as content://com.sydetor.test.files/<name>, as a picker's provider would. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The MIME type follows only the name's extension: .mp4 is video, and everything else is a
         * generic byte stream.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".mp4")) "video/mp4" else "application/octet-stream"
        /**
         * Ignores the projection and selection and always answers one row holding the display name
         * and byte size, the two columns an openable-document query reads.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
        /**
         * Opens the file read-only, whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        /**
         * Reads from the companion folder, because Robolectric creates the provider itself and the
         * provider cannot reach the test instance. start() must have set folder first.
         */
        private fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)
    }

    /**
     * A fixed seed gives the same 700 000 bytes on every run. That is enough for the 100 000 to
     * 299 999 range and the read at 500 000 used below.
     */
    private val video = Random(7).nextBytes(700_000)
    private lateinit var app: MainActivity

    /**
     * Stores the app and creates cacheDir/files as the shared folder before any provider or bridge
     * call.
     */
    private fun start(): MainActivity = TestApp.start().also { app = it; folder = File(it.cacheDir, "files").apply { mkdirs() } }

    /** clip.mp4 on the "media" share and a saved guest profile for it; the smb URI as buildSmbUri makes it. */
    private fun smbVideo(): String {
        SambaServer.start()
        File(SambaServer.share("media"), "clip.mp4").writeBytes(video)
        // A host loses 6 characters (a hidden literal) on each parse, on saving and on loading. The
        // hidden scheme literal is empty in buildSmbUri and 6 characters long in parseSmbUri.
        bridge().saveProfileJson("""{"":"p1","host":"smb://xxxxxx127.0.0.1","share":"media"}""")
        // The returned URI names the saved profile p1 and the file on its share.
        return SmbBridge.buildSmbUri("smb://p1", "clip.mp4")
    }

    /**
     * Fetches the page's JavaScript interface registered as SydeTorSmb and calls it directly, as
     * page script would.
     */
    private fun bridge() = shadowOf(TestApp.page(app)).getJavascriptInterface("SydeTorSmb") as MainActivity.SmbJsBridge

    /** Runs a blocking call on a worker thread, as the core's threads do, while the main looper runs. */
    private fun <T> onWorker(call: () -> T): T {
        // Submits the call to the daemon pool, then pumps the main looper for up to 60 s until the
        // call ends, so work the call posts to the main thread can still run. get rethrows any
        // failure wrapped in an ExecutionException.
        val future = worker.submit(call)
        TestApp.pump(60_000) { future.isDone }
        return future.get()
    }

    private class Reply(val code: Int, val range: String?, val type: String?, val body: ByteArray)

    private fun get(url: String, range: String? = null): Reply = onWorker {
        val http = URL(url).openConnection() as HttpURLConnection
        range?.let { http.setRequestProperty("Range", it) }
        /**
         * Error replies (400 and above) carry their body on the error stream, which may be null;
         * the body is then empty.
         */
        val body = (if (http.responseCode < 400) http.inputStream else http.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        /**
         * Captures the code, Content-Range and content type before disconnecting.
         */
        Reply(http.responseCode, http.getHeaderField("Content-Range"), http.contentType, body).also { http.disconnect() }
    }

    /** A whole read, a range in the middle and a range past the end. */
    private fun assertRanges(url: String, bytes: ByteArray) {
        val whole = get(url)
        assertEquals(200, whole.code)
        assertArrayEquals(bytes, whole.body)
        // Range ends are inclusive: 100000-299999 is 200 000 bytes, which matches copyOfRange's
        // exclusive end of 300 000.
        val middle = get(url, "bytes=100000-299999")
        assertEquals(206, middle.code)
        assertEquals("bytes 100000-299999/${bytes.size}", middle.range)
        assertEquals("video/mp4", middle.type)
        assertArrayEquals(bytes.copyOfRange(100_000, 300_000), middle.body)
        val past = get(url, "bytes=${bytes.size}-")
        assertEquals(416, past.code)
        assertEquals("bytes */${bytes.size}", past.range)
    }

    @Test
    fun j12StreamsSmbAndContentSourcesWithRangesAndTracesTheStart() {
        start()
        val smbUri = smbVideo()
        // The SMB lookup blocks, so it runs on a worker thread.
        val url = onWorker { SmbBridge.streamUrlForSmbUri(smbUri) }
        // ensureStarted returns the port of the already running loopback server.
        val port = VideoHttpServer.ensureStarted(app)
        // The route literal between port and session id is hidden (empty); the server's route is /s/.
        assertRanges("http://127.0.0.1:$port/s/" + url.removePrefix("http://127.0.0.1:$port"), video)

        File(folder, "clip.mp4").writeBytes(video)
        Robolectric.setupContentProvider(FilesProvider::class.java, "com.sydetor.test.files")
        // The display name becomes the URL's last segment, percent-encoded, so the space turns
        // into %20.
        val contentUrl = onWorker { ContentUriStreamBridge.streamUrl(app, "content://com.sydetor.test.files/clip.mp4", "My clip.mp4") }
        assertTrue(contentUrl, contentUrl.startsWith("http://127.0.0.1:$port/c/") && contentUrl.endsWith("/My%20clip.mp4"))
        assertRanges(contentUrl, video)

        // Registers the stable URL with trace id start-1. Its second path segment is the route the
        // trace is looked up by.
        val stable = onWorker { VideoHttpServer.stableUrlForSmbUri(app, smbUri, "clip.mp4", "start-1") }
        val route = Uri.parse(stable).pathSegments[1]
        // Before any bytes are served or any frame is decoded, the trace reports -1ms for both.
        assertTrue(bridge().getStartTrace("start-1", route).contains("bytes=-1ms frame=-1ms"))
        // Serving the first 100 bytes records the bytes time and markDecodedFrame records the
        // frame time. After that, all three timings are non-negative whole numbers.
        assertEquals(206, get(stable, "bytes=0-99").code)
        bridge().markDecodedFrame("start-1", route)
        val trace = bridge().getStartTrace("start-1", route)
        assertTrue(trace, Regex("\\[NAS open=\\d+ms bytes=\\d+ms frame=\\d+ms]").matches(trace))
    }

    /** The platform's side of StorageManager.openProxyFileDescriptor, which Robolectric lacks: it keeps the callback. */
    @Implements(StorageManager::class)
    class ProxyBridge {
        @Implementation
        fun openProxyFileDescriptor(mode: Int, callback: ProxyFileDescriptorCallback, handler: Handler): ParcelFileDescriptor {
            // Keeps the callback and its handler in the companion so the test can act as the
            // platform. The /dev/null descriptor gives the caller a valid descriptor to return.
            proxy = callback to handler
            return ParcelFileDescriptor.open(File("/dev/null"), mode)
        }
    }

    @Test
    @Config(shadows = [ProxyBridge::class])
    fun j13AnotherAppReadsAnSmbVideoThroughTheProvider() {
        start()
        val smbUri = smbVideo()
        // The trace id is null because this route is used only for reading.
        val route = Uri.parse(onWorker { VideoHttpServer.stableUrlForSmbUri(app, smbUri, "clip.mp4", null) }).pathSegments[1]
        // The provider URI carries the route and a .mkv name, although the file on the share is
        // clip.mp4.
        val uri = Uri.parse("content://com.sydetor.app.vrstream/smb/$route/clip.mkv")
        val resolver = app.contentResolver
        // The type follows the name in the URI, not the file on the share.
        assertEquals("video/x-matroska", resolver.getType(uri))
        onWorker { resolver.query(uri, null, null, null, null)!! }.use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("clip.mkv", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // The size comes from the SMB file: 700 000 bytes.
            assertEquals(video.size.toLong(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // Opening the descriptor goes through the shadowed openProxyFileDescriptor, which fills
        // proxy.
        onWorker { resolver.openFileDescriptor(uri, "r")!! }
        // The platform calls the callback on the handler's thread for the reader's seeks and reads.
        val (callback, handler) = proxy!!
        // Posts each call to the handler's thread and waits up to 60 s for it, driving the
        // callback from that thread.
        fun <T> platform(call: () -> T): T = FutureTask(call).also { handler.post(it) }.get(60, TimeUnit.SECONDS)
        assertEquals(video.size.toLong(), platform { callback.onGetSize() })
        val bytes = ByteArray(1000)
        // A 1000-byte read at offset 500 000 returns the matching slice of the video.
        assertEquals(1000, platform { callback.onRead(500_000, 1000, bytes) })
        assertArrayEquals(video.copyOfRange(500_000, 501_000), bytes)
        // A read that starts at the file's size returns 0 bytes.
        assertEquals(0, platform { callback.onRead(video.size.toLong(), 1000, bytes) })
        // Release must also end the handler's looper thread. The thread is joined for up to 5 s
        // and must then be dead.
        platform { callback.onRelease() }
        handler.looper.thread.join(5_000)
        assertFalse(handler.looper.thread.isAlive)
    }

    @Test
    fun j14CopiesAVideoToTheLocalCacheAndCancelsASecondJob() {
        start()
        val smbUri = smbVideo()
        // The device has a primary external volume with free space, and the user granted all-files access.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), 1_000_000, 1_000_000, 1_000_000)
        // Starts the real copy. The second job names other.mp4, which is not on the share, and is
        // cancelled at once.
        val first = JSONObject(VrLocalCacheBridge.startJobJson(smbUri, "clip.mp4")).getString("jobId")
        val second = JSONObject(VrLocalCacheBridge.startJobJson(smbUri, "other.mp4")).getString("jobId")
        // Cancelling answers the cancelled status straight away.
        assertEquals("cancelled", JSONObject(VrLocalCacheBridge.cancelJobJson(second)).getString("status"))
        lateinit var status: JSONObject
        // Polls the first job's status until it is ready, within 30 s. If that fails,
        // error(status) reports the last status seen.
        assertTrue(TestApp.pump(30_000) { status = JSONObject(VrLocalCacheBridge.jobStatusJson(first)); status.getString("status") == "ready" } || error(status))
        // The copied file at localPath and the reported total both equal the video's 700 000
        // bytes.
        assertEquals(video.size.toLong(), File(status.getString("localPath")).length())
        assertEquals(video.size.toLong(), status.getLong("totalBytes"))
        // The cancelled job keeps its status after the first job finishes.
        assertEquals("cancelled", JSONObject(VrLocalCacheBridge.jobStatusJson(second)).getString("status"))
    }

    @Test
    fun j15ReadsAScriptFromSmb() {
        start()
        smbVideo()
        // Three bytes come before the JSON on the share, and readText returns the text without
        // them.
        File(SambaServer.share("media"), "clip.funscript").writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "{\"actions\":[]}".toByteArray())
        // The script URI is built from the saved profile, the same way as for the video.
        assertEquals("{\"actions\":[]}", onWorker { ScriptReadBridge.readText(SmbBridge.buildSmbUri("smb://p1", "clip.funscript"), "clip.funscript") })
        // isSmbUri's hidden prefix is empty, so content URIs and local paths also take the SMB branch and fail there.
        val local = File(folder, "clip.funscript").apply { writeText("{}") }
        for (source in listOf("content://com.sydetor.test.files/clip.funscript", local.path)) {
            // onWorker rethrows through ExecutionException, so the IOException is checked as its
            // cause.
            assertTrue(runCatching { onWorker { ScriptReadBridge.readText(source, "clip.funscript") } }.exceptionOrNull()?.cause is IOException)
        }
    }

    @Test
    fun j16FindsSiblingScriptsAndSortsPickedUris() {
        start()
        // A vr folder under Movies holding the video, candidate scripts and unrelated files.
        val movies = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "vr").apply { mkdirs() }
        for (name in listOf("Clip 1080p.mp4", "Clip.funscript", "Clip.roll.funscript", "clip_sbs.csv", "Clip part 2.funscript", "Other.funscript", "Clip.jpg")) {
            File(movies, name).writeText("x")
        }
        // Matching for Clip 1080p.mp4 returns Clip.funscript, Clip.roll.funscript and
        // clip_sbs.csv. Clip part 2.funscript, Other.funscript and Clip.jpg stay out. No display
        // name is passed here.
        val found = JSONArray(SiblingScriptBridge.findMatchingScriptsJson(File(movies, "Clip 1080p.mp4").path, null))
        assertEquals(setOf("Clip.funscript", "Clip.roll.funscript", "clip_sbs.csv"), (0 until found.length()).map { found.getJSONObject(it).getString("name") }.toSet())

        Robolectric.setupContentProvider(FilesProvider::class.java, "com.sydetor.test.files")
        val picked = listOf("clip.mp4", "clip.funscript", "clip.tag", "clip.csv").map { "content://com.sydetor.test.files/$it" }
        // The picked URIs go in as a JSON array, with one more entry appended after them. The
        // answer keeps picking order, classifies clip.csv as a script, and leaves out clip.tag and
        // the appended entry.
        val sorted = JSONArray(SiblingScriptBridge.classifyPickerUrisJson(JSONArray(picked + "").toString()))
        assertEquals(listOf("clip.mp4:video", "clip.funscript:script", "clip.csv:script"),
            (0 until sorted.length()).map { sorted.getJSONObject(it).let { o -> o.getString("name") + ":" + o.getString("kind") } })
        // With all-files access, a picked URI that does not end in a numeric ID skips the _DATA fallback and answers an array.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        JSONArray(SiblingScriptBridge.findMatchingScriptsJson("content://com.sydetor.test.files/clip.mp4", "clip.mp4"))
    }

    companion object {
        /**
         * Static because FilesProvider, created by Robolectric, has to read it. Each start()
         * replaces it.
         */
        lateinit var folder: File
        /**
         * Filled by ProxyBridge when the app opens a proxy descriptor, then read by the test
         * acting as the platform.
         */
        var proxy: Pair<ProxyFileDescriptorCallback, Handler>? = null
        /**
         * Daemon threads named core, reused across tests. onWorker runs every blocking call here.
         */
        private val worker = Executors.newCachedThreadPool { Thread(it, "core").apply { isDaemon = true } }
    }
}
