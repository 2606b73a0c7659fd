/*
 * Gives a playback source static entry points to start, sample, control and close a Skybox
 * playback episode, and passes each call on to SkyboxPlaybackClock, VrScriptSyncBridge,
 * PlaybackKeepAliveService and QuestControlBridge. Starting registers a fresh keep-alive owner and
 * takes a generation from the clock, but commits that generation and owner only once the script
 * bridge accepts the episode. Closing tears down only the active generation and releases its owner. The
 * two synchronized methods share activeGeneration, activeServiceOwner and lastClosedGeneration.
 * initialize must run first, or starting returns -1.
 */
package com.sydetor.app

import android.content.Context
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Bridge between the Skybox playback source and the device host.
 * Generation fences make duplicate teardown idempotent and prevent an old player cleanup from
 * mutating a newly-started episode.
 */
object SkyboxSourceBridge {
    private const val TAG = "MechanicalSkyboxSource"
    /**
     * Zero means no open episode; this is set only after a start fully succeeds and is cleared by
     * every close of the active generation.
     */
    @Volatile private var activeGeneration = 0L
    /**
     * Remembers the last generation closed, so a repeated close of it reports success instead of
     * failure.
     */
    @Volatile private var lastClosedGeneration = 0L
    /**
     * Numbers each start so every owner string is distinct, for example "skybox-playback:3" on the
     * third start.
     */
    private val ownerSequence = AtomicLong(0L)
    /**
     * An empty string means no keep-alive owner is held by this bridge.
     */
    @Volatile private var activeServiceOwner = ""

    @JvmStatic
    fun initialize(context: Context): Boolean {
        // The application context is stored rather than the caller's, and the start path and
        // retainDeviceHost report failure while it is null.
        MainActivity.appContext = context.applicationContext
        return true
    }

    @JvmStatic
    fun beginPlayback(
        playbackSource: String,
        scriptSource: String,
        originalSourceId: String,
    ): Long = beginPlaybackWithPipeline(playbackSource, scriptSource, originalSourceId, 0)

    @JvmStatic
    @Synchronized
    fun beginPlaybackWithPipeline(
        playbackSource: String,
        scriptSource: String,
        originalSourceId: String,
        pipelineCode: Int,
    ): Long {
        val context = MainActivity.appContext ?: return -1L
        val source = playbackSource.trim()
        // An empty script falls back to the source and an empty original to the script, so "
        // a.mp4 ", "", "" yields "a.mp4" for all three.
        val script = scriptSource.trim().ifEmpty { source }
        val original = originalSourceId.trim().ifEmpty { script }
        // Because of the fallbacks above, this check fails only when the playback source is blank.
        if (source.isEmpty() || script.isEmpty() || original.isEmpty()) return -1L

        val owner = "skybox-playback:${ownerSequence.incrementAndGet()}"
        // Retain the device host under a fresh owner before the playback clock starts.
        if (!PlaybackKeepAliveService.registerOwner(context, owner)) {
            Log.w(TAG, "device host retain failed before player begin: ${PlaybackKeepAliveService.lastError}")
            return -1L
        }

        val generation = SkyboxPlaybackClock.beginFromSource(source, pipelineCode)
        if (!VrScriptSyncBridge.beginSkyboxPlayback(generation, source, original)) {
            // Rolls back the clock episode and the just-registered owner, so a refused start
            // leaves the previous episode and its owner untouched.
            SkyboxPlaybackClock.closeFromSource(generation)
            PlaybackKeepAliveService.releaseOwner(context, owner)
            return -1L
        }
        // Commit the new owner, then release the previous one.
        val previousOwner = activeServiceOwner
        activeGeneration = generation
        activeServiceOwner = owner
        if (previousOwner.isNotEmpty() && previousOwner != owner) {
            PlaybackKeepAliveService.releaseOwner(context, previousOwner)
        }

        val detail = JSONObject()
            .put("generation", generation)
            .put("playbackSource", source)
            .put("scriptSource", script)
            .put("sourceId", original)
            .toString()
        // Sends the start description to the web view on its own thread, and skips this silently
        // when no view is attached.
        MainActivity.webViewRef?.get()?.let { view ->
            view.post(WebViewTaskRunnable(view, detail, 1))
        }
        // Callers must pass this generation to the publish and close calls.
        return generation
    }

    @JvmStatic
    fun retainDeviceHost(): Boolean {
        val context = MainActivity.appContext ?: return false
        return PlaybackKeepAliveService.startForegroundRequest(
            context, "播放器已就绪，设备连接保持在线")
    }

    /** Clock-only sample. */
    @JvmStatic
    fun publishPlayback(generation: Long, positionMs: Long, durationMs: Long, playing: Boolean): Boolean =
        SkyboxPlaybackClock.publishFromSource(generation, positionMs, durationMs, playing)

    @JvmStatic
    fun publishPlaybackEvent(
        generation: Long,
        eventCode: Int,
        pipelineCode: Int,
        positionMs: Long,
        durationMs: Long,
        playbackRate: Double,
    ): Long = SkyboxPlaybackClock.eventFromSource(
        generation, eventCode, pipelineCode, positionMs, durationMs, playbackRate)

    @JvmStatic
    fun publishPlaybackState(
        generation: Long,
        pipelineCode: Int,
        stateCode: Int,
        positionMs: Long,
        durationMs: Long,
        playbackRate: Double,
        discontinuity: Long,
    ): Boolean = SkyboxPlaybackClock.publishStateFromSource(
        generation, pipelineCode, stateCode, positionMs, durationMs, playbackRate, discontinuity)

    @JvmStatic
    fun requestControl(page: String, action: String) {
        val normalizedPage = page.trim().lowercase(Locale.ROOT)
        val normalizedAction = action.trim()
        // Enhancer actions are also noted by the script sync bridge.
        if (normalizedPage == "enhancer") {
            VrScriptSyncBridge.noteEnhancerControl(normalizedAction)
        }
        QuestControlBridge.request(normalizedPage, normalizedAction)
    }

    @JvmStatic
    @Synchronized
    fun closePlayback(generation: Long): Boolean {
        // A second close(5) after a first close(5) returns true with no further side effects.
        if (generation > 0L && generation == lastClosedGeneration) return true
        // A zero, negative or outdated generation is refused here, so a late cleanup cannot end a
        // newer episode.
        if (generation <= 0L || generation != activeGeneration) return false
        var closed = false
        try {
            val complete = SkyboxPlaybackClock.closeFromSource(generation)
            val bridgeComplete = VrScriptSyncBridge.closeSkyboxPlayback(generation)
            // The result is true only when both teardowns succeed; a thrown error leaves it false.
            closed = complete && bridgeComplete
        } catch (t: Throwable) {
            Log.e(TAG, "playback close failed generation=$generation", t)
        } finally {
            // Always reconcile the service on any exit.
            val owner = activeServiceOwner
            // The fields are cleared and the owner released even when a teardown throws or returns
            // false.
            activeGeneration = 0L
            activeServiceOwner = ""
            lastClosedGeneration = generation
            MainActivity.appContext?.let {
                if (owner.isNotEmpty()) PlaybackKeepAliveService.releaseOwner(it, owner)
            }
        }
        Log.i(TAG, "playback closed; device host reconciled generation=$generation complete=$closed")
        return closed
    }

    @JvmStatic
    fun statusJson(): String {
        val snapshot = SkyboxPlaybackClock.snapshot()
        // Merges the clock snapshot, with enum names lowercased, the script bridge's motion JSON,
        // the connection counts and the enhancer telemetry into one JSON string.
        return JSONObject()
            .put("playback", JSONObject()
                .put("generation", snapshot.generation)
                .put("active", snapshot.active)
                .put("playing", snapshot.playing)
                .put("pipeline", snapshot.pipeline.name.lowercase(Locale.ROOT))
                .put("state", snapshot.state.name.lowercase(Locale.ROOT))
                .put("playbackRate", snapshot.playbackRate)
                .put("discontinuity", snapshot.discontinuity)
                .put("positionMs", snapshot.positionMs)
                .put("durationMs", snapshot.durationMs)
                .put("source", snapshot.source))
            .put("motion", JSONObject(VrScriptSyncBridge.playbackStateJson()))
            .put("bleSessions", BleBridge.connectedSessionCount())
            .put("usbSessions", UsbBridge.vrConnectedCount())
            .put("enhancer", QuestControlBridge.enhancerTelemetry())
            .toString()
    }
}
