/*
 * Connects an Android app to SMB file shares. It stores connection profiles as JSON in shared
 * preferences and opens authenticated smbj sessions, using jcifs as a fallback for share
 * enumeration. It also pages through remote directories, serves byte ranges of remote files for
 * playback, and finds SMB hosts on the local subnet. Connections are pooled per profile in
 * playbackPool, and stream sessions, directory cursors and warm sessions each hold a lease or
 * session that must be closed when removed from its map. Blocking SMB work runs on separate
 * executors with timeouts, and editing or deleting a profile tears down its cursors, pooled
 * connection and streams.
 */
package com.sydetor.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.annotation.Keep
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.Directory
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.NtlmPasswordAuthenticator.AuthenticationType
import jcifs.smb.SmbFile
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.EnumSet
import java.util.LinkedHashSet
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

@Keep
object SmbBridge {
    private const val PREFS = "smb_profiles_v1"
    private const val TAG = "SmbBridge"
    /**
     * A discovery result is reused for 30 s, and only for the same subnet prefix.
     */
    private const val DISCOVERY_CACHE_MS = 30_000L
    /**
     * A share list is cached for 60 s under warmSessionKey, so profiles with the same host, port,
     * domain, user and password share one entry.
     */
    private const val SHARE_CACHE_MS = 60_000L
    /**
     * Warm sessions older than this are closed both by the janitor sweep and by takeWarmSession.
     */
    private const val WARM_SESSION_CACHE_MS = 60_000L
    private const val SMB_BROWSE_TIMEOUT_SEC = 30L
    /**
     * Used by smbConfig as both the connect timeout and the socket read timeout.
     */
    private const val SMB_CONNECT_TIMEOUT_SEC = 12L
    /**
     * The wait limit for opening stream sessions and for readFileBytes. It is longer than the 45 s
     * default of runSmbTask.
     */
    private const val SMB_STREAM_TIMEOUT_SEC = 60L
    private const val SMB_TASK_TIMEOUT_SEC = 45L
    internal const val DEFAULT_PAGE_SIZE = 120
    internal const val MAX_PAGE_SIZE = 250

    /**
     * One pooled connection: client, connection, session, the connected share, and the profile it
     * was opened for. existingForProbe checks owner against the requested target before handing
     * the lease out. closeHolder shuts these down from share to client.
     */
    internal data class ConnHolder(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
        val share: DiskShare,
        val owner: Profile,
    )

    /**
     * An open remote file together with its size and the pool lease whose connection it was opened
     * on. The file is only valid while the lease's connection is alive.
     */
    internal class PlaybackFile(
        val file: File,
        val size: Long,
        val lease: SmbPlaybackPool.Lease<ConnHolder>,
    ) : Closeable {
        /** Held by reads that go through [SmbBridgeReadFileBytesLambda]. */
        val ioLock = Any()
        /**
         * finally returns the lease even if closing the file throws, so the pool's lease count
         * cannot leak.
         */
        override fun close() {
            try { file.close() } catch (_: Exception) {} finally { lease.close() }
        }
    }

    /**
     * The normalized profile form produced by profileFromJson and written back by profileToJson.
     */
    internal data class Profile(
        val id: String,
        val host: String,
        val port: Int,
        val share: String,
        val username: String,
        val password: String,
        val domain: String,
        val label: String,
    )

    /**
     * Pool keyed by profile id. Whenever a new connection is needed, the factory reloads the
     * profile from preferences and calls openShare, so a deleted profile can no longer reconnect.
     * Playback files, browse calls and directory cursors all lease from this pool.
     */
    internal val playbackPool = SmbPlaybackPool<String, ConnHolder>(
        { profileId -> openShare(loadProfile(profileId)) },
        ::closeHolder,
    )

    /**
     * One open stream session. file is mutable because the renewal in readStreamRange swaps in a
     * reopened file under lock. Only entries with trimmable set are considered by
     * trimIdlePlaybackStreams.
     */
    internal class StreamEntry(
        val profileId: String,
        val remotePath: String,
        val size: Long,
        var file: PlaybackFile,
        val trimmable: Boolean,
    ) {
        // Serializes reads and renewals of this stream. releaseStream and trimIdlePlaybackStreams
        // also take it before closing the file, so no read is cut off mid-call.
        val lock = ReentrantLock()
        // Volatile because trimIdlePlaybackStreams sorts by this value before taking each entry's
        // lock.
        @Volatile var lastUsedAt: Long = SystemClock.elapsedRealtime()
    }

    /**
     * The last successful LAN scan: the subnet prefix it covered, when it finished, and the JSON
     * returned for it.
     */
    private data class DiscoverySnapshot(
        val prefix: String,
        val createdAt: Long,
        val json: String,
    )

    private data class ShareSnapshot(
        val createdAt: Long,
        val shares: List<String>,
    )

    /**
     * An open directory handle with its pager and the lease that keeps its connection alive.
     * closeDirectoryCursor closes the handle and then returns the lease.
     */
    private data class DirectoryCursor(
        val directory: Directory,
        val pager: SmbDirectoryPager<FileIdBothDirectoryInformation>,
        var usedAt: Long,
        val lease: SmbPlaybackPool.Lease<ConnHolder>,
    )

    /**
     * An authenticated session parked for reuse by openShare. createdAt is the time it was cached,
     * measured with elapsedRealtime.
     */
    private data class WarmSessionSnapshot(
        val createdAt: Long,
        val holder: SessionHolder,
    )

    /**
     * Stream sessions keyed by session id; each entry owns an open PlaybackFile until it is
     * released or trimmed.
     */
    internal val streams = ConcurrentHashMap<String, StreamEntry>()
    /**
     * Keyed by profile id, a NUL character and the directory path. The NUL separator lets
     * closeBrowseSession match one profile's cursors by prefix.
     */
    private val directoryCursors = ConcurrentHashMap<String, DirectoryCursor>()
    private val shareSnapshots = ConcurrentHashMap<String, ShareSnapshot>()
    /**
     * At most one warm session per warmSessionKey. cacheWarmSession closes any snapshot it
     * replaces.
     */
    private val warmSessions = ConcurrentHashMap<String, WarmSessionSnapshot>()
    @Volatile private var discoverySnapshot: DiscoverySnapshot? = null
    // At most two SMB playback operations run at once.
    private val smbExecutor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "SmbBridge-playback").apply { isDaemon = true }
    }
    /**
     * Used only by runProbeTask, so connection tests never wait behind playback or browse work.
     */
    private val probeExecutor = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "SmbBridge-probe").apply { isDaemon = true }
    }
    // Serialize directory requests.
    private val browseExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "SmbBridge-browse").apply { isDaemon = true }
    }
    /**
     * Runs the subnet scan and the WS-Discovery task. For example, 254 probes at 350 ms each, run
     * 48 at a time, take about six rounds (roughly 2.1 s), well under the 10 s wait in
     * scanSubnetForSmb.
     */
    private val scanExecutor = Executors.newFixedThreadPool(48) { runnable ->
        Thread(runnable, "SmbBridge-scan").apply { isDaemon = true }
    }
    /**
     * A single daemon scheduled thread that runs the cleanup below every 15 s after an initial 15
     * s delay.
     */
    private val janitor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "").apply { isDaemon = true }
    }.also { executor ->
        // Periodically drop idle pooled connections and expired warm sessions.
        executor.scheduleWithFixedDelay({
            // A scheduled task that throws is never run again, so runCatching keeps the sweep
            // alive after any failure.
            runCatching {
                // Pooled connections idle for 45 s are evicted; the threshold is passed in
                // nanoseconds.
                playbackPool.evictIdle(TimeUnit.SECONDS.toNanos(45L))
                val now = SystemClock.elapsedRealtime()
                for ((key, snapshot) in warmSessions) {
                    // remove(key, snapshot) succeeds only if this exact snapshot is still mapped.
                    // A session that takeWarmSession already claimed, or that a newer put
                    // replaced, is therefore not closed here.
                    if (now - snapshot.createdAt >= WARM_SESSION_CACHE_MS &&
                        warmSessions.remove(key, snapshot)
                    ) {
                        closeSession(snapshot.holder)
                    }
                }
            }
        }, 15L, 15L, TimeUnit.SECONDS)
    }

    /**
     * An authenticated session with no share connected. The holder owns all three objects and must
     * be freed with closeSession.
     */
    internal data class SessionHolder(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
    )

    /**
     * Throws IllegalStateException until MainActivity has set its app context.
     */
    private fun ctx(): Context =
        MainActivity.appContext ?: error("app not ready")

    private fun prefs(): SharedPreferences =
        ctx().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the stored JSON array as it is, or an empty array when nothing is saved.
     */
    @JvmStatic
    fun listProfilesJson(): String = prefs().getString("profiles", "[]") ?: "[]"

    /**
     * Synchronized with deleteProfileJson because both read, modify and rewrite the whole profile
     * array; running them at the same time would lose one of the writes.
     */
    @Keep
    @JvmStatic
    @Synchronized
    fun saveProfileJson(profileJson: String): String {
        val obj = JSONObject(profileJson)
        // A profile without an identifier gets a random UUID, so the first save of a profile
        // always appends.
        val id = obj.optString("").ifBlank { UUID.randomUUID().toString() }
        obj.put("", id)
        val normalized = profileFromJson(obj)
        val arr = JSONArray(prefs().getString("profiles", "[]") ?: "[]")
        // Defaults to true, so a new profile, or an old entry that no longer parses, closes
        // everything held under this id. That is harmless when nothing is open.
        var targetChanged = true
        var replaced = false
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            if (it.getString("") != id) continue
            val old = runCatching { profileFromJson(it) }.getOrNull()
            // Only the connection target and credentials decide. A label-only edit keeps open
            // connections and streams alive.
            targetChanged = old == null || !SmbConnectionPolicy.isSameTarget(
                old.host,
                old.port,
                old.share,
                old.username,
                old.password,
                old.domain,
                normalized.host,
                normalized.port,
                normalized.share,
                normalized.username,
                normalized.password,
                normalized.domain,
            )
            // The entry is replaced in place, so the profile keeps its position in the list.
            arr.put(i, profileToJson(normalized))
            replaced = true
            break
        }
        if (!replaced) arr.put(profileToJson(normalized))
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // loadProfile and the pool factory see the new profile immediately.
        prefs().edit().putString("profiles", arr.toString()).apply()
        if (targetChanged) {
            closeAllForProfile(id)
        }
        // Returns the normalized form, so the caller sees the assigned identifier and the parsed
        // host, port and share.
        return profileToJson(normalized).toString()
    }

    @Keep
    @JvmStatic
    @Synchronized
    fun deleteProfileJson(profileId: String): String {
        // Rebuilds the array without the matching entries. An unknown id still returns ok and
        // leaves the list unchanged.
        val arr = JSONArray(prefs().getString("profiles", "[]") ?: "[]")
        val next = JSONArray()
        for (i in 0 until arr.length()) {
            val it = arr.getJSONObject(i)
            if (it.getString("") != profileId) next.put(it)
        }
        prefs().edit().putString("profiles", next.toString()).apply()
        closeAllForProfile(profileId)
        return "{\"ok\":true}"
    }

    /**
     * Linear scan of the stored array. It throws when no entry matches, which makes a pool lease
     * for a deleted profile fail.
     */
    internal fun loadProfile(profileId: String): Profile {
        val arr = JSONArray(prefs().getString("profiles", "[]") ?: "[]")
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            if (item.getString("") == profileId) return profileFromJson(item)
        }
        throw IllegalStateException("")
    }

    /**
     * The host is required: getString throws if it is missing. The port defaults to 445 and goes
     * through parseEndpoint together with host and share, whose results become the stored
     * endpoint.
     */
    internal fun profileFromJson(o: JSONObject): Profile {
        val host = o.getString("host")
        val share = o.optString("share")
        val endpoint = SmbConnectionPolicy.parseEndpoint(o.optInt("port", 445), host, share)
        val rawUsername = o.optString("username", "")
        val password = o.optString("password", "")
        val domain = o.optString("domain", "")
        // Only the first identity from identitiesFor is used, to normalize the username and
        // domain; first() throws if that list is empty.
        val identity = SmbConnectionPolicy.identitiesFor(
            rawUsername,
            password,
            domain,
        ).first()
        val normalizedDomain = identity.domain
        val rawId = o.optString("")
        // A missing identifier gets a new random UUID each time this runs, so parsing the same
        // identifier-less object twice gives two different ids.
        return Profile(
            id = rawId.ifBlank { UUID.randomUUID().toString() },
            host = endpoint.host,
            port = endpoint.port,
            share = endpoint.share,
            username = if (rawUsername.isBlank()) "" else identity.username,
            password = password,
            domain = normalizedDomain,
            label = o.optString("label", endpoint.host),
        )
    }

    /**
     * Writes exactly the fields that profileFromJson reads, so a saved profile parses back to the
     * same values.
     */
    private fun profileToJson(p: Profile): JSONObject =
        JSONObject().apply {
            put("", p.id); put("host", p.host); put("port", p.port)
            put("share", p.share); put("username", p.username); put("password", p.password)
            put("domain", p.domain); put("label", p.label)
        }

    private fun smbConfig(profile: Profile): SmbConfig =
        // Library defaults first, then the connect timeouts and the profile's encryption choice.
        SmbConfig.builder()
            .withTimeout(SMB_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .withSoTimeout(SMB_CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .withEncryptData(profile.username.isNotBlank())
            .build()

    private fun buildAuthAttempts(profile: Profile): List<AuthenticationContext> {
        // One authentication context per identity; anonymous ones carry no credentials.
        return SmbConnectionPolicy.identitiesFor(
            profile.username,
            profile.password,
            profile.domain,
        ).map { identity ->
            if (identity.anonymous) {
                // Anonymous attempts use an empty username, an empty password and no domain.
                AuthenticationContext("", CharArray(0), null)
            } else {
                // A blank domain is passed as null, not as an empty string.
                AuthenticationContext(
                    identity.username,
                    identity.password.toCharArray(),
                    identity.domain.takeIf { !it.isBlank() },
                )
            }
        }
    }

    /**
     * Tries each authentication context in the order buildAuthAttempts gives, each with its own
     * SMBClient, and returns the first session that passes the checks. A failed attempt closes its
     * client and records the error. After all attempts fail, the last error is rethrown. The
     * caller owns the returned holder.
     */
    internal fun openSession(profile: Profile, requiredShare: String = ""): SessionHolder {
        val cfg = smbConfig(profile)
        var lastError: Throwable? = null
        for (auth in buildAuthAttempts(profile)) {
            var client: SMBClient? = null
            try {
                client = SMBClient(cfg)
                val userLabel = auth.username ?: "(anonymous)"
                Log.i(TAG, "openSession ${profile.host}:${profile.port} signing=false user=$userLabel")
                val connection = client.connect(profile.host, profile.port)
                val session = connection.authenticate(auth)
                // A named, non-Guest user who ends up with a guest or anonymous session counts as
                // a failure, so the loop moves on to the next identity instead of silently
                // browsing as guest.
                if (
                    profile.username.isNotBlank() &&
                    !profile.username.equals("Guest", ignoreCase = true) &&
                    (session.isGuest || session.isAnonymous)
                ) {
                    throw IllegalStateException("SMB authentication downgraded to Guest")
                }
                if (requiredShare.isNotBlank()) {
                    // Connect the required share now so a session that cannot reach it fails here.
                    session.connectShare(requiredShare)
                }
                Log.i(
                    TAG,
                    "SMB negotiated dialect=${connection.connectionContext.negotiatedProtocol.dialect} " +
                        "guest=${session.isGuest} " +
                        "signed=${session.isSigningRequired}",
                )
                // Returned without a share handle; openShare connects the share it needs itself.
                return SessionHolder(client, connection, session)
            } catch (e: Throwable) {
                lastError = e
                Log.w(TAG, "openSession attempt failed: ${e.message}")
                // Closing the client also drops any connection this attempt opened; errors from
                // the close itself are ignored.
                runCatching { client?.close() }
            }
        }
        // lastError is null only if there were no authentication attempts at all.
        throw lastError ?: IllegalStateException("SMB connect failed")
    }

    /**
     * The key joins the lowercased host, the port, the lowercased domain, the username as given,
     * and a 64-character SHA-256 hex digest of the password. The password itself is not part of
     * the key. Usernames differing only in case give different keys. For example, host "NAS" and
     * port 445 start the key with "nas:445|".
     */
    private fun warmSessionKey(profile: Profile): String {
        val secretHash = MessageDigest.getInstance("SHA-256")
            .digest(profile.password.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "${profile.host.lowercase()}:${profile.port}|${profile.domain.lowercase()}|" +
            "${profile.username}|$secretHash"
    }

    /**
     * Each step has its own runCatching, so a failed logoff still closes the connection and the
     * client.
     */
    internal fun closeSession(holder: SessionHolder) {
        runCatching { holder.session.logoff() }
        runCatching { holder.connection.close() }
        runCatching { holder.client.close() }
    }

    /**
     * put returns the snapshot it replaced, and that older session is closed so it does not leak.
     */
    internal fun cacheWarmSession(profile: Profile, holder: SessionHolder) {
        warmSessions.put(
            warmSessionKey(profile),
            WarmSessionSnapshot(SystemClock.elapsedRealtime(), holder),
        )?.let { closeSession(it.holder) }
        Log.i(TAG, "warm SMB session cached host=${profile.host}")
    }

    /**
     * Sweeps every expired entry first, then removes the entry for this profile. Removing it from
     * the map hands ownership of the session to the caller, so it cannot be handed out twice.
     */
    private fun takeWarmSession(profile: Profile): SessionHolder? {
        val now = SystemClock.elapsedRealtime()
        warmSessions.entries.toList().forEach { (key, snapshot) ->
            if (now - snapshot.createdAt >= WARM_SESSION_CACHE_MS &&
                warmSessions.remove(key, snapshot)
            ) {
                closeSession(snapshot.holder)
            }
        }
        val snapshot = warmSessions.remove(warmSessionKey(profile)) ?: return null
        // The removed entry's age is checked again, so an expired session is closed rather than
        // returned whatever the sweep did.
        if (now - snapshot.createdAt >= WARM_SESSION_CACHE_MS) {
            closeSession(snapshot.holder)
            return null
        }
        return snapshot.holder
    }

    /**
     * Closes from the innermost object outward; each step is isolated so one failure does not skip
     * the rest.
     */
    private fun closeHolder(holder: ConnHolder) {
        runCatching { holder.share.close() }
        runCatching { holder.session.logoff() }
        runCatching { holder.connection.close() }
        runCatching { holder.client.close() }
    }

    /**
     * A blank requested share is replaced by the candidate's share, so it matches any share of an
     * otherwise identical target.
     */
    private fun existingForProbeMatches(requested: Profile, candidate: Profile): Boolean =
        SmbConnectionPolicy.isSameTarget(
            candidate.host,
            candidate.port,
            candidate.share,
            candidate.username,
            candidate.password,
            candidate.domain,
            requested.host,
            requested.port,
            requested.share.ifBlank { candidate.share },
            requested.username,
            requested.password,
            requested.domain,
        )

    /**
     * Looks for a saved profile whose target matches and borrows that profile's already open
     * pooled connection. Returns null when none is open, so a probe never opens a connection
     * through this path.
     */
    internal fun existingForProbe(p: Profile): SmbPlaybackPool.Lease<ConnHolder>? {
        val arr = JSONArray(listProfilesJson())
        for (i in 0 until arr.length()) {
            val candidate = runCatching { profileFromJson(arr.getJSONObject(i)) }.getOrNull() ?: continue
            if (!existingForProbeMatches(p, candidate)) continue
            // Borrow only an already open connection; never start a new one here.
            val slot = playbackPool.slots[candidate.id] ?: continue
            val generation = synchronized(slot) {
                // leaseCount is raised under the slot lock while the generation is still current.
                // A null generation means no connection is open for that profile.
                slot.generation?.also { it.leaseCount++ }
            } ?: continue
            // Follows the pool's own lease rules. close (cached true) only lowers the count.
            // release (cached false) marks the generation evicted and detaches it if it is still
            // current. The connection is disposed outside the lock once it is evicted and the last
            // lease is gone.
            val lease = SmbPlaybackPool.Lease(generation.resource) { cached ->
                // As in SmbPlaybackPool.lease: close returns the lease, release retires the connection.
                val retired = synchronized(slot) {
                    if (cached) {
                        generation.leaseCount--
                    } else {
                        generation.evicted = true
                        if (slot.generation === generation) slot.generation = null
                    }
                    generation.takeIf { it.evicted && it.leaseCount == 0 }?.resource
                }
                retired?.let { playbackPool.dispose(it) }
            }
            // The pooled connection may have been opened for an older version of the candidate
            // profile, so its owner is checked again; on a mismatch the lease is returned and the
            // search goes on.
            if (existingForProbeMatches(p, lease.handle.owner)) return lease
            lease.close()
        }
        return null
    }

    /**
     * Trims the request and matches it against the available names ignoring case, returning the
     * server's spelling, for example "movies" to "Movies", or null when nothing matches.
     */
    internal fun resolveShareName(requested: String, available: List<String>): String? {
        val candidate = requested.trim()
        return available.firstOrNull { it.equals(candidate, ignoreCase = true) }
    }

    /**
     * Filters out blank names and administrative shares; any name ending in "$" is excluded as
     * well.
     */
    private fun isBrowsableShare(name: String): Boolean {
        val normalized = name.trim().uppercase()
        return normalized.isNotBlank() &&
            normalized != "ADMIN$" &&
            normalized != "" &&
            normalized != "PRINT$" &&
            !normalized.matches(Regex("")) &&
            !normalized.endsWith("$")
    }

    /**
     * With no share configured, a temporary session lists the shares and the first one is used.
     * That list is sorted case-insensitively by the enumeration paths; the fallback path gives an
     * empty list for a blank share, which fails here. A cached warm session is tried first, and a
     * fresh session only if there is none or it is rejected.
     */
    internal fun openShare(profile: Profile): ConnHolder {
        val targetShare = profile.share.ifBlank {
            val bootstrap = openSession(profile)
            // try/finally closes the bootstrap session even when share enumeration throws.
            val shares = try {
                listRemoteShares(bootstrap.session, profile)
            } finally {
                closeSession(bootstrap)
            }
            shares.firstOrNull()
                ?: throw IllegalStateException("" + if (shares.isEmpty()) "" else "" + shares.joinToString(""))
        }
        Log.i(TAG, "openShare connect ${profile.host}:${profile.port}/$targetShare")
        // The warm session taken from the cache is owned here. If it cannot connect the share, it
        // is closed and null falls through to a fresh connection.
        return takeWarmSession(profile)?.let { warm ->
            try {
                val share = warm.session.connectShare(targetShare) as DiskShare
                ConnHolder(
                    client = warm.client,
                    connection = warm.connection,
                    session = warm.session,
                    share = share,
                    owner = profile,
                ).also {
                    Log.i(TAG, "openShare warm session hit ${profile.host}:${profile.port}/$targetShare")
                }
            } catch (e: Throwable) {
                Log.w(TAG, "openShare warm session rejected; reconnecting: ${e.message}")
                closeSession(warm)
                null
            }
        } ?: run {
            // openSession connects targetShare once to prove the session can reach it. Here the
            // share is connected again to get its handle, and the session is closed if that fails,
            // so nothing leaks.
            val connected = openSession(profile, targetShare)
            val share = try {
                connected.session.connectShare(targetShare) as DiskShare
            } catch (error: Throwable) {
                closeSession(connected)
                throw error
            }
            ConnHolder(
                client = connected.client,
                connection = connected.connection,
                session = connected.session,
                share = share,
                owner = profile,
            )
        }
    }

    /**
     * Makes at most two attempts, each leasing a pooled connection and opening the file read-only
     * with every share-access flag, so other clients can still read, write or delete it. A
     * retryable error evicts the connection, so the second attempt gets a fresh one. With retry
     * false only one attempt is made.
     */
    internal fun openPlaybackFile(profileId: String, path: String, retry: Boolean = true): PlaybackFile {
        var attempt = 0
        while (attempt < 2) {
            var lease: SmbPlaybackPool.Lease<ConnHolder>? = null
            try {
                val acquired = SmbServerPressure.track(SmbServerPressure.Stage.CONNECT) {
                    playbackPool.lease(profileId)
                }
                lease = acquired
                val remotePath = path.trimStart(*charArrayOf()).replace('/', '\\')
                val file = SmbServerPressure.track(SmbServerPressure.Stage.OPEN) {
                    acquired.handle.share.openFile(
                        remotePath,
                        EnumSet.of(AccessMask.GENERIC_READ),
                        EnumSet.noneOf(FileAttributes::class.java),
                        EnumSet.allOf(SMB2ShareAccess::class.java),
                        SMB2CreateDisposition.FILE_OPEN,
                        EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
                    )
                }
                // The file is closed here if reading its size fails, leaving only the lease for
                // the outer handler.
                try {
                    val size = SmbServerPressure.track(SmbServerPressure.Stage.STAT, FileSizeReader(file))
                    return PlaybackFile(file, size, acquired)
                } catch (e: Throwable) {
                    runCatching { file.close() }
                    throw e
                }
            } catch (e: Throwable) {
                val recoverable = SmbPlaybackRecovery.isRetryable(e)
                // release marks the connection dead before close returns the lease, so the pool
                // disposes of it instead of handing it out again. For non-retryable errors the
                // lease is simply returned.
                if (recoverable && lease != null) lease.release()
                lease?.close()
                // Rethrows when the error is not retryable, when retries are disabled, or when
                // this was already the second attempt.
                if (!recoverable || !retry || attempt != 0) throw e
                attempt++
            }
        }
        // Every iteration returns or throws by the second attempt, so this line is never reached.
        throw IllegalStateException("unreachable")
    }

    /**
     * Runs block on the two-thread playback executor and waits at most timeoutSec seconds. The
     * result travels through a separate CompletableFuture, so a value that arrives after the
     * caller gave up can be detected and passed to discard instead of being lost.
     */
    private fun <T> runSmbTask(
        timeoutSec: Long = SMB_TASK_TIMEOUT_SEC,
        discard: (T) -> Unit = {},
        block: () -> T,
    ): T {
        val result = CompletableFuture<T>()
        val task = smbExecutor.submit(Runnable {
            try {
                val value = block()
                // complete returns false once the caller has cancelled the future after a timeout
                // or interrupt, so the late value goes to discard. openStream passes releaseStream
                // here, so a stream opened after its caller timed out is still released.
                if (!result.complete(value)) discard(value)
            } catch (error: Throwable) {
                result.completeExceptionally(error)
            }
        })
        return try {
            result.get(timeoutSec, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            // If the worker already finished, its result is handed to discard so it is not leaked;
            // otherwise the queued task is cancelled.
            if (!result.cancel(false)) {
                // cancel fails only because the future already completed; join returns that value
                // so it can be discarded.
                if (!result.isCompletedExceptionally) discard(result.join())
            } else {
                task.cancel(false)
            }
            throw IllegalStateException("共享读取超时 [SMB_TIMEOUT]", e)
        } catch (e: InterruptedException) {
            if (!result.cancel(false)) {
                if (!result.isCompletedExceptionally) discard(result.join())
            } else {
                task.cancel(false)
            }
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt()
            throw e
        } catch (e: ExecutionException) {
            // Unwraps the cause, so callers see the worker's original exception rather than the
            // executor's wrapper.
            throw e.cause ?: e
        }
    }

    /**
     * Browse work runs on its own single-thread executor so it never queues behind playback reads.
     */
    private fun <T> runBrowseTask(
        timeoutSec: Long = SMB_BROWSE_TIMEOUT_SEC,
        block: () -> T,
    ): T {
        // The single browse thread runs one directory request at a time. On timeout the worker is
        // interrupted with cancel(true), and later browse requests queue until it actually stops.
        val future = browseExecutor.submit(Callable { block() })
        return try {
            future.get(timeoutSec, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            future.cancel(true)
            throw IllegalStateException("读取文件夹超时，请检查 NAS 连接后重试")
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /**
     * Probe timeouts interrupt the worker, as on the browse lane, and use the browse time limit of
     * 30 s.
     */
    private fun <T> runProbeTask(block: () -> T): T {
        // Probe deliberately has a separate bounded lane (size two).
        val future = probeExecutor.submit(Callable { block() })
        return try {
            future.get(SMB_BROWSE_TIMEOUT_SEC, TimeUnit.SECONDS)
        } catch (e: TimeoutException) {
            future.cancel(true)
            throw IllegalStateException("共享探测超时", e)
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /**
     * Directory cursors are closed first so their leases go back before the pooled connection is
     * retired; streams for the profile are released last.
     */
    private fun closeAllForProfile(profileId: String) {
        closeBrowseSession(profileId)
        closeProfileConnections(profileId)
    }

    @Keep
    @JvmStatic
    fun testConnectionJson(profileJson: String): String =
        wrapSmbJson { runProbeTask(SmbBridgeTestConnectionTask(profileJson)) }

    /**
     * Trims the path and unifies separators to backslashes, so " Movies/2020 " becomes
     * "Movies\2020". Blank input gives an empty result, which stands for the share root.
     */
    internal fun normalizeDir(subPath: String): String {
        val trimmed = subPath.trim().replace('\\', '/').trim(*charArrayOf())
        return if (trimmed.isEmpty()) "" else trimmed.replace('/', '\\')
    }

    /**
     * Cancellations never count as a closed connection. If an SMBApiException appears anywhere in
     * the cause chain, its status alone decides. Otherwise, any message in the chain that mentions
     * "closed" or "transport disconnected" counts as a dead connection.
     */
    internal fun isClosedSmbConnection(error: Throwable): Boolean {
        if (SmbReadCancellation.isCancellation(error)) return false
        val apiError = generateSequence(error) { it.cause }
            .distinct()
            .filterIsInstance<SMBApiException>()
            .firstOrNull()
        if (apiError != null) {
            return setOf(
                NtStatus.STATUS_NETWORK_SESSION_EXPIRED,
                NtStatus.STATUS_USER_SESSION_DELETED,
                NtStatus.STATUS_NETWORK_NAME_DELETED,
                NtStatus.STATUS_FILE_CLOSED,
                NtStatus.STATUS_CONNECTION_DISCONNECTED,
            ).contains(apiError.status)
        }
        var current: Throwable? = error
        while (current != null) {
            val message = (current.message ?: "").lowercase()
            if (message.contains("already been closed") || message.contains("closed") ||
                message.contains("transport disconnected")
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Leases a pooled connection for a single call. A closed-connection error evicts it before use
     * returns the lease, so the next call reconnects.
     */
    internal fun <T> withBrowseShare(profile: Profile, work: (DiskShare) -> T): T =
        playbackPool.lease(profile.id).use { lease ->
            try {
                work(lease.handle.share)
            } catch (e: Exception) {
                if (isClosedSmbConnection(e)) lease.release()
                throw e
            }
        }

    /**
     * Retries once, and only for a closed connection. The failed call already evicted its
     * connection, so the second list runs on a fresh one. Entries are sorted by lowercase name.
     */
    private fun listDirWithBrowseRetry(profile: Profile, dir: String): List<FileIdBothDirectoryInformation> {
        fun list(): List<FileIdBothDirectoryInformation> =
            withBrowseShare(profile) { share ->
                listShareEntries(share, dir).sortedBy { it.fileName.lowercase() }
            }
        return try {
            list()
        } catch (e: Exception) {
            if (!isClosedSmbConnection(e)) throw e
            list()
        }
    }

    /**
     * Keeps an open directory cursor per profile and directory, so consecutive pages continue one
     * enumeration instead of listing again. Offset 0, or an offset behind the cursor's position,
     * reopens the directory. For example, offsets 0 and 120 share one cursor, while asking for 0
     * again starts over.
     */
    internal fun directoryPage(profile: Profile, dir: String, offset: Int, limit: Int): SmbDirectoryPager.Page<FileIdBothDirectoryInformation> {
        val now = SystemClock.elapsedRealtime()
        // Cursors unused for more than 30 s are closed on every call. Removing entries while
        // iterating a ConcurrentHashMap is allowed.
        for ((staleKey, open) in directoryCursors) {
            if (now - open.usedAt > 30_000L) closeDirectoryCursor(staleKey)
        }
        val key = "${profile.id}\u0000$dir"
        if (offset == 0) closeDirectoryCursor(key)
        var cursor = directoryCursors[key]
        if (cursor == null || offset < cursor.pager.position) {
            closeDirectoryCursor(key)
            // Keep fewer than eight directory handles open; drop the least recently used.
            while (directoryCursors.size >= 8) {
                val oldest = directoryCursors.entries.minByOrNull { it.value.usedAt } ?: break
                closeDirectoryCursor(oldest.key)
            }
            val lease = playbackPool.lease(profile.id)
            val fresh = try {
                val directory = lease.handle.share.openDirectory(
                    dir.replace('/', '\\'),
                    EnumSet.of(AccessMask.FILE_LIST_DIRECTORY),
                    EnumSet.noneOf(FileAttributes::class.java),
                    EnumSet.allOf(SMB2ShareAccess::class.java),
                    SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE),
                )
                // The directory handle is closed if building the cursor fails, and the outer
                // handler deals with the lease.
                try {
                    DirectoryCursor(
                        directory,
                        SmbDirectoryPager(directory.iterator()) { entry: FileIdBothDirectoryInformation ->
                            entry.fileName != "." && entry.fileName != ".."
                        },
                        now,
                        lease,
                    )
                } catch (e: Throwable) {
                    runCatching { directory.close() }
                    throw e
                }
            } catch (e: Throwable) {
                // A dead connection is evicted before the lease is returned; other errors just
                // return it.
                if (isClosedSmbConnection(e)) lease.release()
                lease.close()
                throw e
            }
            directoryCursors[key] = fresh
            cursor = fresh
        }
        cursor.usedAt = now
        try {
            val page = cursor.pager.readPage(offset, limit)
            // Once no entries remain, the cursor is closed at once, freeing the handle and its
            // lease without waiting for the 30 s sweep.
            if (!page.hasMore) closeDirectoryCursor(key)
            return page
        } catch (e: Throwable) {
            // Any read failure drops the cursor, so the next request reopens the directory from
            // the start.
            if (isClosedSmbConnection(e)) cursor.lease.release()
            closeDirectoryCursor(key)
            throw e
        }
    }

    /**
     * Returns shares cached within the last 60 s. Otherwise it tries three sources in order:
     * enumeration over the given session, a separate jcifs client, and finally a connect probe of
     * the configured share. Only a non-empty result is cached, so an empty fallback is retried on
     * the next call.
     */
    internal fun listRemoteShares(session: Session, profile: Profile): List<String> {
        val key = warmSessionKey(profile)
        val now = SystemClock.elapsedRealtime()
        shareSnapshots[key]?.takeIf { now - it.createdAt < SHARE_CACHE_MS }?.let {
            Log.i(TAG, "listRemoteShares cache hit host=${profile.host} count=${it.shares.size}")
            return it.shares
        }
        // Prefer enumeration over the already authenticated session, then a separate RPC
        // client, and finally probing the configured share.
        try {
            // Results are filtered to browsable names, made unique ignoring case (keeping the
            // first spelling), and sorted case-insensitively.
            val active = SmbRpcShareEnumerator.enumerateShares(session, profile.host)
                .filter(::isBrowsableShare)
                .distinctBy { it.lowercase() }
                .sortedBy { it.lowercase() }
            if (active.isNotEmpty()) {
                shareSnapshots[key] = ShareSnapshot(SystemClock.elapsedRealtime(), active)
                Log.i(TAG, "NetrShareEnum over active SMBJ session count=${active.size}")
                return active
            }
        } catch (error: Exception) {
            Log.w(TAG, "active-session share enum failed: ${error.message}")
        }
        // The return inside onSuccess leaves listRemoteShares itself, since the lambda is inline.
        // An empty result falls through to the probe.
        runCatching { listRemoteSharesViaMsRpc(profile) }
            .onSuccess { shares ->
                if (shares.isNotEmpty()) {
                    Log.i(TAG, "listRemoteShares NetrShareEnum=$shares")
                    shareSnapshots[key] = ShareSnapshot(SystemClock.elapsedRealtime(), shares)
                    return shares
                }
            }
            .onFailure {
                Log.w(TAG, "NetrShareEnum failed, probing requested share only: ${it.message}")
            }

        // Only the configured share is probed, so a profile without a share gets an empty list
        // here.
        val fallback = probeShares(session, buildShareCandidates(profile.share))
        Log.i(TAG, "listRemoteShares fallback=$fallback")
        if (fallback.isNotEmpty()) {
            shareSnapshots[key] = ShareSnapshot(SystemClock.elapsedRealtime(), fallback)
        }
        return fallback
    }

    /**
     * Builds a separate jcifs context for each call with SMB1 disabled, DNS-only name resolution
     * and 12 s timeouts, and closes it in finally. Identities are tried in identitiesFor order;
     * the first non-empty share list wins. Empty lists and failures are recorded before moving to
     * the next identity.
     */
    private fun listRemoteSharesViaMsRpc(profile: Profile): List<String> {
        val props = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "")
            setProperty("jcifs.smb.client.maxVersion", "")
            setProperty("jcifs.smb.client.disableSMB1", "true")
            setProperty("jcifs.resolveOrder", "DNS")
            setProperty("jcifs.smb.client.responseTimeout", "12000")
            setProperty("jcifs.smb.client.connTimeout", "12000")
            setProperty("jcifs.smb.client.soTimeout", "12000")
            setProperty("jcifs.smb.client.ipcSigningEnforced", "false")
            setProperty("jcifs.smb.client.signingEnforced", "false")
            setProperty("jcifs.smb.client.signingPreferred", "false")
        }
        val ctx = BaseContext(PropertyConfiguration(props))
        val authAttempts = SmbConnectionPolicy.identitiesFor(
            profile.username,
            profile.password,
            profile.domain,
        ).map { identity ->
            if (identity.anonymous) {
                // An anonymous identity uses the authenticator's no-argument form.
                NtlmPasswordAuthenticator()
            } else {
                // A username of Guest, in any case, is sent with the GUEST type, and every other
                // name with USER.
                val authType = if (identity.username.equals("Guest", ignoreCase = true)) AuthenticationType.GUEST else AuthenticationType.USER
                NtlmPasswordAuthenticator(
                    identity.domain,
                    identity.username,
                    identity.password,
                    authType,
                )
            }
        }
        return try {
            var lastError: Throwable? = null
            for ((attemptIndex, ntlm) in authAttempts.withIndex()) {
                try {
                    SmbFile(
                        "" + profile.host + ":" + profile.port + "/",
                        ctx.withCredentials(ntlm),
                    ).use { root ->
                        val shares = root.listFiles()
                            .map { it.name.trimEnd(*charArrayOf()) }
                            .filter(::isBrowsableShare)
                            .distinctBy { it.lowercase() }
                            .sortedBy { it.lowercase() }
                        // Returning from inside use still closes root, and the finally block still
                        // closes the context.
                        if (shares.isNotEmpty()) return shares
                        lastError = IllegalStateException(
                            "NetrShareEnum auth attempt $attemptIndex returned no shares",
                        )
                        Log.w(
                            TAG,
                            "NetrShareEnum auth attempt $attemptIndex returned no shares; trying next identity",
                        )
                    }
                } catch (error: Throwable) {
                    lastError = error
                    Log.w(TAG, "NetrShareEnum auth attempt failed: ${error.message}")
                }
            }
            throw lastError ?: IllegalStateException("NetrShareEnum returned no shares")
        } finally {
            runCatching { ctx.close() }
        }
    }

    private fun buildShareCandidates(requested: String): List<String> =
        listOf(requested.trim()).filter { it.isNotEmpty() }

    /**
     * Connects each candidate and closes the handle at once. A name that fails to connect is left
     * out silently, and duplicates are removed from the result.
     */
    private fun probeShares(session: Session, candidates: List<String>): List<String> {
        val found = ArrayList<String>(candidates.size)
        for (name in candidates) {
            try {
                (session.connectShare(name) as DiskShare).close()
                found.add(name)
            } catch (_: Throwable) {
            }
        }
        return found.distinct()
    }

    /**
     * For the root, several spellings of the root path are tried in turn, and the first that does
     * not throw is returned, even if it is empty. A subdirectory is listed with forward slashes
     * first and with backslashes if that fails; a second failure propagates.
     */
    private fun listShareEntries(share: DiskShare, dir: String): List<FileIdBothDirectoryInformation> {
        return if (dir.isEmpty()) {
            // These labels are used only for logging. There are five attempts but four labels, so
            // the fifth attempt logs as "root" through getOrElse.
            val candidates = listOf("root:\"\"", "root:\\\\", "root:.", "root:*")
            // Servers differ in which spelling of the share root they accept; try each in turn.
            val attempts = listOf<() -> List<FileIdBothDirectoryInformation>>(
                { share.list("") },
                { share.list("\\") },
                { share.list(".") },
                { share.list("*") },
                { share.list("", "*") },
            )
            var lastError: Throwable? = null
            for ((i, attempt) in attempts.withIndex()) {
                val label = candidates.getOrElse(i) { "root" }
                try {
                    val listing = attempt()
                    Log.i(TAG, "listShareEntries $label count=${listing.size}")
                    return listing
                } catch (e: Throwable) {
                    lastError = e
                    Log.w(TAG, "listShareEntries $label failed: ${e.message}")
                }
            }
            throw lastError ?: IllegalStateException("无法列出共享根目录")
        } else {
            val normalized = dir.replace('\\', '/')
            try {
                share.list(normalized)
            } catch (e: Throwable) {
                Log.w(TAG, "listShareEntries subdir failed path=$normalized: ${e.message}")
                share.list(normalized.replace('/', '\\'))
            }
        }
    }

    /**
     * Turns any throwable from block into an error JSON with a user-facing message and an empty
     * entries array, logging the full exception.
     */
    private fun wrapSmbJson(block: () -> String): String =
        try {
            block()
        } catch (e: Throwable) {
            Log.w(TAG, "smb task wrapper failed", e)
            JSONObject()
                .put("", false)
                .put("error", userFacingError(e))
                .put("entries", JSONArray())
                .toString()
        }

    /**
     * The result is the target prefix from the profile, the message chosen by errorCode, a space,
     * and a code. For server-pressure errors the code comes from SmbReadDiagnostic, otherwise it
     * is the bracketed error code. For SMB_INVALID_INPUT the message is the exception's own
     * message.
     */
    internal fun userFacingError(error: Throwable, profile: Profile? = null): String {
        val target = profile?.let { it.host + ":" + it.port + "" } ?: ""
        val code = if (SmbServerPressure.isServerPressure(error)) {
            SmbReadDiagnostic.describe(error)
        } else {
            "[" + SmbConnectionPolicy.errorCode(error) + "]"
        }
        val message = when (SmbConnectionPolicy.errorCode(error)) {
            "SMB_SECURITY_POLICY" -> ""
            "SMB_INVALID_INPUT" -> error.message ?: ""
            "SMB_SERVER_BUSY" -> ""
            "SMB_NAME_RESOLUTION" ->
                "\u7535\u8111\u540d\u79f0\u89e3\u6790\u5931\u8d25\uff0c\u8bf7\u5c1d\u8bd5 IP \u5730\u5740\uff1b\u786e\u8ba4\u53cc\u65b9\u5728\u53ef\u4e92\u901a\u7684\u5c40\u57df\u7f51\u3002"
            "SMB_PATH_NOT_FOUND" ->
                "\u5171\u4eab\u6216\u8def\u5f84\u4e0d\u5b58\u5728\uff0c\u8bf7\u6838\u5bf9\u5171\u4eab\u540d\uff08\u4e0d\u662f\u672c\u673a\u76d8\u7b26\u8def\u5f84\uff09\uff0c\u6216\u8fd4\u56de\u4e0a\u7ea7\u5237\u65b0\u3002"
            "SMB_NETWORK" -> ""
            "SMB_AUTH_FAILED" ->
                "\u8d26\u53f7\u767b\u5f55\u5931\u8d25\u3002\u8bf7\u68c0\u67e5\u7535\u8111/NAS\u8d26\u53f7\u548c\u5bc6\u7801\uff08\u4e0d\u662f Windows Hello PIN\uff09\uff1b\u57df\u8d26\u53f7\u53ef\u586b \u57df\u540d\\\u7528\u6237\u540d\u3002"
            "SMB_TIMEOUT" -> ""
            "SMB_PERMISSION_DENIED" ->
                "\u670d\u52a1\u5668\u62d2\u7edd\u8bfb\u53d6\u3002\u8bf7\u68c0\u67e5\u5171\u4eab\u6743\u9650\u548c\u6587\u4ef6\u5939\u6743\u9650\uff1bGuest \u672a\u653e\u884c\u65f6\u8bf7\u4f7f\u7528\u8d26\u53f7\u8fde\u63a5\u3002"
            else -> ""
        }
        return target + message + " " + code
    }

    /**
     * Runs on the browse lane, so it is serialized with directory listings and subject to the
     * browse timeout.
     */
    @JvmStatic
    fun findScriptCandidatesJson(profileId: String, subPath: String, videoName: String): String =
        wrapSmbJson { runBrowseTask(block = ScriptCandidatesJsonBlock(videoName, profileId, subPath)) }

    @JvmStatic
    fun listDirJson(profileId: String, subPath: String, offset: Int, limit: Int): String =
        wrapSmbJson { runBrowseTask(block = ListDirJsonBlock(profileId, subPath, offset, limit)) }

    /**
     * Opens a stream session without the reopenable flag that openStableStreamSession sets.
     */
    @JvmStatic
    fun openStreamSession(smbUri: String): String = openStream(smbUri, reopenable = false)

    /**
     * Returns up to length bytes from offset, clipped at the file size. For example, size 1000,
     * offset 900 and length 4096 return 100 bytes. A negative offset, a non-positive length, or an
     * offset at or past the end gives an empty array. A missing session throws SmbStreamExpired.
     */
    @JvmStatic
    fun readStreamRange(sessionId: String, offset: Long, length: Int): ByteArray {
        val entry = streams[sessionId] ?: throw SmbStreamExpired()
        if (offset < 0 || length <= 0) return ByteArray(0)
        // The minimum is taken in Long so a large offset cannot overflow; the result never exceeds
        // length, so toInt is exact.
        val bytesToRead = minOf(length.toLong(), entry.size - offset).toInt()
        if (bytesToRead <= 0) return ByteArray(0)
        entry.lock.withLock {
            // Checked again under the lock, because releaseStream or the trimmer may have removed
            // and closed this entry between the map lookup and the lock.
            if (streams[sessionId] !== entry) throw SmbStreamExpired()
            entry.lastUsedAt = SystemClock.elapsedRealtime()
            val buf = ByteArray(bytesToRead)
            // readWithRenew drives the read lambda and calls the renewal lambda when a read has to
            // be retried on a fresh connection.
            val read = SmbPlaybackRecovery.readWithRenew(
                offset,
                { requestOffset: Long ->
                    try {
                        SmbServerPressure.track(SmbServerPressure.Stage.READ) {
                            entry.file.file.read(buf, requestOffset)
                        }
                    } catch (error: Exception) {
                        if (SmbPlaybackRecovery.isRetryable(error)) {
                            // Mark the connection bad so the renewal reconnects.
                            entry.file.lease.release()
                        }
                        throw error
                    }
                },
                {
                    // Evicts the old connection, reopens the file with a single attempt, and swaps
                    // it in before closing the old one, so entry.file always refers to an open
                    // file.
                    val previous = entry.file
                    previous.lease.release()
                    val next = openPlaybackFile(entry.profileId, entry.remotePath, false)
                    // A different size means the remote file changed, so bytes from the new file
                    // are not mixed into the same stream.
                    if (next.size != entry.size) {
                        next.close()
                        throw IllegalStateException("SMB file size changed; reopen media")
                    }
                    entry.file = next
                    previous.close()
                },
            )
            entry.lastUsedAt = SystemClock.elapsedRealtime()
            // A short read returns a trimmed copy holding only the bytes actually read.
            return if (read == bytesToRead) buf else buf.copyOf(read)
        }
    }

    @JvmStatic
    fun releaseStream(sessionId: String) {
        val entry = streams.remove(sessionId) ?: return
        entry.lock.withLock { entry.file.close() }
    }

    /**
     * Considers only trimmable streams, oldest first, and skips any whose lock is busy. Streams
     * idle for 120 s are always closed. Any stream outside the seven most recently used is closed
     * after 15 s idle. For example, with 10 trimmable streams, indexes 0 to 2 qualify at 15 s.
     */
    internal fun trimIdlePlaybackStreams() {
        val now = SystemClock.elapsedRealtime()
        val trimmable = streams.entries
            .filter { it.value.trimmable }
            .sortedBy { it.value.lastUsedAt }
        trimmable.forEachIndexed { index, item ->
            val entry = item.value
            if (entry.lock.tryLock()) {
                try {
                    val idle = now - entry.lastUsedAt
                    // Long-idle streams go; beyond the seven most recent, shorter idle times suffice.
                    if ((idle >= 120_000L || index < trimmable.size - 7 && idle >= 15_000L) &&
                        streams.remove(item.key, entry)
                    ) {
                        entry.file.close()
                    }
                } finally {
                    entry.lock.unlock()
                }
            }
        }
    }

    @JvmStatic
    fun closeBrowseJson(profileId: String): String {
        // The id is trimmed here, unlike in closeAllForProfile.
        closeBrowseSession(profileId.trim())
        return "{\"ok\":true}"
    }

    /**
     * Removing the entry first means concurrent callers close a given cursor only once; the
     * directory handle is closed before its lease goes back to the pool.
     */
    private fun closeDirectoryCursor(key: String) {
        val removed = directoryCursors.remove(key) ?: return
        runCatching { removed.directory.close() }
        removed.lease.close()
    }

    /**
     * The NUL in the prefix stops profile "a" from matching the cursors of profile "ab".
     */
    private fun closeBrowseSession(profileId: String) {
        directoryCursors.keys
            .filter { it.startsWith("$profileId\u0000") }
            .toList()
            .forEach(::closeDirectoryCursor)
    }

    /**
     * Detaches the profile's current pooled connection and marks it evicted. It is disposed now if
     * no lease holds it; otherwise the last lease callback disposes of it. All streams of the
     * profile are then released.
     */
    private fun closeProfileConnections(profileId: String) {
        playbackPool.slots[profileId]?.let { slot ->
            val retired = synchronized(slot) {
                val generation = slot.generation ?: return@synchronized null
                slot.generation = null
                generation.evicted = true
                generation.takeIf { it.leaseCount == 0 }?.resource
            }
            retired?.let { playbackPool.dispose(it) }
        }
        streams.filterValues { it.profileId == profileId }.keys.toList().forEach(::releaseStream)
    }

    @JvmStatic
    fun isSmbUri(uri: String): Boolean = uri.trim().startsWith("")

    /**
     * URLEncoder turns spaces into "+", so they are rewritten as %20. A literal "+" in the path is
     * encoded as %2B, so parseSmbUri's URLDecoder gives back the original path.
     */
    @JvmStatic
    fun buildSmbUri(profileId: String, remotePath: String): String {
        val encoded = URLEncoder.encode(remotePath.trim().trimStart(*charArrayOf()), "UTF-8")
            .replace("+", "%20")
        return "" + profileId + "/" + encoded
    }

    /**
     * The URI is parsed before scheduling, so a malformed one fails without using the SMB executor.
     */
    private fun openStream(smbUri: String, reopenable: Boolean): String {
        // The URI is parsed before anything is scheduled, so a malformed one fails without using
        // the SMB executor.
        val (profileId, remotePath) = parseSmbUri(smbUri)
        // releaseStream is the discard handler, so a session that finishes opening after the
        // caller timed out is released.
        return runSmbTask(SMB_STREAM_TIMEOUT_SEC, ::releaseStream, StreamOpener(profileId, remotePath, reopenable))
    }

    internal fun openStableStreamSession(smbUri: String): String = openStream(smbUri, reopenable = true)

    @JvmStatic
    internal fun getStreamMeta(sessionId: String): StreamMeta? {
        val stream = streams[sessionId] ?: return null
        return StreamMeta(stream.remotePath, stream.size)
    }

    private fun parseSmbUri(uri: String): Pair<String, String> {
        val trimmed = uri.trim()
        require(trimmed.startsWith("")) { "invalid smb uri" }
        val body = trimmed.substring(6)
        val slash = body.indexOf('/')
        // The profile id is the text before the first slash and must not be empty; everything
        // after that slash is URL-decoded into the remote path.
        require(slash > 0) { "invalid smb uri" }
        val profileId = body.substring(0, slash)
        val remotePath = URLDecoder.decode(body.substring(slash + 1), "UTF-8")
        return profileId to remotePath
    }

    /**
     * Reads the whole file, bounded by maxBytes, on the playback lane with the 60 s stream
     * timeout. The first open may retry inside openPlaybackFile. A retryable read failure evicts
     * the connection and runs one more loop with retries off.
     */
    @JvmStatic
    fun readFileBytes(smbUri: String, maxBytes: Long): ByteArray {
        val (profileId, remotePath) = parseSmbUri(smbUri)
        return runSmbTask(SMB_STREAM_TIMEOUT_SEC) {
            // Retry once on a fresh connection when the first one turned out to be dead.
            var retry = true
            var bytes: ByteArray
            while (true) {
                val file = openPlaybackFile(profileId, remotePath, retry)
                try {
                    bytes = SmbWholeFileReader.readWholeFile(file.size, maxBytes, SmbBridgeReadFileBytesLambda(file))
                    break
                } catch (e: Exception) {
                    if (!SmbPlaybackRecovery.isRetryable(e)) throw e
                    file.lease.release()
                    if (!retry) throw e
                } finally {
                    // finally closes the file on the successful break as well, returning the lease
                    // every time.
                    file.close()
                }
                retry = false
            }
            bytes
        }
    }

    @JvmStatic
    fun streamUrlForSmbUri(smbUri: String): String {
        // Opens a non-reopenable stream session and serves it through the local HTTP server on
        // loopback, with the session id in the URL.
        val sessionId = openStreamSession(smbUri.trim())
        val port = VideoHttpServer.ensureStarted(ctx())
        return "http://127.0.0.1:$port" + "" + sessionId
    }

    data class StreamMeta(val remotePath: String, val size: Long)

    @Keep
    @JvmStatic
    fun scanLanHostsJson(): String = scanLanHostsJson(force = false)

    /** When force is set, a cached discovery result is not reused. */
    fun scanLanHostsJson(force: Boolean): String =
        try {
            /**
             * Without a matching private IPv4 address there is no subnet to scan, so error JSON is
             * returned.
             */
            val prefix = localIpv4Prefix() ?: return JSONObject()
                .put("", false)
                .put("error", "")
                .put("hosts", JSONArray())
                .toString()

            val now = SystemClock.elapsedRealtime()
            discoverySnapshot
                ?.takeIf { !force && it.prefix == prefix && now - it.createdAt < DISCOVERY_CACHE_MS }
                ?.let {
                    Log.i(TAG, "scanLan cache hit prefix=$prefix ageMs=${now - it.createdAt}")
                    return it.json
                }

            // WS-Discovery runs in parallel with the TCP/445 subnet probe.
            val discoveryTask = scanExecutor.submit(Callable<List<String>> {
                discoverWsDiscoveryHosts()
            })
            val scanned = scanSubnetForSmb(prefix)
            val discovered = runCatching { discoveryTask.get(3, TimeUnit.SECONDS) }
                .getOrDefault(emptyList())
            /**
             * Discovery hosts come first; distinct drops hosts that both methods found.
             */
            val all = (discovered + scanned).distinct()
            val devices = JSONArray()
            all.forEach { host ->
                devices.put(
                    JSONObject()
                        .put("host", host)
                        .put("name", resolveDeviceName(host))
                        .put("online", true)
                        .put("discovery", if (host in discovered) "WS-Discovery" else ""),
                )
            }
            Log.i(TAG, "scanLan prefix=$prefix devices=$devices")
            JSONObject()
                .put("", true)
                .put("prefix", prefix)
                .put("hosts", JSONArray(all))
                .put("devices", devices)
                .toString().also {
                    // Only a successful scan is cached; failures always run again.
                    discoverySnapshot = DiscoverySnapshot(prefix, SystemClock.elapsedRealtime(), it)
                }
        } catch (e: Throwable) {
            Log.w(TAG, "scanLan failed", e)
            JSONObject()
                .put("", false)
                .put("error", userFacingError(e))
                .put("hosts", JSONArray())
                .toString()
        }

    private fun localIpv4Prefix(): String? {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        for (nif in interfaces.toList()) {
            if (!nif.isUp || nif.isLoopback) continue
            for (addr in nif.inetAddresses.toList()) {
                if (addr is Inet4Address && !addr.isLoopbackAddress) {
                    val host = addr.hostAddress ?: continue
                    if (host.startsWith("") || host.startsWith("10.") || host.startsWith("172.")) {
                        val parts = host.split(*charArrayOf())
                        if (parts.size == 4) return "${parts[0]}.${parts[1]}.${parts[2]}"
                    }
                }
            }
        }
        return null
    }

    /**
     * Probes hosts .1 to .254 on TCP 445 and waits at most 10 s. Hosts that answer later are
     * missing from the returned snapshot. The result follows the order in which probes completed.
     */
    private fun scanSubnetForSmb(prefix: String): List<String> {
        val found = ConcurrentLinkedQueue<String>()
        val latch = CountDownLatch(254)
        for (i in 1..254) {
            scanExecutor.submit(Runnable {
                val host = "$prefix.$i"
                try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, 445), 350)
                        found.add(host)
                    }
                } catch (_: Throwable) {
                } finally {
                    latch.countDown()
                }
            })
        }
        latch.await(10L, TimeUnit.SECONDS)
        Log.i(TAG, "scanSubnet done prefix=$prefix found=${found.size}")
        return found.toList()
    }

    /** TCP probe of [host] on port 445; adds `host to n` to [out] when it answers, and always counts [done] down. */
    fun probeSmbHost(host: String, n: Int, done: CountDownLatch, out: ConcurrentLinkedQueue<Pair<String, Int>>) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, 445), 350)
                out.add(host to n)
            }
        } catch (_: Throwable) {
        } finally {
            done.countDown()
        }
    }

    /**
     * Any failure to connect, including a timeout, gives false.
     */
    internal fun tcpReachable(host: String, port: Int, timeoutMs: Int): Boolean =
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        } catch (_: Throwable) {
            false
        }

    /**
     * WS-Discovery probe on UDP 3702; replying hosts are kept only if TCP 445 answers.
     */
    private fun discoverWsDiscoveryHosts(): List<String> {
        // LinkedHashSet keeps hosts in first-seen order without duplicates.
        val results = LinkedHashSet<String>()
        val messageId = UUID.randomUUID().toString()
        val probe = """<?xml version="1.0" encoding="UTF-8"?>
            <e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope"
              xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing"
              xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery">
              <e:Header><w:MessageID>uuid:$messageId</w:MessageID>
              <w:To e:mustUnderstand="true">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>
              <w:Action e:mustUnderstand="true">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>
              <e:Body><d:Probe/></e:Body></e:Envelope>""".trimIndent()
        try {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = 250
                val bytes = probe.toByteArray()
                val address = InetAddress.getByName("")
                // The probe is sent twice, so one lost datagram does not lose the whole round.
                repeat(2) { socket.send(DatagramPacket(bytes, bytes.size, address, 3702)) }
                // Replies are collected for 1.8 s; the 250 ms receive timeout lets the loop check
                // the deadline regularly.
                val deadline = SystemClock.elapsedRealtime() + 1800L
                val buffer = ByteArray(24 * 1024)
                while (SystemClock.elapsedRealtime() < deadline) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        val xml = String(packet.data, packet.offset, packet.length)
                        val sender = packet.address?.hostAddress ?: ""
                        // Both the sender's address and matches found in the reply text are
                        // collected when they fit the patterns.
                        if (Regex("").matches(sender)) results.add(sender)
                        Regex("", RegexOption.IGNORE_CASE)
                            .findAll(xml).forEach { match -> results.add(match.groupValues[1]) }
                    } catch (_: SocketTimeoutException) { }
                }
            }
            // Each candidate is checked one after another with a 500 ms connect timeout, so every
            // unreachable host adds up to half a second.
            return results.filter { host -> tcpReachable(host, 445, 500) }.distinct()
        } catch (t: Throwable) {
            Log.w(TAG, "WS-Discovery probe failed: ${t.message}")
            return emptyList()
        }
    }

    /**
     * Prefers a saved profile's label for this host, cut at the first '/' and ignored if it equals
     * the host. Otherwise it uses the reverse-DNS name up to its first dot. Any failure gives the
     * fallback value instead of an exception.
     */
    private fun resolveDeviceName(host: String): String {
        val labeled = runCatching {
            val arr = JSONArray(prefs().getString("profiles", "[]") ?: "[]")
            val profile = (0 until arr.length())
                .map { arr.getJSONObject(it) }
                .firstOrNull { normalizeHost(it.optString("host")) == normalizeHost(host) }
            profile?.optString("label")
                ?.substringBefore('/')
                ?.takeIf { it.isNotBlank() && it != host }
        }.getOrNull()
        if (!labeled.isNullOrBlank()) return labeled
        return runCatching {
            val name = InetAddress.getByName(host).canonicalHostName.substringBefore('.')
            if (name.isBlank() || name == host) "" else name
        }.getOrDefault("")
    }

    /**
     * Hosts are compared after the same endpoint parsing that profiles go through, so a stored
     * host and a scanned address are compared in the same form.
     */
    private fun normalizeHost(value: String): String =
        SmbConnectionPolicy.parseEndpoint(445, value, "").host
}
