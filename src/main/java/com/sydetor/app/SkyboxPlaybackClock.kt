/*
 * Keeps one process-wide playback clock that reads from one of two places: a source bridge that
 * pushes lifecycle events into a SkyboxClockFeed, or a native library that is polled for packed
 * samples. The first beginFromSource call hands the clock to the bridge for the rest of the
 * process, and from then on snapshot() reads only the feed. Each bridge stream gets a generation
 * number, and every later call must carry that number so that updates from earlier streams are
 * dropped. Both paths build PlaybackSnapshot values and cache them, so repeated getters do not
 * allocate or cross JNI on every call.
 */
package com.sydetor.app

import android.os.SystemClock
import android.util.Log

object SkyboxPlaybackClock {
  private const val TAG = "MechanicalSkyboxClock"
  private const val NATIVE_SAMPLE_CACHE_MS = 20L
  private const val NATIVE_SCHEMA_V1 = 1L

  /**
   * Computed once when the object initialises. If loadLibrary throws, the flag stays false,
   * loadFile returns false, and the native path returns a fixed inactive snapshot without calling
   * any external function.
   */
  @Volatile
  private var libraryReady = runCatching {
    System.loadLibrary("mechanical-era-skybox-clock")
  }.onFailure { error ->
    Log.i(TAG, "clock bridge is waiting for combined player package: ${error.message}")
  }.isSuccess

  /**
   * Set to true only in beginFromSource and never cleared here, so once a bridge stream starts,
   * the native path is no longer consulted.
   */
  @Volatile
  private var sourceBridgeOwnsClock = false
  /**
   * The feed's timestamps come from elapsedRealtime, which is monotonic, so the snapshot age check
   * is not affected by wall-clock changes. The feed object's monitor serialises begin, event,
   * close and publish updates.
   */
  private val sourceFeed = SkyboxClockFeed(SystemClock::elapsedRealtime)
  private val nativeTracker = SkyboxNativeClockTracker()
  private var nativeSourceHash = Long.MIN_VALUE
  private var nativeSourceCache = ""
  private var nativeSampleAtMs = Long.MIN_VALUE
  private var nativeSampleCache: PlaybackSnapshot? = null
  /**
   * A lock separate from the feed's monitor that guards the three cache fields below, so readers
   * building a snapshot never block writers on the feed.
   */
  private val sourceCacheGate = Any()
  private var sourceSnapshotCache: PlaybackSnapshot? = null
  private var sourceCacheInput: SkyboxClockFeed.Snapshot? = null
  private var sourceCacheStale = false

  data class PlaybackSnapshot(
    val generation: Long,
    val source: String,
    val positionMs: Long,
    val durationMs: Long,
    val playing: Boolean,
    val active: Boolean,
    val pipeline: SkyboxClockFeed.Pipeline = SkyboxClockFeed.Pipeline.NONE,
    val state: SkyboxClockFeed.State = if (playing) SkyboxClockFeed.State.PLAYING else SkyboxClockFeed.State.PAUSED,
    val playbackRate: Double = 1.0,
    val discontinuity: Long = 0L
  )

  @JvmStatic
  fun usesSourceBridge(): Boolean = sourceBridgeOwnsClock

  @JvmStatic
  fun beginFromSource(source: String, pipelineCode: Int = 0): Long {
    sourceBridgeOwnsClock = true
    val feed = sourceFeed
    val pipeline = SkyboxClockFeed.Pipeline.fromCode(pipelineCode)
    return synchronized(feed) {
      val generation = feed.lastGeneration + 1L
      feed.lastGeneration = generation
      feed.resumeState = SkyboxClockFeed.State.READY
      feed.current = SkyboxClockFeed.Snapshot(
        generation,
        source.trim(),
        0L,
        0L,
        false,
        true,
        feed.nowMs(),
        pipeline,
        SkyboxClockFeed.State.LOADING,
        1.0,
        0L
      )
      generation
    }
  }

  /**
   * Returns the stream's discontinuity count after applying the event, or -1 when the event is
   * rejected.
   */
  @JvmStatic
  fun eventFromSource(
    generation: Long,
    eventCode: Int,
    pipelineCode: Int,
    positionMs: Long,
    durationMs: Long,
    playbackRate: Double
  ): Long {
    val feed = sourceFeed
    val pipeline = SkyboxClockFeed.Pipeline.fromCode(pipelineCode)
    synchronized(feed) {
      val latest = feed.current ?: return -1L
      // Rejects generations that are zero or below, already retired, or not the latest. For
      // example, with current generation 5 and retiredGeneration 3, an event for generation 4
      // returns -1.
      if (generation <= 0L || generation <= feed.retiredGeneration || generation != latest.generation) {
        return -1L
      }
      // An unknown event code changes nothing and reports the current discontinuity count.
      val event = SkyboxClockFeed.Event.entries.firstOrNull { it.code == eventCode }
        ?: return latest.discontinuity
      // An inactive stream only accepts the events that finish it.
      if (!latest.active && event !in setOf(
          SkyboxClockFeed.Event.SHUTDOWN,
          SkyboxClockFeed.Event.END_FILE,
          SkyboxClockFeed.Event.END_FILE_EOF
        )
      ) {
        return -1L
      }
      var discontinuity = latest.discontinuity
      // The event is chosen by its position among Event.entries, so reordering that enum changes
      // the behaviour here. resumeState records which state to return to after a loading, seeking
      // or buffering phase.
      val state = when (event.ordinal) {
        0 -> SkyboxClockFeed.State.CLOSED
        1 -> {
          discontinuity += 1L
          feed.resumeState = SkyboxClockFeed.State.READY
          SkyboxClockFeed.State.LOADING
        }
        2, 8 -> SkyboxClockFeed.State.ENDED
        3 -> SkyboxClockFeed.State.READY.also { feed.resumeState = it }
        4 -> SkyboxClockFeed.State.PAUSED.also { feed.resumeState = it }
        5 -> SkyboxClockFeed.State.PLAYING.also { feed.resumeState = it }
        // A seek counts as a discontinuity. resumeState is saved only from a non-transitional
        // state, so a seek made during buffering keeps the state that was saved before buffering
        // began.
        6 -> {
          discontinuity += 1L
          if (latest.state !in setOf(
              SkyboxClockFeed.State.LOADING,
              SkyboxClockFeed.State.BUFFERING,
              SkyboxClockFeed.State.SEEKING
            )
          ) {
            feed.resumeState = latest.state
          }
          SkyboxClockFeed.State.SEEKING
        }
        7 -> latest.state
        9 -> {
          if (latest.state !in setOf(
              SkyboxClockFeed.State.LOADING,
              SkyboxClockFeed.State.BUFFERING,
              SkyboxClockFeed.State.SEEKING
            )
          ) {
            feed.resumeState = latest.state
          }
          SkyboxClockFeed.State.BUFFERING
        }
        // Returning from a transitional phase goes back to PAUSED only if that was the saved
        // resume state; otherwise it goes to PLAYING.
        10 -> if (feed.resumeState == SkyboxClockFeed.State.PAUSED) {
          SkyboxClockFeed.State.PAUSED
        } else {
          SkyboxClockFeed.State.PLAYING
        }
        11 -> SkyboxClockFeed.State.ERROR
        else -> throw NoWhenBranchMatchedException()
      }
      // A non-finite or non-positive rate keeps the previous rate. Likewise, a negative position
      // or duration below keeps the previous value, and the NONE pipeline keeps the previous
      // pipeline.
      val rate = playbackRate.takeIf { it.isFinite() && it > 0.0 } ?: latest.playbackRate
      feed.current = latest.copy(
        positionMs = if (positionMs >= 0L) positionMs else latest.positionMs,
        durationMs = if (durationMs >= 0L) durationMs else latest.durationMs,
        playing = state == SkyboxClockFeed.State.PLAYING,
        active = state.isActive(),
        updatedAtMs = feed.nowMs(),
        pipeline = if (pipeline == SkyboxClockFeed.Pipeline.NONE) latest.pipeline else pipeline,
        state = state,
        playbackRate = rate,
        discontinuity = discontinuity
      )
      // Ending generation 5 raises retiredGeneration to at least 4. Generation 5 itself can still
      // receive the finishing events allowed for inactive streams.
      if (!state.isActive()) {
        feed.retiredGeneration = maxOf(feed.retiredGeneration, generation - 1L)
      }
      return discontinuity
    }
  }

  @JvmStatic
  fun closeFromSource(generation: Long): Boolean {
    val feed = sourceFeed
    synchronized(feed) {
      val latest = feed.current ?: return false
      if (generation > 0L && generation >= feed.retiredGeneration && generation == latest.generation) {
        if (latest.state == SkyboxClockFeed.State.CLOSED) return true
        feed.retiredGeneration = generation
        feed.current = latest.copy(
          playing = false,
          active = false,
          updatedAtMs = feed.nowMs(),
          state = SkyboxClockFeed.State.CLOSED
        )
        return true
      }
      return false
    }
  }

  // Publishes a plain playing/buffering update, keeping the current pipeline and rate.
  @JvmStatic
  fun publishFromSource(
    generation: Long,
    positionMs: Long,
    durationMs: Long,
    playing: Boolean
  ): Boolean {
    val feed = sourceFeed
    // Reads the current pipeline and rate and publishes under the same feed lock, so no other
    // locked update can change them in between.
    return synchronized(feed) {
      val pipeline = feed.current?.pipeline ?: SkyboxClockFeed.Pipeline.NONE
      feed.publish(
        generation = generation,
        pipeline = pipeline,
        state = if (playing) SkyboxClockFeed.State.PLAYING else SkyboxClockFeed.State.BUFFERING,
        positionMs = positionMs,
        durationMs = durationMs,
        playbackRate = feed.current?.playbackRate ?: 1.0,
        discontinuity = -1L
      )
    }
  }

  @JvmStatic
  fun publishStateFromSource(
    generation: Long,
    pipelineCode: Int,
    stateCode: Int,
    positionMs: Long,
    durationMs: Long,
    playbackRate: Double,
    discontinuity: Long
  ): Boolean {
    // Decodes the codes and publishes without taking the feed lock here and without claiming the
    // clock for the bridge.
    return sourceFeed.publish(
      generation = generation,
      pipeline = SkyboxClockFeed.Pipeline.fromCode(pipelineCode),
      state = SkyboxClockFeed.State.fromCode(stateCode),
      positionMs = positionMs,
      durationMs = durationMs,
      playbackRate = playbackRate,
      discontinuity = discontinuity
    )
  }

  /**
   * Goes through snapshot(), so an expired bridge snapshot reads as inactive.
   */
  @JvmStatic
  fun isActive(): Boolean = snapshot().active

  @JvmStatic
  fun isCurrent(generation: Long): Boolean {
    // Reads the feed directly, without the age check that snapshot() applies.
    if (!sourceBridgeOwnsClock) return false
    val snapshot = sourceFeed.current
    return snapshot != null && generation > 0L && snapshot.generation == generation && snapshot.active
  }

  @JvmStatic
  fun isPlaying(): Boolean {
    val snapshot = snapshot()
    return snapshot.active && snapshot.playing
  }

  @JvmStatic
  fun positionMs(): Long = snapshot().positionMs

  @JvmStatic
  fun durationMs(): Long = snapshot().durationMs

  @JvmStatic
  fun source(): String = snapshot().source

  @JvmStatic
  fun snapshot(): PlaybackSnapshot {
    if (sourceBridgeOwnsClock) {
      var snapshot = sourceFeed.current
      if (snapshot != null) {
        // Snapshots outside these states expire after two seconds without an update.
        val ordinal = snapshot.state.ordinal
        if (ordinal != 1 && ordinal != 3 && ordinal != 6 && ordinal != 7 && ordinal != 8) {
          val ageMs = sourceFeed.nowMs() - snapshot.updatedAtMs
          // A negative age is treated as expired too.
          if (ageMs < 0L || ageMs > 2_000L) {
            snapshot = null
          }
        }
      }
      // The feed is read a second time because the age check above may have discarded the first
      // read. The cache is keyed on whichever Snapshot instance is used as input.
      val raw = sourceFeed.current
      val input = snapshot ?: raw
      val ageInvalidated = snapshot == null
      // A hit needs the very same Snapshot instance (compared by identity) and the same expiry
      // flag. This lets one feed update flip between a fresh result and an expired result as time
      // passes.
      return synchronized(sourceCacheGate) {
        sourceSnapshotCache?.takeIf {
          sourceCacheInput === input && sourceCacheStale == ageInvalidated
        }?.let { return@synchronized it }
        val result = if (snapshot != null) {
          PlaybackSnapshot(
            generation = snapshot.generation,
            source = snapshot.source,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs,
            playing = snapshot.playing,
            active = snapshot.active,
            pipeline = snapshot.pipeline,
            state = snapshot.state,
            playbackRate = snapshot.playbackRate,
            discontinuity = snapshot.discontinuity
          )
        } else {
          // An expired or missing input gives an inactive snapshot with position -1, while keeping
          // the generation, source, duration and state that are still known.
          PlaybackSnapshot(
            generation = raw?.generation ?: 0L,
            source = raw?.source.orEmpty(),
            positionMs = -1L,
            durationMs = raw?.durationMs ?: -1L,
            playing = false,
            active = false,
            pipeline = raw?.pipeline ?: SkyboxClockFeed.Pipeline.NONE,
            state = raw?.state ?: SkyboxClockFeed.State.CLOSED,
            playbackRate = raw?.playbackRate ?: 1.0,
            discontinuity = raw?.discontinuity ?: 0L
          )
        }
        sourceCacheInput = input
        sourceCacheStale = ageInvalidated
        sourceSnapshotCache = result
        result
      }
    }
    return readNativeSnapshot()
  }

  @JvmStatic
  fun loadFile(source: String, startPositionMs: Long = 0L): Boolean {
    if (!libraryReady) return false
    return runCatching {
      nativeLoadFile(source = source, startPositionMs = startPositionMs)
    }.getOrDefault(false)
  }

  @Synchronized
  private fun readNativeSnapshot(): PlaybackSnapshot {
    // This fallback is returned without being cached.
    if (!libraryReady) return PlaybackSnapshot(
      generation = 0L, source = "", positionMs = -1L,
      durationMs = -1L, playing = false, active = false
    )
    val now = SystemClock.elapsedRealtime()
    nativeSampleCache?.takeIf {
      // Reuses the last sample for under 20 ms. A sample taken at 1000 is returned at 1019 but
      // refetched at 1020, and a negative difference forces a refetch.
      now - nativeSampleAtMs in 0 until NATIVE_SAMPLE_CACHE_MS
    }?.let { return it }

    val raw = runCatching { nativeReadSnapshot() }.getOrNull()
    // The array must hold at least eight longs: a schema tag at index 0 that must equal 1, then
    // pipeline, position, duration, state, rate bits, source hash and discontinuity. A malformed
    // read is cached as a fallback for the same 20 ms window.
    if (raw == null || raw.size < 8 || raw[0] != NATIVE_SCHEMA_V1) {
      val fallback = PlaybackSnapshot(
        generation = 0L,
        source = "",
        positionMs = -1L,
        durationMs = -1L,
        playing = false,
        active = false
      )
      nativeSampleAtMs = now
      nativeSampleCache = fallback
      return fallback
    }
    val pipeline = SkyboxClockFeed.Pipeline.fromCode(raw[1].toInt())
    val state = SkyboxClockFeed.State.fromCode(raw[4].toInt())
    val sourceHash = raw[6]
    // The source string crosses JNI only when the hash changes. If that call fails, the empty
    // string stays cached until the hash changes again.
    if (sourceHash != nativeSourceHash) {
      nativeSourceHash = sourceHash
      nativeSourceCache = runCatching { nativeSource() }.getOrDefault("")
    }
    // The rate arrives as the raw bit pattern of a double stored in a long. A non-finite or
    // non-positive value becomes 1.0.
    val rawRate = Double.fromBits(raw[5])
    val rate = if (rawRate.isFinite() && rawRate > 0.0) rawRate else 1.0
    // The generation comes from the tracker, and the snapshot fields are taken from the probe the
    // tracker returns, not from the probe passed in.
    val transition = nativeTracker.update(
      SkyboxNativeClockTracker.Probe(
        pipeline = pipeline,
        state = state,
        source = nativeSourceCache,
        positionMs = raw[2],
        durationMs = raw[3],
        playbackRate = rate,
        loadSerial = raw[7]
      )
    )
    val probe = transition.probe
    // A sample counts as active only with a pipeline other than NONE and an active state, and it
    // counts as playing only if it is also in PLAYING.
    val isActive = probe.pipeline != SkyboxClockFeed.Pipeline.NONE && probe.state.isActive()
    val snapshot = PlaybackSnapshot(
      generation = transition.generation,
      source = probe.source,
      positionMs = probe.positionMs,
      durationMs = probe.durationMs,
      playing = isActive && probe.state == SkyboxClockFeed.State.PLAYING,
      active = isActive,
      pipeline = probe.pipeline,
      state = probe.state,
      playbackRate = probe.playbackRate,
      // The loader serial at index 7 is the native side's discontinuity count.
      discontinuity = probe.loadSerial
    )
    nativeSampleAtMs = now
    nativeSampleCache = snapshot
    return snapshot
  }

  /**
   * These are bound through JNI to the library loaded above. In the shown callers, every call sits
   * behind the libraryReady check and inside runCatching.
   */
  @JvmStatic
  private external fun nativeIsAvailable(): Boolean

  @JvmStatic
  private external fun nativeLoadFile(source: String, startPositionMs: Long): Boolean

  @JvmStatic
  private external fun nativeReadSnapshot(): LongArray?

  @JvmStatic
  private external fun nativePositionMs(): Long

  @JvmStatic
  private external fun nativeDurationMs(): Long

  @JvmStatic
  private external fun nativeIsPaused(): Boolean

  @JvmStatic
  private external fun nativeSource(): String
}
