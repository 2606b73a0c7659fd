/*
 * Wraps a native OpenXR video renderer behind an ownership token, so only the owner from the
 * latest successful create can drive it. create starts a native session under lifecycleLock and
 * returns an OwnedSurface whose ownerId every later call must pass back. Calls with a stale owner
 * are dropped or answered with null, false or a fixed error. Native control and pointer callbacks
 * are reposted to the main thread and handed to the listeners the current owner registered.
 * destroy tears down the native side and clears the owner and listeners, so a superseded owner's
 * later destroy does nothing.
 */
package com.sydetor.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.annotation.Keep
import java.util.concurrent.atomic.AtomicLong

@Keep
object OpenXrVideoBridge {
    /**
     * Pairs the surface from nativeCreate with the token that must accompany every later call; it
     * comes from ownerSequence, so a successful create never yields 0.
     */
    data class OwnedSurface(
        val ownerId: Long,
        val surface: Surface,
    )

    /**
     * Evaluated once when the object initializes; a failed load is swallowed here, and most entry
     * points then return null, false or a fixed error instead of calling an unlinked external
     * function.
     */
    private val libraryLoaded: Boolean = runCatching {
        System.loadLibrary("mechanical-era-openxr")
    }.isSuccess
    /**
     * Moves native callbacks, which may arrive on any thread, onto the main thread before
     * listeners run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Held by create, destroy and the device-HUD, clarity and image setters, so these never run
     * while another of them is changing or using the session.
     */
    private val lifecycleLock = Any()
    /**
     * Starts at 0 and incrementAndGet returns 1 first, which leaves 0 free to mean no owner.
     */
    private val ownerSequence = AtomicLong()

    /**
     * Token of the live session, or 0 when none; volatile because the unlocked getters and the
     * callbacks read it from other threads.
     */
    @Volatile
    private var activeOwnerId: Long = 0L

    /**
     * Cleared whenever a new create starts or the owner is destroyed, so a listener never outlives
     * its session.
     */
    @Volatile
    private var controlListener: ((Int) -> Unit)? = null

    /**
     * Receives x, y, visible, pressed and devicePlane unchanged from onNativePointer; cleared on
     * the same events as controlListener.
     */
    @Volatile
    private var pointerListener: ((Float, Float, Boolean, Boolean, Boolean) -> Unit)? = null

    /**
     * Action codes arrive in onNativeControl and pass unchanged to controlListener; the two scroll
     * codes, 20 and 21, sit apart from the 1–12 run.
     */
    const val CONTROL_TOGGLE_PLAYBACK = 1

    const val CONTROL_SEEK_FORWARD = 2

    const val CONTROL_SEEK_BACK = 3

    const val CONTROL_RECENTER = 4

    const val CONTROL_TOGGLE_HUD = 5

    const val CONTROL_CYCLE_HUD_DISTANCE = 6

    const val CONTROL_SEEK_FORWARD_LARGE = 7

    const val CONTROL_SEEK_BACK_LARGE = 8

    const val CONTROL_VOLUME_UP = 9

    const val CONTROL_VOLUME_DOWN = 10

    const val CONTROL_RESTART = 11

    const val CONTROL_CYCLE_SPEED = 12

    const val CONTROL_SCROLL_UP = 20

    const val CONTROL_SCROLL_DOWN = 21

    /**
     * Every call takes a fresh id and clears the previous owner and listeners before the native
     * call, so an earlier owner loses access even if this create fails.
     */
    fun create(
        activity: Activity,
        requestedWidth: Int,
        requestedHeight: Int,
        projection: String,
        stereo: String,
    ): OwnedSurface? {
        return synchronized(lifecycleLock) {
            if (!libraryLoaded) return@synchronized null
            // After two creates the second gets id 2, and calls still passing 1 are ignored.
            val ownerId = ownerSequence.incrementAndGet()
            activeOwnerId = 0L
            controlListener = null
            pointerListener = null
            try {
                val surface = nativeCreate(activity, requestedWidth, requestedHeight, projection, stereo)
                // A null surface or any throwable leaves no active owner and returns null.
                if (surface == null) {
                    if (activeOwnerId == ownerId) activeOwnerId = 0L
                    null
                } else {
                    activeOwnerId = ownerId
                    OwnedSurface(ownerId, surface)
                }
            } catch (_: Throwable) {
                if (activeOwnerId == ownerId) activeOwnerId = 0L
                null
            }
        }
    }

    /**
     * Only the current owner can tear down, and 0 returns early; a native failure is swallowed,
     * but the owner and listeners are still cleared.
     */
    fun destroy(ownerId: Long) {
        if (!libraryLoaded || ownerId == 0L) return
        synchronized(lifecycleLock) {
            if (activeOwnerId != ownerId) return
            runCatching { nativeDestroy() }
            activeOwnerId = 0L
            controlListener = null
            pointerListener = null
        }
    }

    /**
     * Checks the owner without the lock; a native exception becomes null.
     */
    fun subtitleSurface(ownerId: Long): Surface? {
        if (!libraryLoaded || activeOwnerId != ownerId) return null
        return runCatching { nativeGetSubtitleSurface() }.getOrNull()
    }

    fun hudSurface(ownerId: Long): Surface? {
        if (!libraryLoaded || activeOwnerId != ownerId) return null
        return runCatching { nativeGetHudSurface() }.getOrNull()
    }

    /**
     * Unlike the subtitle and HUD getters, this one takes the lock and rejects an ownerId of 0.
     */
    fun deviceHudSurface(ownerId: Long): Surface? {
        return synchronized(lifecycleLock) {
            if (!libraryLoaded || ownerId == 0L || activeOwnerId != ownerId) return@synchronized null
            runCatching { nativeGetDeviceHudSurface() }.getOrNull()
        }
    }

    /**
     * Not wrapped in runCatching, so an exception from nativeStatusJson reaches the caller.
     */
    fun statusJson(ownerId: Long): String {
        if (!libraryLoaded) return """{"ready":false,"error":"native OpenXR library missing"}"""
        if (activeOwnerId != ownerId) return """{"ready":false,"error":"inactive playback owner"}"""
        return nativeStatusJson()
    }

    fun updateVideoSize(ownerId: Long, width: Int, height: Int) {
        // Non-positive sizes are ignored, e.g. 0x1080 reported before the video size is known.
        if (libraryLoaded && activeOwnerId == ownerId && width > 0 && height > 0) {
            runCatching { nativeSetVideoSize(width, height) }
        }
    }

    fun updatePlayback(ownerId: Long, playing: Boolean, positionMs: Long) {
        if (libraryLoaded && activeOwnerId == ownerId) {
            runCatching { nativeSetPlaybackState(playing, positionMs) }
        }
    }

    fun setSubtitleVisible(ownerId: Long, visible: Boolean) {
        if (libraryLoaded && activeOwnerId == ownerId) {
            runCatching { nativeSetSubtitleVisible(visible) }
        }
    }

    fun setHudVisible(ownerId: Long, visible: Boolean) {
        if (libraryLoaded && activeOwnerId == ownerId) {
            runCatching { nativeSetHudVisible(visible) }
        }
    }

    /**
     * Returns false for a stale or zero owner, a native exception or a native false; the mode is
     * passed as its int value.
     */
    fun setClarityMode(ownerId: Long, mode: VrClarityMode): Boolean {
        return synchronized(lifecycleLock) {
            if (libraryLoaded && ownerId != 0L && activeOwnerId == ownerId) {
                runCatching { nativeSetClarityMode(mode.value) }.getOrDefault(false)
            } else false
        }
    }

    fun setStereoConvergence(ownerId: Long, degrees: Float) {
        if (libraryLoaded && activeOwnerId == ownerId) {
            runCatching { nativeSetStereoConvergence(degrees) }
        }
    }

    fun setDeviceHud(
        ownerId: Long,
        visible: Boolean,
        bounds: VrHudRect? = null,
        distance: Float = 2f,
    ) {
        synchronized(lifecycleLock) {
            if (libraryLoaded && ownerId != 0L && activeOwnerId == ownerId) {
                // Bounds are normalized against a 1600x1280 HUD layout.
                runCatching {
                    // E.g. left 400 and bottom 640 become 0.25 and 0.5; null bounds send all four
                    // edges as 0.
                    nativeSetDeviceHud(
                        visible,
                        bounds?.left?.div(1600f) ?: 0f,
                        bounds?.top?.div(1280f) ?: 0f,
                        bounds?.right?.div(1600f) ?: 0f,
                        bounds?.bottom?.div(1280f) ?: 0f,
                        distance,
                    )
                }
            }
        }
    }

    /**
     * Passes the fields of settings.bounded(), not the raw settings, and returns false on a stale
     * owner, exception or native false.
     */
    fun setImageAdjustment(ownerId: Long, settings: VrImageSettings): Boolean {
        return synchronized(lifecycleLock) {
            if (libraryLoaded && ownerId != 0L && activeOwnerId == ownerId) {
                val bounded = settings.bounded()
                runCatching {
                    nativeSetImageAdjustment(
                        bounded.brightness,
                        bounded.contrast,
                        bounded.saturation,
                        bounded.gamma,
                        bounded.hdrToneMap,
                    )
                }.getOrDefault(false)
            } else false
        }
    }

    fun setPresentation(
        ownerId: Long,
        projection: String,
        stereo: String,
        settings: VrScreenSettings,
    ): Boolean {
        // Runs without lifecycleLock, unlike setImageAdjustment; the projection and stereo strings
        // go to native as given.
        if (!libraryLoaded || activeOwnerId != ownerId) return false
        val bounded = settings.bounded()
        return runCatching {
            nativeSetPresentation(
                projection,
                stereo,
                bounded.zoom,
                bounded.distance,
                bounded.height,
                bounded.tilt,
                bounded.aspect,
                bounded.forceMono,
                bounded.headLocked,
                bounded.fishFov,
                bounded.curvature,
            )
        }.getOrDefault(false)
    }

    fun requestRecenter(ownerId: Long) {
        // Fire-and-forget; a native exception is swallowed.
        if (libraryLoaded && activeOwnerId == ownerId) runCatching { nativeRequestRecenter() }
    }

    fun cycleHudDistance(ownerId: Long) {
        if (libraryLoaded && activeOwnerId == ownerId) runCatching { nativeCycleHudDistance() }
    }

    /**
     * Only the active owner may replace the listener, and null clears it.
     */
    fun setControlListener(ownerId: Long, listener: ((Int) -> Unit)?) {
        if (activeOwnerId == ownerId) controlListener = listener
    }

    fun setPointerListener(ownerId: Long, listener: ((Float, Float, Boolean, Boolean, Boolean) -> Unit)?) {
        if (activeOwnerId == ownerId) pointerListener = listener
    }

    // Called from native code; listeners are invoked on the main thread and only
    // while the owner that was active at call time is still active.
    @Keep
    @JvmStatic
    private fun onNativeControl(action: Int) {
        // The owner is captured at callback time; if create or destroy changes activeOwnerId
        // before the posted block runs, the event is dropped rather than delivered to a new
        // session's listener.
        val ownerId = activeOwnerId
        mainHandler.post {
            if (ownerId != 0L && ownerId == activeOwnerId) controlListener?.invoke(action)
        }
    }

    @Keep
    @JvmStatic
    private fun onNativePointer(x: Float, y: Float, visible: Boolean, pressed: Boolean, devicePlane: Boolean) {
        // Same owner capture and recheck as onNativeControl.
        val ownerId = activeOwnerId
        mainHandler.post {
            if (ownerId != 0L && ownerId == activeOwnerId) pointerListener?.invoke(x, y, visible, pressed, devicePlane)
        }
    }

    /**
     * A null return means the native side produced no surface, and create then returns null.
     */
    private external fun nativeCreate(
        activity: Activity,
        requestedWidth: Int,
        requestedHeight: Int,
        projection: String,
        stereo: String,
    ): Surface?

    private external fun nativeDestroy()
    /**
     * Declared non-null; callers wrap these in runCatching so a native exception becomes null.
     */
    private external fun nativeGetSubtitleSurface(): Surface
    private external fun nativeGetHudSurface(): Surface
    private external fun nativeGetDeviceHudSurface(): Surface
    private external fun nativeStatusJson(): String
    private external fun nativeSetVideoSize(width: Int, height: Int)
    private external fun nativeSetPlaybackState(playing: Boolean, positionMs: Long)
    private external fun nativeSetSubtitleVisible(visible: Boolean)
    private external fun nativeSetHudVisible(visible: Boolean)
    private external fun nativeSetStereoConvergence(degrees: Float)
    private external fun nativeSetClarityMode(mode: Int): Boolean
    private external fun nativeSetDeviceHud(
        visible: Boolean,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        distance: Float,
    )
    private external fun nativeSetImageAdjustment(
        brightness: Float,
        contrast: Float,
        saturation: Float,
        gamma: Float,
        hdrToneMap: Boolean,
    ): Boolean
    private external fun nativeSetPresentation(
        projection: String,
        stereo: String,
        zoom: Float,
        distance: Float,
        height: Float,
        tilt: Float,
        aspect: Float,
        mono: Boolean,
        headLocked: Boolean,
        fishFov: Float,
        curvature: Float,
    ): Boolean
    private external fun nativeRequestRecenter()
    private external fun nativeCycleHudDistance()
}
