/*
 * Keeps a background TCP client connected to a DeoVR Remote Control endpoint and records the
 * current time, speed and state that the player reports. start launches a daemon worker tagged
 * with a generation number, and stop bumps that number and closes the socket, so an old worker
 * exits instead of running beside a new one. Each loop pass sends any queued open command, sends
 * an empty keep-alive packet every 500 ms, and reads and applies incoming JSON packets.
 * requestOpenAndPlay queues a URL that is resent until a packet reports a matching path or three
 * sends have gone out. getPlaybackTimeMs extrapolates the last reported position from the
 * wall-clock time since the last parsed packet.
 */
package com.sydetor.app

import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * DeoVR Remote Control — TCP:23554, little-endian length-prefixed JSON.
 * Tracks playback time and can ask the player to open an http(s) stream.
 */
object DeovrRemoteBridge {

    private const val TAG = "DeovrRemote"
    private const val PORT = 23554
    private const val LOOPBACK_HOST = "127.0.0.1"
    private const val PING_INTERVAL_MS = 500L

    private val running = AtomicBoolean(false)
    /**
     * Bumped by both start and stop. A worker keeps running only while this still equals the value
     * it was started with.
     */
    private val generation = AtomicInteger(0)

    @Volatile
    private var activeSocket: Socket? = null

    private var worker: Thread? = null

    @Volatile
    private var connected = false

    @Volatile
    private var lastCurrentTimeSec = 0.0

    @Volatile
    private var lastPlaybackSpeed = 1.0

    /** Player state reported by the remote; 0 means playing. */
    @Volatile
    private var lastPlayerState = 1

    /**
     * Wall-clock time of the last packet that parsed as JSON. It stays 0 until the first one
     * arrives, and getPlaybackTimeMs then skips extrapolation.
     */
    @Volatile
    private var lastPacketWallMs = 0L

    /**
     * Holds the URL still awaiting confirmation. It is read and changed under pendingOpenLock
     * together with the attempt count and last-send time.
     */
    private val pendingOpenPath = AtomicReference<String?>(null)

    @Volatile
    private var pendingOpenAttempts = 0

    @Volatile
    private var pendingOpenLastSentAt = 0L

    private val pendingOpenLock = Any()

    @JvmStatic
    fun getPlaybackTimeMs(): Long {
        val base = (lastCurrentTimeSec * 1000.0).toLong()
        // Extrapolation happens only while connected, playing and after at least one packet.
        // Otherwise the last reported position is returned as is.
        if (!connected || lastPlayerState != 0 || lastPacketWallMs <= 0L) return base
        val elapsed = (System.currentTimeMillis() - lastPacketWallMs).coerceAtLeast(0L)
        // For example, currentTime 10.0, speed 1.5 and 2000 ms since the last packet give 10000 +
        // 3000 = 13000 ms.
        return base + (elapsed * lastPlaybackSpeed).toLong()
    }

    @JvmStatic
    fun isConnected(): Boolean = connected

    @JvmStatic
    fun isPlaying(): Boolean = connected && lastPlayerState == 0

    private fun writePacket(output: OutputStream, payloadUtf8: ByteArray) {
        // The frame is a 4-byte little-endian length followed by the UTF-8 payload. A zero length
        // with no payload is the keep-alive ping.
        val header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(payloadUtf8.size)
        output.write(header.array())
        if (payloadUtf8.isNotEmpty()) output.write(payloadUtf8)
        output.flush()
    }

    private fun readFully(input: InputStream, size: Int): ByteArray? {
        val buf = ByteArray(size)
        var off = 0
        // read may return fewer bytes than asked for, so this loops until the buffer is full. End
        // of stream returns null.
        while (off < size) {
            val n = input.read(buf, off, size - off)
            if (n < 0) return null
            off += n
        }
        return buf
    }

    private fun readPacket(input: InputStream): ByteArray? {
        val lenBytes = readFully(input, 4) ?: return null
        val len = ByteBuffer.wrap(lenBytes).order(ByteOrder.LITTLE_ENDIAN).int
        // A zero or negative length is treated as an empty keep-alive packet and reads no payload
        // bytes.
        if (len <= 0) return ByteArray(0)
        // Lengths above 1 MiB return null, which makes runLoop drop the connection and reconnect.
        if (len > 1024 * 1024) return null
        return readFully(input, len)
    }

    private fun applyPacket(payload: ByteArray) {
        try {
            val json = JSONObject(String(payload, Charsets.UTF_8))
            if (json.has("currentTime")) {
                lastCurrentTimeSec = json.optDouble("currentTime", lastCurrentTimeSec)
            }
            if (json.has("playbackSpeed")) {
                // The speed is floored at 0.1 so that extrapolation never stops or runs backwards.
                lastPlaybackSpeed = json.optDouble("playbackSpeed", 1.0).coerceAtLeast(0.1)
            }
            if (json.has("playerState")) {
                lastPlayerState = json.optInt("playerState", lastPlayerState)
            }
            // "resource" is preferred, and "path" is used only when "resource" is blank or absent.
            val reportedPath = json.optString("resource", "")
                .ifBlank { json.optString("path", "") }
                .trim()
            if (reportedPath.isNotEmpty()) {
                synchronized(pendingOpenLock) {
                    val expected = pendingOpenPath.get()
                    if (expected != null && remotePathMatches(expected, reportedPath)) {
                        // A matching reported path confirms the queued open and clears it, which
                        // stops further resends.
                        pendingOpenPath.compareAndSet(expected, null)
                        Log.i(TAG, "remote open confirmed by player")
                    }
                }
            }
            // Only packets that parse reach this line, so malformed ones do not refresh the
            // extrapolation base.
            lastPacketWallMs = System.currentTimeMillis()
        } catch (e: Exception) {
            Log.w(TAG, "bad packet: ${e.message}")
        }
    }

    private fun connectRemoteSocket(): Socket {
        val lanHost = VideoHttpServer.lanHost()
        // Tries the LAN host first and loopback second, dropping blanks and duplicates. Each
        // connect attempt times out after 2500 ms.
        val hosts = listOf(lanHost, LOOPBACK_HOST)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        var lastError: Exception? = null
        for (host in hosts) {
            val socket = Socket()
            activeSocket = socket
            try {
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, PORT), 2500)
                return socket
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "remote connect $host:$PORT failed: ${e.message}")
                try {
                    socket.close()
                } catch (_: Throwable) {
                }
                if (activeSocket === socket) activeSocket = null
            }
        }
        // The error thrown is the failure from the last host tried.
        throw lastError ?: IOException("no Remote Control endpoint")
    }

    private fun remotePathMatches(expected: String, reported: String): Boolean {
        if (expected == reported) return true
        val expectedName = expected.fileName()
        val reportedName = reported.fileName()
        // A blank file name, as from a URL ending in "/", never counts as a match unless the two
        // strings are identical.
        return expectedName.isNotBlank() && expectedName == reportedName
    }

    private fun String.fileName(): String {
        val raw = substringBefore('?').substringAfterLast('/')
        return try {
            URLDecoder.decode(raw, "UTF-8").lowercase(Locale.ROOT)
        } catch (_: Throwable) {
            raw.lowercase(Locale.ROOT)
        }
    }

    /**
     * Queues an http(s) path for the DeoVR Remote Control client to open and play,
     * sent over the remote protocol as a `path` command.
     */
    @JvmStatic
    fun requestOpenAndPlay(path: String): Boolean {
        val clean = path.trim()
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
            Log.w(TAG, "ignored non-http remote open path")
            return false
        }
        synchronized(pendingOpenLock) {
            pendingOpenPath.set(clean)
            // A new request replaces any earlier one and resets its retry count and timing.
            pendingOpenAttempts = 0
            pendingOpenLastSentAt = 0L
        }
        start()
        Log.i(TAG, "queued remote open request")
        return true
    }

    private fun sendPendingOpen(output: OutputStream) {
        synchronized(pendingOpenLock) {
            val expected = pendingOpenPath.get() ?: return
            val now = System.currentTimeMillis()
            // At most three sends go out, spaced at least 3000 ms apart. Once three have been
            // sent, the next call clears the request.
            if (pendingOpenAttempts >= 3) {
                pendingOpenPath.compareAndSet(expected, null)
                Log.w(TAG, "remote open was not confirmed after $pendingOpenAttempts attempts")
                return
            }
            if (pendingOpenLastSentAt > 0L && now - pendingOpenLastSentAt < 3000L) return
            val payload = JSONObject()
                .put("path", expected)
                .put("playerState", 0)
                .toString()
                .toByteArray(Charsets.UTF_8)
            writePacket(output, payload)
            pendingOpenAttempts += 1
            pendingOpenLastSentAt = now
            Log.i(TAG, "remote open command sent (attempt $pendingOpenAttempts)")
        }
    }

    private fun waitReadable(input: InputStream, timeoutMs: Int): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Polls available() every 20 ms instead of blocking, and returns early when the bridge
        // stops. An interrupt returns false.
        while (System.currentTimeMillis() < deadline && running.get()) {
            if (input.available() > 0) return true
            try {
                Thread.sleep(20)
            } catch (_: InterruptedException) {
                return false
            }
        }
        return input.available() > 0
    }

    private fun runLoop(workerGeneration: Int) {
        while (isCurrentWorker(workerGeneration)) {
            var socket: Socket? = null
            try {
                socket = connectRemoteSocket()
                // With this read timeout, a packet whose bytes stall throws from readPacket into
                // the catch below, which leads to a reconnect.
                socket.soTimeout = 3000
                connected = true
                Log.i(TAG, "remote connected to ${socket.remoteSocketAddress}")

                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                var nextPingAt = 0L

                while (isCurrentWorker(workerGeneration) && socket.isConnected && !socket.isClosed) {
                    val now = System.currentTimeMillis()
                    sendPendingOpen(output)
                    if (now >= nextPingAt) {
                        writePacket(output, ByteArray(0))
                        nextPingAt = now + PING_INTERVAL_MS
                    }
                    // Waits up to 200 ms for data, so the loop keeps servicing pings and pending
                    // opens while the player is silent.
                    if (input.available() > 0 || waitReadable(input, 200)) {
                        val packet = readPacket(input) ?: break
                        if (packet.isNotEmpty()) applyPacket(packet)
                    }
                }
            } catch (e: Exception) {
                if (isCurrentWorker(workerGeneration)) {
                    Log.w(TAG, "remote loop: ${e.message}")
                }
            } finally {
                // Whatever way the connection ends, the bridge is marked disconnected and the
                // socket is closed before any retry.
                connected = false
                if (activeSocket === socket) activeSocket = null
                try {
                    socket?.close()
                } catch (_: Throwable) {
                }
            }
            if (!isCurrentWorker(workerGeneration)) break
            try {
                // Waits 1200 ms between reconnect attempts. An interrupt from stop ends the loop.
                Thread.sleep(1200)
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    private fun isCurrentWorker(workerGeneration: Int): Boolean =
        running.get() && generation.get() == workerGeneration

    @JvmStatic
    @Synchronized
    fun start() {
        // Calling start while already running does nothing, so requestOpenAndPlay can call it on
        // every request.
        if (running.getAndSet(true)) return
        val workerGeneration = generation.incrementAndGet()
        worker = Thread({ runLoop(workerGeneration) }, TAG).apply {
            isDaemon = true
            start()
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        running.set(false)
        // Invalidates the current worker's generation so it exits even if a later start sets
        // running again before it notices.
        generation.incrementAndGet()
        try {
            activeSocket?.close()
        } catch (_: Throwable) {
        }
        activeSocket = null
        worker?.interrupt()
        worker = null
        connected = false
        // Resets the state to "not playing" so isPlaying and getPlaybackTimeMs stop reporting
        // playback after stop.
        lastPlayerState = 1
    }
}
