/*
 * The app's local HTTP server on 127.0.0.1. It serves video bytes with HTTP range requests for
 * SmbBridge stream sessions (/s/<id>), stable SMB routes (/smbv/<routeId>/<name>) and registered
 * content URIs (/c/<id>/<name>), plus a HereSphere "Web Stream" library of the stable routes
 * (/heresphere). A stable route maps a 24-hex id to an SMB URI, kept in preferences so the URLs and
 * content URIs handed to players stay valid; each route holds one reopenable SmbBridge stream.
 */
package com.sydetor.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object VideoHttpServer {
    private const val TAG = "VideoHttpServer"
    private const val ROUTES = "vr_stable_smb_routes"

    private class StableRoute(val smbUri: String) {
        @Volatile var streamId: String? = null
        @Volatile var traceKey: String? = null
    }

    private val stableRoutes = ConcurrentHashMap<String, StableRoute>()
    private val workers = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "VideoHttpServer").apply { isDaemon = true }
    }
    @Volatile private var server: ServerSocket? = null
    @Volatile private var appContext: Context? = null

    /** Starts the server once and returns its port; later calls return the same port. */
    @JvmStatic
    @Synchronized
    fun ensureStarted(ctx: Context): Int {
        appContext = ctx.applicationContext ?: ctx
        server?.takeIf { !it.isClosed }?.let { return it.localPort }
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        workers.execute {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                workers.execute { serve(client) }
            }
        }
        Log.i(TAG, "listening on 127.0.0.1:${socket.localPort}")
        return socket.localPort
    }

    /** Skips exactly [offset] bytes of [stream], reading where skip makes no progress. */
    @JvmStatic
    fun skipFully(stream: InputStream, offset: Long) {
        var left = offset
        while (left > 0) {
            val skipped = stream.skip(left)
            if (skipped > 0) {
                left -= skipped
            } else {
                if (stream.read() < 0) throw EOFException("stream ended $left bytes before offset $offset")
                left--
            }
        }
    }

    /**
     * Registers [smbUri] as a stable route and returns `http://127.0.0.1:<port>/smbv/<routeId>/<name>`.
     * The route id is the first 24 hex characters of the URI's SHA-256, so a file keeps its route.
     * The file is opened here; with a [traceKey] the SmbStartTrace mark of this start begins now
     * and gets its open stage, or its OPEN fault.
     */
    @JvmStatic
    fun stableUrlForSmbUri(ctx: Context, smbUri: String, name: String?, traceKey: String?): String {
        val uri = smbUri.trim()
        val routeId = sha256Hex(uri).take(24)
        val fileName = MediaCacheBridge.vrPlayerFileName(uri, name.orEmpty())
        val route = stableRoutes.getOrPut(routeId) { StableRoute(uri) }
        route.traceKey = traceKey
        if (traceKey != null) SmbStartTrace.begin(traceKey, routeId)
        try {
            stableStream(route)
        } catch (error: Exception) {
            SmbStartTrace.recordFailure(traceKey, routeId, "OPEN", error)
            throw error
        }
        routes(ctx).edit().putString(routeId, JSONObject().put("uri", uri).put("name", fileName).toString()).apply()
        SmbStartTrace.advanceStage(traceKey, routeId, "open")
        return "http://127.0.0.1:${ensureStarted(ctx)}/smbv/$routeId/" + encodeName(fileName)
    }

    /** The SMB URI of a stable route, or null when the route is unknown. */
    @JvmStatic
    fun stableSmbUri(ctx: Context, routeId: String): String? =
        stableRoutes[routeId]?.smbUri ?: savedRoute(ctx, routeId)?.optString("uri")?.takeIf { it.isNotEmpty() }

    /** Path and size of a stable route's file (opening it if needed), or null when unavailable. */
    @JvmStatic
    fun stableSmbMeta(ctx: Context, routeId: String): SmbBridge.StreamMeta? {
        val uri = stableSmbUri(ctx, routeId) ?: return null
        return try {
            SmbBridge.getStreamMeta(stableStream(stableRoutes.getOrPut(routeId) { StableRoute(uri) }))
        } catch (error: Exception) {
            Log.w(TAG, "stable SMB route $routeId unavailable: ${error.message}")
            null
        }
    }

    /**
     * Reads up to [length] bytes at [offset] of a stable route through its SmbBridge stream, which
     * is reopened when it was released or trimmed.
     */
    @JvmStatic
    fun readStableSmbRange(routeId: String, smbUri: String, offset: Long, length: Int): ByteArray {
        val route = stableRoutes.getOrPut(routeId) { StableRoute(smbUri) }
        return try {
            SmbBridge.readStreamRange(stableStream(route), offset, length)
        } catch (_: SmbStreamExpired) {
            SmbBridge.readStreamRange(stableStream(route), offset, length)
        }
    }

    /** This device's LAN IPv4 address, or "" when it has none. */
    @JvmStatic
    fun lanHost(): String = runCatching {
        val connectivity = MainActivity.appContext?.getSystemService(ConnectivityManager::class.java)
        connectivity?.getLinkProperties(connectivity.activeNetwork)?.linkAddresses.orEmpty()
            .map { it.address }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress
    }.getOrNull().orEmpty()

    /** URL of the HereSphere Web Stream library API listing the stable routes. */
    @JvmStatic
    fun heresphereApiUrl(ctx: Context): String = "http://127.0.0.1:${ensureStarted(ctx)}/heresphere"

    private fun stableStream(route: StableRoute): String = synchronized(route) {
        route.streamId?.takeIf { SmbBridge.getStreamMeta(it) != null }
            ?: SmbBridge.openStableStreamSession(route.smbUri).also { route.streamId = it }
    }

    private fun routes(ctx: Context): SharedPreferences = ctx.getSharedPreferences(ROUTES, Context.MODE_PRIVATE)

    private fun savedRoute(ctx: Context, routeId: String): JSONObject? =
        routes(ctx).getString(routeId, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun encodeName(name: String): String = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    private fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** Answers requests on one connection until the client closes it or a response fails. */
    private fun serve(socket: Socket) {
        try {
            socket.soTimeout = 30_000
            val input = BufferedInputStream(socket.getInputStream())
            val output = BufferedOutputStream(socket.getOutputStream(), 64 * 1024)
            while (true) {
                val requestLine = readLine(input) ?: return
                if (requestLine.isEmpty()) continue
                val headers = HashMap<String, String>()
                while (true) {
                    val line = readLine(input) ?: return
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
                }
                // A request body (HereSphere posts JSON) is read and ignored.
                skipFully(input, headers["content-length"]?.toLongOrNull() ?: 0L)
                val parts = requestLine.split(' ')
                handle(parts[0].uppercase(), parts.getOrElse(1) { "/" }.substringBefore('?'), headers, output)
                output.flush()
                if (headers["connection"].equals("close", ignoreCase = true)) return
            }
        } catch (error: Exception) {
            Log.d(TAG, "connection ended: ${error.message}")
        } finally {
            runCatching { socket.close() }
        }
    }

    private fun handle(method: String, path: String, headers: Map<String, String>, out: OutputStream) {
        val segments = path.trim('/').split('/')
        val id = segments.getOrNull(1).orEmpty()
        val ctx = appContext ?: return status(out, 503)
        if (segments[0] == "heresphere") return heresphere(ctx, segments.getOrNull(1), out)
        val head = method == "HEAD"
        if (method != "GET" && !head) return status(out, 405)
        val range = headers["range"]
        when (segments[0]) {
            "s" -> {
                val meta = SmbBridge.getStreamMeta(id) ?: return status(out, 404)
                sendRange(out, head, range, meta.size, ContentUriStreamBridge.mimeFromHint(meta.remotePath), SmbStreamFactory(id))
            }
            "smbv" -> {
                val smbUri = stableSmbUri(ctx, id) ?: return status(out, 404)
                val meta = stableSmbMeta(ctx, id) ?: return status(out, 500)
                val name = segments.getOrNull(2) ?: meta.remotePath
                sendRange(out, head, range, meta.size, ContentUriStreamBridge.mimeFromHint(name),
                    StableSmbStreamFactory(id, smbUri, stableRoutes[id]?.traceKey))
            }
            "c" -> {
                val entry = ContentUriStreamBridge.getEntry(id) ?: return status(out, 404)
                sendRange(out, head, range, entry.size, entry.mime, ContentRangeOpener(ctx, Uri.parse(entry.uri)))
            }
            else -> status(out, 404)
        }
    }

    /** 206 with Content-Range for a satisfiable range, 200 for the whole body, 416 past the end. */
    internal fun reply(range: String?, size: Long): SmbHttpRange.Reply {
        val match = range?.let { SmbHttpRange.rangePattern.find(it) } ?: return SmbHttpRange.Reply(200, 0, size)
        val (first, last) = match.destructured
        val start = if (first.isEmpty()) (size - (last.toLongOrNull() ?: 0L)).coerceAtLeast(0L) else first.toLongOrNull() ?: size
        val end = if (first.isEmpty() || last.isEmpty()) size - 1 else minOf(last.toLongOrNull() ?: size, size - 1)
        if (start >= size || end < start) return SmbHttpRange.Reply(416, 0, 0)
        return SmbHttpRange.Reply(206, start, end - start + 1)
    }

    private fun sendRange(
        out: OutputStream,
        head: Boolean,
        range: String?,
        size: Long,
        mime: String,
        open: (Long, Long) -> InputStream,
    ) {
        val reply = reply(range, size)
        if (reply.status == 416) return writeHead(out, 416, mapOf("Content-Range" to "bytes */$size", "Content-Length" to "0"))
        VrPlaybackMetrics.recordRangeRequest(reply.start, reply.length, range != null)
        val body = if (head || reply.length == 0L) null else {
            try {
                VrPlaybackMetrics.wrap(open(reply.start, reply.length))
            } catch (error: Exception) {
                Log.w(TAG, "open failed: ${error.message}")
                return status(out, 500)
            }
        }
        val fields = linkedMapOf("Content-Type" to mime, "Accept-Ranges" to "bytes", "Content-Length" to reply.length.toString())
        if (reply.status == 206) fields["Content-Range"] = "bytes ${reply.start}-${reply.start + reply.length - 1}/$size"
        writeHead(out, reply.status, fields)
        body?.use { input ->
            val buffer = ByteArray(64 * 1024)
            var left = reply.length
            while (left > 0) {
                val count = input.read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
                if (count < 0) throw EOFException("source ended $left bytes early")
                out.write(buffer, 0, count)
                left -= count
            }
        }
    }

    /** HereSphere Web Stream API: the library of stable routes, or one route's video data. */
    private fun heresphere(ctx: Context, routeId: String?, out: OutputStream) {
        val base = "http://127.0.0.1:${server?.localPort}"
        val json = if (routeId.isNullOrEmpty()) {
            val list = JSONArray(routes(ctx).all.keys.map { "$base/heresphere/$it" })
            JSONObject().put("access", 1).put("library", JSONArray().put(JSONObject().put("name", "NAS").put("list", list)))
        } else {
            val name = savedRoute(ctx, routeId)?.optString("name") ?: return status(out, 404)
            val source = JSONObject().put("resolution", 0).put("url", "$base/smbv/$routeId/" + encodeName(name))
            JSONObject().put("access", 1).put("title", name)
                .put("media", JSONArray().put(JSONObject().put("name", "NAS").put("sources", JSONArray().put(source))))
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        writeHead(out, 200, mapOf("Content-Type" to "application/json", "HereSphere-JSON-Version" to "1", "Content-Length" to bytes.size.toString()))
        out.write(bytes)
    }

    private fun status(out: OutputStream, code: Int) = writeHead(out, code, mapOf("Content-Length" to "0"))

    private fun writeHead(out: OutputStream, code: Int, fields: Map<String, String>) {
        val reason = when (code) {
            200 -> "OK"
            206 -> "Partial Content"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            416 -> "Range Not Satisfiable"
            503 -> "Service Unavailable"
            else -> "Internal Server Error"
        }
        val text = StringBuilder("HTTP/1.1 $code $reason\r\n")
        fields.forEach { (key, value) -> text.append(key).append(": ").append(value).append("\r\n") }
        text.append("Connection: keep-alive\r\n\r\n")
        out.write(text.toString().toByteArray(Charsets.UTF_8))
    }

    /** One header line without its line break, or null at the end of the stream. */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.append(b.toChar())
        }
    }
}
