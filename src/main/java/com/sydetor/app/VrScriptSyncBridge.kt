/*
 * Drives timed motion scripts for the six axes L0–R2 against a video playback clock and broadcasts
 * axis commands over the BLE and USB transports. startSyncJson parses the config and scripts,
 * rebuilds per-axis settings, then launches a daemon worker running runLoop. That loop samples the
 * active clock every TICK_MS, interpolates each script, fills unscripted axes and writes full or
 * delta frames under motionGate. The session entry points (beginBuiltinSession,
 * beginSkyboxPlayback, the close and stop methods) decide which generation or source may bind a
 * script, and resetSyncEngine tears the worker down. setMotionState, the neutral-return thread and
 * the limit-preview worker share motionGate and motionGeneration, so bumping the generation makes
 * any older neutral-return thread quit.
 */
package com.sydetor.app

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

internal object VrScriptSyncBridge {
    /**
     * Change in axis percent below which a value counts as unchanged: delta frames skip axes that
     * moved less than this, and the neutral-return loop treats an axis within this distance of
     * neutral as settled.
     */
    private const val DIRTY_EPSILON = 0.05
    /**
     * Interval after which runLoop sends every axis again rather than only the changed ones; with
     * TICK_MS at 10 that is roughly every 25th tick.
     */
    private const val FULL_REFRESH_MS = 250L
    /**
     * Target period of runLoop; the sleep at the end of each iteration subtracts the time already
     * spent, never going below 1 ms.
     */
    private const val TICK_MS: Long = 10
    /**
     * Added to the measured gap between frames to form each command's duration field, so a 10 ms
     * gap yields 12.
     */
    private const val ADDITIONAL_INTERVAL_MS: Long = 2
    private const val TAG = "VrScriptSync"
    /**
     * Player ids that startSyncJson accepts; any other id is rejected after the engine has already
     * been reset.
     */
    private val SYNC_PLAYERS = setOf("builtin", "skybox", "deovr", "heresphere")

    /**
     * One axis's script: time and position pairs with non-negative times in ms and positions
     * clamped to 0–100, sorted by time in parseAxes so that interpolate can binary-search it.
     */
    data class AxisScript(val axis: String, val actions: ArrayList<Pair<Long, Double>>)

    /**
     * Main lock for motion state: settings, state transitions, generation counters, output records
     * and every transport write by the worker, the neutral thread and the preview tick.
     */
    private val motionGate = Any()
    /**
     * Lease for the built-in player session, guarded by its own monitor; its session id must match
     * before a built-in script is accepted or its clock is trusted.
     */
    private val builtinLease = VrBuiltinScriptLease()
    /**
     * Normalized source id of the running sync; empty when no worker runs, and compared by
     * stopSyncForSource and beginSkyboxPlayback.
     */
    @Volatile private var activeSourceId = ""
    @Volatile private var activeSkyboxPlaybackSource = ""
    @Volatile private var activeSkyboxOriginalSourceId = ""
    /**
     * Guarded by its own monitor, which is taken inside motionGate wherever both are held.
     */
    private val skyboxClockWatchdog = SkyboxClockWatchdog()
    /**
     * Last motion config JSON applied in full; it also serves as a revision stamp, since runLoop
     * drops a frame if this changed between sampling and writing.
     */
    @Volatile private var sharedConfig = ""
    @Volatile private var motionSettings = emptyMap<String, VrMotionSettings>()
    @Volatile private var fillEnabled = false
    @Volatile private var fillSeed: Long = 0
    @Volatile private var fillScales = emptyMap<String, Double>()
    @Volatile private var fillProfiles = VrAxisFillMotion.profiles
    /**
     * Axes that have a parsed script in the current sync; emptied on reset and read by the fill
     * status menu.
     */
    @Volatile private var boundScriptAxes = emptySet<String>()
    @Volatile private var emergencyStopped = false
    @Volatile private var motionPaused = false
    /**
     * One of running, paused or stopped; motionPaused is true whenever this is not running, and
     * the emergency-stop path forces stopped.
     */
    @Volatile private var osrState = "running"
    @Volatile private var scriptLoading = false
    /**
     * Armed means the preview worker loop runs; active means a preview has taken over motion for
     * one axis.
     */
    @Volatile private var limitPreviewArmed = false
    @Volatile private var limitPreviewActive = false
    /**
     * Set when the enhancer was paused because playback ended, so it is resumed only in that case;
     * any explicit user enhancer command clears it.
     */
    @Volatile private var enhancerAutoPausedByPlayback = false
    /**
     * Identifies the current preview worker; incrementing it makes any older worker loop exit on
     * its next check.
     */
    @Volatile private var previewGeneration = 0L
    @Volatile private var previewRequestedAxis = ""
    @Volatile private var previewRequestedHeld = false
    /**
     * Elapsed-realtime stamp of the last tickLimitPreview call; a hold older than 150 ms counts as
     * released, so a stalled UI stops the preview.
     */
    @Volatile private var previewPointerAt = 0L
    /**
     * Time of the previous preview tick, with 0 meaning none; the first tick of a hold moves
     * nothing because its dt is 0.
     */
    private var limitPreviewAt = 0L
    @Volatile private var limitPreviewNotice = "按住范围条拖动，低速预览新区间中点"
    private var limitPreviewAxis = ""
    private var limitPreviewRoutes = ""
    /**
     * Bumped by every state change or takeover; a neutral-return thread remembers the value it
     * started with and quits once they differ.
     */
    private var motionGeneration = 0L
    /**
     * Current neutral-return thread, interrupted and replaced on each state change.
     */
    private var neutralThread: Thread? = null
    private var limitPreviewThread: Thread? = null
    /**
     * True when the current pause came from playback exit or the clock watchdog rather than the
     * user; only then is motion resumed automatically.
     */
    @Volatile private var autoPaused = false
    @Volatile private var activeBuiltinSessionId = 0L
    /**
     * Generation of the SKYBOX playback allowed to bind a script; 0 when none, and only a strictly
     * newer generation replaces it.
     */
    @Volatile private var activeSkyboxGeneration = 0L
    /**
     * Sorted, joined ids of the live sessions at the last write; when the routes change, the
     * recorded outputs are discarded because they no longer describe what the current sessions
     * were sent.
     */
    private var lastOutputRoutes = ""
    private var selectedAxis = "L0"
    /**
     * Last value written per axis; the starting point for smoothing, neutral return and preview
     * follow.
     */
    private val lastOutput = ConcurrentHashMap<String, Double>()
    private val lastAxisOutputAt = ConcurrentHashMap<String, Long>()
    @Volatile private var lastOutputAt = 0L
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Current runLoop thread; a loop whose thread no longer equals this field stops writing.
     */
    @Volatile private var worker: Thread? = null
    private val running = AtomicBoolean(false)

    /**
     * Null before MainActivity has a context, in which case scale and offset changes stay in
     * memory only.
     */
    private fun motionPrefs(): SharedPreferences? =
        MainActivity.appContext?.getSharedPreferences("quest-motion", Context.MODE_PRIVATE)

    /**
     * Keeps the application context for preferences, the wake lock and the foreground service when
     * the main activity has not set one. Repeated calls change nothing.
     */
    fun start(context: Context) {
        if (MainActivity.appContext == null) MainActivity.appContext = context.applicationContext
    }

    /**
     * Merges axis limits and fill settings from a config JSON under motionGate. Identical JSON is
     * skipped. A config without axisLimits, or one that fails to parse, leaves through the early
     * return or runCatching without touching sharedConfig, so the same JSON is tried again next
     * time. sharedConfig is updated only after every field is set, which invalidates any frame
     * runLoop sampled under the old revision.
     */
    fun applyMotionConfig(json: String) {
        synchronized(motionGate) {
            if (json == sharedConfig) return
            runCatching {
                val config = JSONObject(json)
                val limits = config.optJSONObject("axisLimits") ?: return
                val updated = motionSettings.toMutableMap()
                for (axis in listOf("L0", "L1", "L2", "R0", "R1", "R2")) {
                    val item = limits.optJSONObject(axis) ?: continue
                    val current = updated[axis] ?: VrMotionSettings()
                    val min = item.optDouble("min", 0.0).coerceIn(0.0, 100.0)
                    // max is clamped to at least min, so a reversed pair such as min 70 and max 40
                    // becomes 70–70 rather than an inverted range.
                    val max = item.optDouble("max", 100.0).coerceIn(min, 100.0)
                    // Scale arrives in percent, so 150 becomes 1.5, capped at 2.0; speed is capped
                    // at 50, and fields not listed, such as offsetMs, keep their current values
                    // through copy.
                    updated[axis] = current.copy(
                        scale = (item.optDouble("scale", 100.0) / 100.0).coerceIn(0.0, 2.0),
                        min = min,
                        max = max,
                        disabled = item.optBoolean("disabled", false),
                        speed = item.optDouble("speed", 0.0).coerceIn(0.0, 50.0),
                    )
                }
                motionSettings = updated
                fillEnabled = config.optBoolean("fillEnabled", false)
                fillSeed = config.optLong("seed", 0L)
                val scales = config.optJSONObject("fillScales")
                val profileItems = config.optJSONObject("fillProfiles")
                // Every fill axis gets a scale, defaulting to 0.2 when missing and clamped to
                // 0.05–1.0; runLoop later divides the packet interval by this value.
                fillScales = VrAxisFillMotion.profiles.keys.associateWith {
                    (scales?.optDouble(it, 0.2) ?: 0.2).coerceIn(0.05, 1.0)
                }
                // An axis without an entry keeps the built-in profile; an entry overrides field by
                // field, each field falling back to that profile.
                fillProfiles = VrAxisFillMotion.profiles.mapValues { (axis, fallback) ->
                    val item = profileItems?.optJSONObject(axis)
                    if (item == null) fallback else VrFillProfile(
                        mode = item.optString("mode", fallback.mode),
                        speed = item.optDouble("speed", fallback.speed).coerceIn(0.05, 1.0),
                        variation = item.optDouble("variation", fallback.variation).coerceIn(0.0, 1.0),
                        invert = item.optBoolean("invert", fallback.invert),
                        lagMs = item.optLong("lagMs", fallback.lagMs).coerceIn(0L, 800L),
                        followStrength = item.optDouble("followStrength", fallback.followStrength).coerceIn(0.0, 1.0),
                    )
                }
                sharedConfig = json
            }
        }
    }

    /**
     * Copies lastOutput first, so serialization does not iterate the live map while other threads
     * write it.
     */
    fun axisOutputJson(): JSONObject = JSONObject(lastOutput.toMap())

    fun motionConfigMatches(json: String): Boolean =
        synchronized(motionGate) { sharedConfig == json }

    fun isEmergencyStopped(): Boolean = emergencyStopped

    fun requestedMotionState(): String = osrState

    /**
     * Receives pointer state from the UI. The transition from not held to held while armed pauses
     * motion at once and cancels any neutral return, before the worker's next tick; every call
     * refreshes the axis, held flag and timestamp that the worker reads.
     */
    fun tickLimitPreview(axis: String, held: Boolean) {
        if (held && limitPreviewArmed && !previewRequestedHeld) {
            synchronized(motionGate) {
                if (!emergencyStopped) {
                    motionGeneration += 1
                    neutralThread?.interrupt()
                    neutralThread = null
                    motionPaused = true
                    osrState = "paused"
                    autoPaused = false
                }
            }
        }
        previewRequestedAxis = axis
        previewRequestedHeld = held
        previewPointerAt = SystemClock.elapsedRealtime()
    }

    /**
     * Starts a daemon loop that ticks every 20 ms while preview stays armed and its generation is
     * current; an older thread is not joined but exits on its own generation check.
     */
    private fun startLimitPreviewWorker() {
        previewGeneration += 1
        val generation = previewGeneration
        val thread = Thread(
            {
                try {
                    while (limitPreviewArmed && generation == previewGeneration) {
                        // The hold counts as released if no pointer update arrived within 150 ms.
                        val held = previewRequestedHeld && SystemClock.elapsedRealtime() - previewPointerAt < 150L
                        performLimitPreviewTick(previewRequestedAxis, held, generation)
                        Thread.sleep(20L)
                    }
                } catch (_: InterruptedException) {
                }
            },
            "QuestLimitPreview",
        )
        thread.isDaemon = true
        thread.start()
        limitPreviewThread = thread
    }

    /**
     * One preview step: checks hold, arming and generation, validates the axis and a recent output
     * baseline, takes over motion on first activation, then writes the value followLimit computes
     * from the current output, range, speed and dt, with a 22 ms duration.
     */
    private fun performLimitPreviewTick(axis: String, held: Boolean, generation: Long) {
        synchronized(motionGate) {
            // A release or disarm clears the active flag and timing, so the next hold starts again
            // with dt 0.
            if (!held || !limitPreviewArmed || emergencyStopped || generation != previewGeneration) {
                limitPreviewActive = false
                limitPreviewAt = 0L
                return
            }
            // Only the six axis ids pass; anything else is ignored without changing the notice.
            if (!axis.matches(Regex("[LR][0-2]"))) return
            val settings = motionSettings[axis] ?: return
            if (settings.disabled) {
                limitPreviewNotice = "当前轴已禁用，仅保存限位"
                return
            }
            val routes = previewRoutes()
            val current = lastOutput[axis]
            // A baseline must exist for the axis and have been recorded on the same routes as now,
            // and an active preview keeps the routes it started on, so every step starts from a
            // value actually sent over these sessions.
            if (current == null || routes.isEmpty() || routes != lastOutputRoutes ||
                (limitPreviewRoutes.isNotEmpty() && routes != limitPreviewRoutes)
            ) {
                limitPreviewNotice = "缺少近期指令基准，先运行该轴再调试"
                return
            }
            // Starting on a different axis requires that axis to have been written within the last
            // 2 s of wall-clock time.
            if (limitPreviewAxis != axis) {
                val lastAxisWrite = lastAxisOutputAt[axis] ?: 0L
                if (System.currentTimeMillis() - lastAxisWrite > 2_000L) {
                    limitPreviewNotice = "缺少近期指令基准，先运行该轴再调试"
                    return
                }
            }
            // The first active tick takes over motion: it bumps the generation so neutral return
            // stops, pauses the script, and pins the axis and routes for the later checks.
            if (!limitPreviewActive) {
                motionGeneration += 1
                neutralThread?.interrupt()
                neutralThread = null
                motionPaused = true
                osrState = "paused"
                autoPaused = false
                limitPreviewActive = true
                limitPreviewAxis = axis
                limitPreviewRoutes = routes
            }
            val now = SystemClock.elapsedRealtime()
            val dt = if (limitPreviewAt == 0L) 0L else now - limitPreviewAt
            limitPreviewAt = now
            if (!QuestControlBridge.rangeReady()) {
                limitPreviewNotice = "等待限位同步，暂不跟动"
                return
            }
            // A first tick (dt 0) or a gap above 150 ms skips the move, so a stall never turns
            // into one large step.
            if (dt <= 0L || dt > 150L) return

            val next = VrLimitFollowPolicy.followLimit(current, settings.min, settings.max, settings.speed, dt)
            // A step under 0.0001 means followLimit has nothing left to move, so nothing is sent.
            if (abs(next - current) < 0.0001) {
                limitPreviewNotice = "已到新区间中点，松手结束跟动"
                return
            }
            val updates = mapOf(axis to next)
            // Pointer state is checked again just before writing, since the hold is updated
            // outside the lock and may have been released while the step was computed.
            if (!previewRequestedHeld || generation != previewGeneration ||
                SystemClock.elapsedRealtime() - previewPointerAt >= 150L
            ) {
                return
            }
            val packet = buildAxisCommand(updates, speedMs = 22)
            // Accepting sessions are counted across both transports; the output is recorded only
            // when at least one accepted.
            val accepted = BleBridge.broadcastUtf8(packet) + UsbBridge.broadcastVrUtf8(packet)
            if (accepted > 0) {
                recordOutput(updates)
                limitPreviewNotice = "低速跟动中，松手停；脚本已暂停"
            } else {
                limitPreviewActive = false
                limitPreviewNotice = "设备未接收指令，检查连接"
            }
        }
    }

    /**
     * Stops only when the given id, after trimming, equals the active source, case aside, as the
     * built-in lease compares them; any other id is ignored.
     */
    @JvmStatic
    @Synchronized
    fun stopSyncForSource(sourceId: String) {
        val id = sourceId.trim().lowercase()
        if (id.isEmpty() || !id.equals(activeSourceId, ignoreCase = true)) return
        resetSyncEngine()
        reconcileDeviceHost("当前视频已结束，设备连接保持在线")
    }

    /**
     * Ends a built-in session only if the id still owns the lease, clearing the lease so later
     * scripts or clock matches for it fail. Motion is paused as an automatic pause so a new
     * session can resume it, then the worker is reset and the foreground service is kept or
     * stopped according to the connections.
     */
    @JvmStatic
    @Synchronized
    fun closeBuiltinSession(sessionId: Long) {
        synchronized(builtinLease) {
            if (sessionId <= 0L || sessionId != builtinLease.activeToken) return
            builtinLease.activeToken = 0L
            builtinLease.sourceKey = ""
            builtinLease.ownerId = 0L
        }
        setMotionState("paused", automatic = true)
        activeBuiltinSessionId = 0L
        scriptLoading = false
        resetSyncEngine()
        MainActivity.postBackgroundPlaybackTick(System.currentTimeMillis(), true)
        reconcileDeviceHost("设备已暂停，连接和监测保持在线")
    }

    /**
     * Returns false for an unknown or superseded generation. Otherwise pauses motion and the
     * enhancer, disarms the watchdog if it is still armed for this generation, clears the SKYBOX
     * binding and stops the worker.
     */
    @JvmStatic
    @Synchronized
    fun closeSkyboxPlayback(generation: Long): Boolean {
        if (generation <= 0L || generation != activeSkyboxGeneration) return false
        pauseForPlaybackExit()
        pauseEnhancerForPlaybackExit()
        synchronized(motionGate) {
            synchronized(skyboxClockWatchdog) {
                if (generation > 0L && skyboxClockWatchdog.armedGeneration == generation) {
                    skyboxClockWatchdog.arm(0L)
                }
            }
            scriptLoading = false
            activeSkyboxGeneration = 0L
            activeSkyboxPlaybackSource = ""
            activeSkyboxOriginalSourceId = ""
        }
        resetSyncEngine()
        MainActivity.postBackgroundPlaybackTick(System.currentTimeMillis(), true)
        reconcileDeviceHost("播放器已退出，设备连接和监测保持在线")
        return true
    }

    /**
     * The three state entries are disabled while emergency-stopped and the unlock entry appears
     * only then; the notice reports whether a worker is running.
     */
    fun controlEntries(): List<VrMenuEntry> {
        return listOf(
            VrMenuEntry("osr:running", "运行", osrState == "running", !emergencyStopped, row = "state"),
            VrMenuEntry("osr:paused", "暂停", osrState == "paused", !emergencyStopped, row = "state"),
            VrMenuEntry("osr:stopped", "停止", osrState == "stopped", !emergencyStopped, row = "state"),
            VrMenuEntry(
                "notice:osr",
                if (emergencyStopped) "急停已锁定。检查设备后解除锁定，再单独点击运行。"
                else "${if (running.get()) "脚本已绑定" else "未绑定脚本"} · " +
                    "暂停 5 秒后回正，停止立即缓慢回正。连接保持在线。",
                enabled = false,
                kind = VrMenuKind.NOTICE,
            ),
        ) + if (emergencyStopped) {
            listOf(VrMenuEntry("osr:unlock", "解除急停锁定 · 保持停止"))
        } else emptyList()
    }

    /**
     * Builds the per-axis status menu under motionGate, so the blocker, sources and outputs are
     * read as one consistent state.
     */
    fun fillStatusEntries(): List<VrMenuEntry> = synchronized(motionGate) {
        val connected = BleBridge.connectedSessionCount() + UsbBridge.vrConnectedCount() > 0
        val frame = SkyboxPlaybackClock.snapshot()
        // SKYBOX counts as playing only when the clock snapshot belongs to the active generation;
        // otherwise the built-in session lease decides.
        val playing = if (activeSkyboxGeneration > 0L && frame.generation == activeSkyboxGeneration) {
            frame.active && frame.playing
        } else {
            activeBuiltinSessionId > 0L &&
                BuiltInVrPlaybackClock.matchesSession(builtinLease.ownerForToken(activeBuiltinSessionId))
        }
        // First reason why no axis can be output right now; empty when output is possible.
        val blocker = when {
            emergencyStopped -> "急停锁定"
            !connected -> "设备未连接"
            scriptLoading -> "正在加载脚本"
            boundScriptAxes.isEmpty() -> "未绑定有效脚本"
            osrState != "running" -> if (osrState == "paused") "设备已暂停" else "设备已停止"
            !playing -> "视频未播放"
            else -> ""
        }
        // Fill candidates are fill axes without a bound script whose settings are not explicitly
        // disabled; an axis with no settings counts as enabled.
        val pendingFill = fillProfiles.keys.filter { axis ->
            axis !in boundScriptAxes && motionSettings[axis]?.disabled != true
        }
        val summary = when {
            !fillEnabled -> "补轴：已关闭"
            blocker.isNotEmpty() -> "补轴：已开启 · $blocker"
            pendingFill.isEmpty() -> "补轴：已开启 · 没有需要补全的轴"
            else -> "补轴：已开启 · 查看各轴发送状态"
        }
        val header = listOf(
            VrMenuEntry("notice:fill-state", summary, enabled = false, kind = VrMenuKind.NOTICE),
            VrMenuEntry(
                "notice:fill-help",
                "仅补缺少脚本的轴。各轴来源与发送目标见「轴状态」；目标不代表设备实测位置。",
                enabled = false,
                kind = VrMenuKind.NOTICE,
            ),
        )
        val axisEntries = listOf("L0", "L1", "L2", "R0", "R1", "R2").map { axis ->
            val settings = motionSettings[axis] ?: VrMotionSettings()
            val source = when {
                axis in boundScriptAxes -> "原始脚本"
                fillEnabled && fillProfiles.containsKey(axis) -> "自动补轴"
                else -> "无脚本"
            }
            // An axis never written has time 0, so the difference is the whole epoch time and
            // never recent; a wall clock moved backwards gives a negative value, which is not
            // recent either.
            val sinceOutput = System.currentTimeMillis() - (lastAxisOutputAt[axis] ?: 0L)
            val recent = sinceOutput in 0L..1000L
            val status = when {
                settings.disabled -> "已禁用"
                blocker.isNotEmpty() -> blocker
                source == "无脚本" -> "不输出"
                recent -> "最近已发送"
                else -> "待发送 / 未确认"
            }
            // A target is shown only for recent output with no blocker, so old values are not
            // presented as current.
            val value = if (recent && blocker.isEmpty()) lastOutput[axis] else null
            val target = if (value != null) String.format(Locale.ROOT, "%.1f%%", value) else "—"
            VrMenuEntry(
                "notice:fill-axis-$axis",
                "$axis · $source · $status\n目标 $target  |  限位 " +
                    "${settings.min.toInt()}–${settings.max.toInt()}%",
                enabled = false,
                kind = VrMenuKind.NOTICE,
            )
        }
        header + axisEntries
    }

    /**
     * Latches the emergency stop and the stopped state, disarms preview and bumps the generation
     * so neutral-return threads exit; no neutral command is sent, and only the osr:unlock action
     * clears the latch.
     */
    fun pauseMotion() {
        synchronized(motionGate) {
            limitPreviewArmed = false
            limitPreviewActive = false
            emergencyStopped = true
            motionPaused = true
            motionGeneration += 1
            osrState = "stopped"
        }
    }

    /**
     * Changes the motion state under motionGate. Emergency stop blocks everything, an automatic
     * request never overrides stopped, and a repeated state is ignored unless force is set. Each
     * change disarms preview, bumps the generation and interrupts the previous neutral thread. A
     * manual call clears autoPaused and the watchdog's pause flag, so only automatic pauses are
     * resumed automatically.
     */
    fun setMotionState(state: String, automatic: Boolean = false, force: Boolean = false) {
        if (state !in setOf("running", "paused", "stopped")) return
        var generation = 0L
        synchronized(motionGate) {
            if (emergencyStopped) return
            if (!automatic) {
                autoPaused = false
                synchronized(skyboxClockWatchdog) {
                    skyboxClockWatchdog.pausedByClock = false
                }
            }
            if (automatic && osrState == "stopped") return
            if (osrState == state && !force) return
            limitPreviewArmed = false
            limitPreviewActive = false
            limitPreviewAxis = ""
            limitPreviewRoutes = ""
            motionGeneration += 1
            generation = motionGeneration
            neutralThread?.interrupt()
            neutralThread = null
            osrState = state
            motionPaused = state != "running"
            autoPaused = automatic
        }
        // Non-running states keep the foreground service up and start a daemon neutral-return
        // thread tied to the generation captured above.
        if (state != "running") {
            MainActivity.appContext?.let {
                PlaybackKeepAliveService.startForegroundRequest(
                    it,
                    "设备已暂停，连接和监测保持在线",
                )
            }
            // Ramps every last-output axis back to its neutral position; paused waits 5 s first.
            Thread(
                {
                    try {
                        // An interrupt from a newer state change during this wait ends the thread
                        // through the catch.
                        if (state == "paused") Thread.sleep(5_000L)
                        val start = SystemClock.elapsedRealtime()
                        // Start values are captured once and the target moves linearly over 1.6 s;
                        // after 800 ms an axis that started at 90 with neutral 50 targets 70.
                        val from = lastOutput.toMap()
                        var settled = from.isEmpty()
                        while (!settled) {
                            Thread.sleep(20L)
                            synchronized(motionGate) {
                                if (generation != motionGeneration || emergencyStopped ||
                                    osrState == "running"
                                ) {
                                    return@Thread
                                }
                                val progress =
                                    ((SystemClock.elapsedRealtime() - start) / 1_600.0).coerceIn(0.0, 1.0)
                                val updates = LinkedHashMap<String, Double>()
                                settled = true
                                for ((axis, current) in from) {
                                    val settings = motionSettings[axis] ?: VrMotionSettings()
                                    if (settings.disabled) continue
                                    // Neutral is 50 passed through the axis scale by scaleValue.
                                    val neutral = settings.scaleValue(50.0)
                                    val target = current + (neutral - current) * progress
                                    val nearest = lastOutput[axis] ?: current
                                    // Outside the limits, follow back towards neutral at the limit speed.
                                    val next = if (nearest < settings.min || nearest > settings.max) {
                                        VrLimitFollowPolicy.followLimit(
                                            nearest,
                                            neutral,
                                            neutral,
                                            settings.speed,
                                            20L,
                                        )
                                    } else {
                                        settings.approachTarget(nearest, target, 20L)
                                    }
                                    updates[axis] = next
                                    // The loop ends only once every enabled axis is within
                                    // DIRTY_EPSILON of neutral; disabled axes never hold it open.
                                    if (abs(next - neutral) > DIRTY_EPSILON) settled = false
                                }
                                if (updates.isNotEmpty()) {
                                    val command = buildAxisCommand(updates, speedMs = 22)
                                    val accepted = BleBridge.broadcastUtf8(command) +
                                        UsbBridge.broadcastVrUtf8(command)
                                    // When no transport accepts, the thread exits rather than
                                    // retrying.
                                    if (accepted <= 0) return@Thread
                                    recordOutput(updates)
                                }
                            }
                        }
                    } catch (_: InterruptedException) {
                    }
                },
                "QuestDeviceNeutral",
            ).apply { isDaemon = true; start() }.also { neutralThread = it }
        }
    }

    /**
     * Dispatches menu ids: preview toggling, unlock, state changes, axis selection and per-axis
     * scale and offset steps. Unknown ids reach the else branch and return without change.
     */
    fun controlAction(id: String) {
        if (id == "osr:preview") {
            // When armed, the preview is disarmed through endLimitPreview; otherwise it is armed
            // with a fresh worker, except while emergency-stopped.
            if (limitPreviewArmed) endLimitPreview(disarm = true)
            else synchronized(motionGate) {
                if (!emergencyStopped) {
                    limitPreviewArmed = true
                    previewRequestedHeld = false
                    startLimitPreviewWorker()
                    limitPreviewNotice = "确认周围无人，按住拖动预览中点"
                }
            }
            return
        }
        if (id == "osr:unlock") {
            // Unlock clears the latch but leaves the state stopped, so motion starts only after a
            // separate running request.
            synchronized(motionGate) {
                motionGeneration += 1
                neutralThread?.interrupt()
                neutralThread = null
                emergencyStopped = false
                motionPaused = true
                osrState = "stopped"
                autoPaused = false
            }
            return
        }
        val axes = listOf("L0", "L1", "L2", "R0", "R1", "R2")
        if (id in setOf("osr:running", "osr:paused", "osr:stopped")) {
            setMotionState(id.substringAfter(':'))
            return
        }
        // Toggles on motionPaused, so from stopped this goes to running.
        if (id == "osr:pause") { setMotionState(if (motionPaused) "running" else "paused"); return }
        if (id == "osr:axis") {
            // Cycles through the six axes; an unknown selection has index -1 and wraps to L0.
            selectedAxis = axes[(axes.indexOf(selectedAxis) + 1) % axes.size]
            return
        }
        val current = motionSettings[selectedAxis] ?: VrMotionSettings()
        // Scale moves in 0.1 steps within 0–2 and offset in 50 ms steps within ±5 s; an offset of
        // 4980 plus 50 caps at 5000.
        val next = when (id) {
            "osr:less" -> current.copy(scale = (current.scale - 0.1).coerceAtLeast(0.0))
            "osr:more" -> current.copy(scale = (current.scale + 0.1).coerceAtMost(2.0))
            "osr:later" -> current.copy(offsetMs = (current.offsetMs + 50).coerceAtMost(5_000L))
            "osr:earlier" -> current.copy(offsetMs = (current.offsetMs - 50).coerceAtLeast(-5_000L))
            "osr:reset" -> current.copy(scale = 1.0, offsetMs = 0L)
            else -> return
        }
        // Only scale and offset are persisted; startSyncJson reads them back as the base settings
        // of each new sync.
        motionSettings = motionSettings + (selectedAxis to next)
        motionPrefs()?.edit()
            ?.putFloat("$selectedAxis.scale", next.scale.toFloat())
            ?.putLong("$selectedAxis.offset", next.offsetMs)
            ?.apply()
    }

    /**
     * The toggle is disabled while emergency-stopped, matching controlAction's refusal to arm in
     * that state.
     */
    fun limitPreviewEntries(): List<VrMenuEntry> = listOf(
        VrMenuEntry(
            "osr:preview",
            if (limitPreviewArmed) "调试跟动：开 · 点击关闭" else "调试跟动：关 · 点击开启",
            selected = limitPreviewArmed,
            enabled = !emergencyStopped,
        ),
        VrMenuEntry("notice:limit-preview", limitPreviewNotice, enabled = false, kind = VrMenuKind.NOTICE),
    )

    fun limitPreviewStatus(): String = if (limitPreviewArmed) limitPreviewNotice else ""

    /**
     * Releases the hold; with disarm it also retires the worker by generation and interrupt. If
     * preview had been armed and the state is paused, paused is re-applied with force, which
     * starts a fresh neutral-return thread from the previewed position.
     */
    fun endLimitPreview(disarm: Boolean = false) {
        previewRequestedHeld = false
        if (disarm) {
            previewGeneration += 1
            limitPreviewThread?.interrupt()
            limitPreviewThread = null
        }
        // Nothing to undo when preview was neither armed nor active.
        if (!limitPreviewArmed && !limitPreviewActive) return
        val wasArmed = synchronized(motionGate) {
            limitPreviewActive = false
            limitPreviewAt = 0L
            val armed = limitPreviewArmed
            if (disarm) {
                limitPreviewArmed = false
                limitPreviewAxis = ""
                limitPreviewRoutes = ""
            }
            armed
        }
        if (disarm && wasArmed && osrState == "paused") setMotionState("paused", force = true)
    }

    /**
     * Any explicit enhancer command hands control back to the user, so a later script binding does
     * not auto-resume the enhancer.
     */
    fun noteEnhancerControl(action: String) {
        if (action in setOf("pause", "stop", "resume", "estop")) {
            synchronized(motionGate) { enhancerAutoPausedByPlayback = false }
        }
    }

    /**
     * Starts a built-in session: stops the previous worker, resumes motion if it was only
     * auto-paused, cancels neutral return while running, marks a script as loading and takes a new
     * lease id that startSyncJson and the clock checks must match.
     */
    @JvmStatic
    @Synchronized
    fun beginBuiltinSession(sourceId: String): Long {
        resetSyncEngine()
        if (autoPaused) setMotionState("running")
        if (osrState == "running") {
            synchronized(motionGate) {
                motionGeneration += 1
                neutralThread?.interrupt()
                neutralThread = null
            }
        }
        // motionPaused stays true while emergency-stopped or not running, so the worker cannot
        // write before motion is resumed.
        motionPaused = emergencyStopped || osrState != "running"
        scriptLoading = true
        return builtinLease.begin(sourceId).also { activeBuiltinSessionId = it }
    }

    @JvmStatic
    @Synchronized
    fun beginSkyboxPlayback(
        generation: Long,
        playbackSource: String,
        originalSourceId: String?,
    ): Boolean {
        // Only a positive generation newer than the active one is accepted; an older or repeated
        // one returns false.
        if (generation <= 0L || generation <= activeSkyboxGeneration) return false
        val source = normalizeSourceId(originalSourceId ?: "")
        // A new generation for the source already being synced keeps the running script.
        val sameSource = running.get() && activeSourceId.isNotEmpty() && source.isNotEmpty() &&
                activeSourceId == source
        // A different source pauses motion and the enhancer and stops the old worker before the
        // new generation is armed.
        if (running.get() && !sameSource) {
            pauseForPlaybackExit()
            pauseEnhancerForPlaybackExit()
            resetSyncEngine()
        }
        synchronized(motionGate) {
            activeSkyboxGeneration = generation
            // Arming the watchdog for the new generation lets clock-driven pause and resume apply
            // to it.
            skyboxClockWatchdog.arm(generation)
            activeSkyboxPlaybackSource = playbackSource.trim()
            activeSkyboxOriginalSourceId = source
            if (sameSource && autoPaused) setMotionState("running")
            if (osrState == "running") {
                motionGeneration += 1
                neutralThread?.interrupt()
                neutralThread = null
            }
            motionPaused = emergencyStopped || osrState != "running"
        }
        return true
    }

    /**
     * Binding used when the source bridge is off; it refuses a source that differs from the
     * running sync's source and leaves the generation untouched.
     */
    @JvmStatic
    @Synchronized
    fun registerSkyboxPlayback(playbackSource: String, originalSourceId: String?) {
        if (SkyboxPlaybackClock.usesSourceBridge()) {
            Log.w(TAG, "ignored legacy SKYBOX registration after source lease takeover")
            return
        }
        val source = normalizeSourceId(originalSourceId ?: "")
        if (activeSourceId.isNotEmpty() && source.isNotEmpty() && activeSourceId != source) {
            Log.w(TAG, "ignored stale SKYBOX source binding")
            return
        }
        activeSkyboxPlaybackSource = playbackSource.trim()
        activeSkyboxOriginalSourceId = source
        Log.i(TAG, "SKYBOX source bound for script isolation")
    }

    /**
     * Records the owner only for the lease's current positive session id; a closed or replaced
     * session is ignored.
     */
    @JvmStatic
    fun bindBuiltinOwner(sessionId: Long, ownerId: Long) {
        synchronized(builtinLease) {
            if (sessionId == builtinLease.activeToken && sessionId > 0L) {
                builtinLease.ownerId = ownerId
            }
        }
    }

    /**
     * Reports SKYBOX when its snapshot matches the active generation, else built-in when a session
     * id is set, else none. playing also requires a running worker and no emergency stop, and
     * scale, offset and disabled always describe L0.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun playbackStateJson(): String {
        val builtin = activeBuiltinSessionId
        val frame = SkyboxPlaybackClock.snapshot()
        val skyboxActive = activeSkyboxGeneration > 0L && frame.generation == activeSkyboxGeneration
        val settings = motionSettings["L0"] ?: VrMotionSettings()
        return JSONObject()
            .put("playerKind", if (skyboxActive) "skybox" else if (builtin > 0) "builtin" else "none")
            .put("sessionId", if (skyboxActive) frame.generation else builtin)
            .put("active", if (skyboxActive) frame.active else builtin > 0)
            .put("motionState", osrState)
            .put("axisOutput", axisOutputJson())
            .put("axisOutputAt", lastOutputAt)
            .put("emergencyStopped", emergencyStopped)
            .put(
                "playing",
                running.get() && !emergencyStopped && when {
                    skyboxActive -> frame.active && frame.playing
                    builtin > 0 -> BuiltInVrPlaybackClock.matchesSession(builtinLease.ownerForToken(builtin))
                    else -> false
                },
            )
            .put("positionMs", if (skyboxActive) frame.positionMs else BuiltInVrPlaybackClock.position)
            .put("scale", settings.scale)
            .put("offsetMs", settings.offsetMs)
            .put("disabled", settings.disabled)
            .toString()
    }

    /**
     * Validates and starts a sync. For built-in and source-bridged SKYBOX requests it rejects
     * scripts whose session, generation or source no longer match, so a slow script load cannot
     * bind to a newer video. It then resets the engine, rebuilds settings, re-applies the last
     * shared config, parses axes, ensures the foreground service and wake lock, and starts a
     * daemon runLoop thread. Every outcome comes back as JSON with ok and message.
     */
    @JvmStatic
    @Synchronized
    @Throws(JSONException::class)
    fun startSyncJson(configJson: String): String {
        val result = JSONObject()
        val config = try {
            JSONObject(configJson.trim())
        } catch (_: Throwable) {
            return result.put("ok", false).put("message", "VR脚本同步配置无效").toString()
        }
        val playerId = config.optString("playerId", "deovr").lowercase()
        val builtinSessionId = config.optLong("builtinSessionId", 0L)
        val skyboxGeneration = config.optLong("skyboxGeneration", 0L)
        val sourceId = normalizeSourceId(config.optString("sourceId", ""))
        if (playerId == "builtin" && builtinSessionId > 0L &&
            !builtinLease.matches(builtinSessionId, config.optString("sourceId", ""))
        ) {
            return result.put("ok", false).put("message", "视频已切换或退出，旧脚本已丢弃").toString()
        }
        // A matching built-in script clears the loading flag even if a later check fails.
        if (playerId == "builtin" && builtinSessionId > 0L) scriptLoading = false
        if (playerId == "skybox" && SkyboxPlaybackClock.usesSourceBridge()) {
            if (activeSkyboxGeneration <= 0L || skyboxGeneration != activeSkyboxGeneration) {
                return result.put("ok", false)
                    .put("message", "SKYBOX视频已切换，旧脚本任务已丢弃")
                    .toString()
            }
            if (sourceId.isEmpty()) {
                return result.put("ok", false).put("message", "SKYBOX脚本缺少视频来源标识").toString()
            }
            if (activeSkyboxOriginalSourceId.isNotEmpty() &&
                activeSkyboxOriginalSourceId != sourceId
            ) {
                return result.put("ok", false).put("message", "视频已切换，旧脚本已丢弃").toString()
            }
        }
        // Reset comes before the player check, so an unsupported player also stops any running
        // sync.
        resetSyncEngine()
        if (playerId !in SYNC_PLAYERS) {
            return result.put("ok", false).put("message", "当前播放器不支持脚本时间同步").toString()
        }
        val preferences = motionPrefs()
        val limits = config.optJSONObject("axisLimits")
        synchronized(motionGate) {
            // Settings are rebuilt from scratch: scale and offset from preferences, limits from
            // this request, and other fields at their defaults.
            motionSettings = listOf("L0", "L1", "L2", "R0", "R1", "R2").associateWith { axis ->
                val saved = limits?.optJSONObject(axis)
                VrMotionSettings(
                    scale = preferences?.getFloat("$axis.scale", 1f)?.toDouble() ?: 1.0,
                    offsetMs = preferences?.getLong("$axis.offset", 0L) ?: 0L,
                    min = saved?.optDouble("min", 0.0) ?: 0.0,
                    max = saved?.optDouble("max", 100.0) ?: 100.0,
                    disabled = saved?.optBoolean("disabled", false) ?: false,
                )
            }
            // Re-apply a motion config that was received earlier.
            val pending = sharedConfig
            // Clearing sharedConfig first keeps applyMotionConfig's identical-JSON check from
            // skipping it, so speed, clamped limits and fill values overlay the rebuilt settings.
            sharedConfig = ""
            if (pending.isNotEmpty()) applyMotionConfig(pending)
        }
        // A built-in session already set motionPaused in beginBuiltinSession.
        if (builtinSessionId <= 0L) {
            motionPaused = emergencyStopped || osrState != "running"
        }
        val parsed = parseAxes(config.optJSONArray("axes"))
        // Set before the empty check, so a failed start still reports no bound axes.
        boundScriptAxes = parsed.map { it.axis }.toSet()
        if (parsed.isEmpty()) return result.put("ok", false).put("message", "没有可同步的脚本轴").toString()
        val context = MainActivity.appContext
            ?: return result.put("ok", false).put("message", "VR后台服务尚未就绪").toString()
        if (!PlaybackKeepAliveService.startForegroundRequest(context, KEEP_ALIVE_MESSAGE)) {
            return result.put("ok", false)
                .put("message", "VR后台服务启动失败：${PlaybackKeepAliveService.lastError}")
                .toString()
        }

        acquireWakeLock()
        activeSourceId = sourceId
        // For SKYBOX the first bound source fills an empty original id, and an automatic pause is
        // lifted.
        if (playerId == "skybox" && activeSkyboxGeneration > 0L) {
            if (activeSkyboxOriginalSourceId.isEmpty()) {
                activeSkyboxOriginalSourceId = sourceId
            }
            if (autoPaused) setMotionState("running")
            motionPaused = emergencyStopped || osrState != "running"
        }
        // Other players are followed through DeovrRemoteBridge; built-in and SKYBOX read their
        // clock objects directly.
        if (playerId !in setOf("builtin", "skybox")) DeovrRemoteBridge.start()
        // running is set before the thread starts because runLoop exits as soon as it sees false.
        running.set(true)
        val thread = Thread({ runLoop(playerId, parsed, builtinSessionId) }, "VrScriptSync")
        thread.isDaemon = true
        // worker is assigned before start, so the write check comparing the current thread with
        // worker holds from the first frame.
        worker = thread
        worker?.start()
        if (playerId == "skybox") {
            resumeEnhancerAfterScriptBinding()
        }

        val player = playerDisplayName(playerId)
        return result.put("ok", true).put("playerId", playerId).put(
            "message",
            if (playerId == "builtin" || playerId == "skybox") {
                "内置播放器时间轴已接管脚本与蓝牙同步"
            } else {
                "VR脚本同步已启动，请在 $player 内开启 Remote Control 并开始播放"
            },
        ).toString()
    }

    /**
     * Unconditional stop: clears the built-in lease whatever session owns it, resets the engine
     * and refreshes the foreground service.
     */
    @JvmStatic
    @Synchronized
    @Throws(JSONException::class)
    fun stopSyncJson(): String {
        synchronized(builtinLease) {
            builtinLease.activeToken = 0L
            builtinLease.sourceKey = ""
            builtinLease.ownerId = 0L
        }
        activeBuiltinSessionId = 0L
        scriptLoading = false
        resetSyncEngine()
        MainActivity.postBackgroundPlaybackTick(System.currentTimeMillis(), true)
        reconcileDeviceHost("脚本同步已停止，设备连接保持在线")
        return JSONObject().put("ok", true).toString()
    }

    /**
     * Clearing running and interrupting the worker under motionGate means a worker in the middle
     * of a write finishes it, then fails the running and identity checks on its next frame.
     */
    private fun resetSyncEngine() {
        synchronized(motionGate) {
            running.set(false)
            boundScriptAxes = emptySet()
            worker?.interrupt()
            worker = null
        }
        DeovrRemoteBridge.stop()
        releaseWakeLock()
        activeSourceId = ""
    }

    /**
     * Auto-pauses only a running state, so a user pause or stop is left as it is and stays manual.
     */
    private fun pauseForPlaybackExit() {
        synchronized(motionGate) {
            if (!emergencyStopped && osrState == "running") {
                setMotionState("paused", automatic = true, force = true)
            }
        }
    }

    /**
     * Remembers that the enhancer was paused by playback so it can be resumed later; a stopped
     * enhancer clears that memory and other states leave it unchanged.
     */
    private fun pauseEnhancerForPlaybackExit() {
        when (QuestControlBridge.enhancerState()) {
            "running" -> {
                enhancerAutoPausedByPlayback = true
                QuestControlBridge.request("enhancer", "pause")
            }
            "stopped" -> {
                enhancerAutoPausedByPlayback = false
            }
        }
    }

    /**
     * Resumes only an enhancer this class paused, and not if it has since been stopped; the flag
     * is cleared either way.
     */
    private fun resumeEnhancerAfterScriptBinding() {
        if (enhancerAutoPausedByPlayback) {
            val enhancerState = QuestControlBridge.enhancerState()
            enhancerAutoPausedByPlayback = false
            if (enhancerState != "stopped") {
                QuestControlBridge.request("enhancer", "resume")
            }
        }
    }

    /**
     * Runs on each source-bridged SKYBOX tick; acts only while the expected generation is still
     * active, feeding the watchdog the clock and motion state.
     */
    private fun reconcileSkyboxClockWatchdog(
        expectedGeneration: Long,
        frame: SkyboxPlaybackClock.PlaybackSnapshot,
    ) {
        synchronized(motionGate) {
            if (expectedGeneration > 0L && activeSkyboxGeneration == expectedGeneration) {
                val action = skyboxClockWatchdog.evaluate(
                    expectedGeneration,
                    frame.generation,
                    frame.active,
                    osrState,
                    autoPaused,
                    emergencyStopped,
                    frame.state,
                )
                // Ordinal 1 asks to pause with the playback clock, ordinal 2 to resume.
                when (action.ordinal) {
                    1 -> {
                        setMotionState("paused", automatic = true, force = true)
                        pauseEnhancerForPlaybackExit()
                    }
                    2 -> {
                        setMotionState("running")
                        resumeEnhancerAfterScriptBinding()
                    }
                }
            }
        }
    }

    /**
     * Linear interpolation over sorted actions by binary search. Before the first or after the
     * last point the end value holds, and an empty list gives 50. Points (1000, 20) and (2000, 80)
     * at 1250 give a ratio of 0.25 and a result of 35.
     */
    private fun interpolate(actions: List<Pair<Long, Double>>, timeMs: Long): Double {
        if (actions.isEmpty()) return 50.0
        if (timeMs <= actions.first().first) return actions.first().second
        if (timeMs >= actions.last().first) return actions.last().second
        var low = 0
        var high = actions.lastIndex
        // Invariant: actions[low].first is at most timeMs and actions[high].first is greater than
        // it.
        while (low + 1 < high) {
            val middle = (low + high) / 2
            if (actions[middle].first <= timeMs) low = middle else high = middle
        }
        val start = actions[low]
        val end = actions[high]
        val ratio = (timeMs - start.first).toDouble() / (end.first - start.first).coerceAtLeast(1).toDouble()
        return start.second + (end.second - start.second) * ratio
    }

    /**
     * Keeps only objects with a known axis, matched case-insensitively, and at least one action
     * with a non-negative at and a numeric pos; positions are clamped to 0–100 and actions sorted
     * by time. Repeated axes are all kept.
     */
    private fun parseAxes(array: JSONArray?): List<AxisScript> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val axis = item.optString("axis", "").uppercase()
            if (axis !in listOf("L0", "L1", "L2", "R0", "R1", "R2")) return@mapNotNull null
            val actionsJson = item.optJSONArray("actions") ?: return@mapNotNull null
            val actions = arrayListOf<Pair<Long, Double>>()
            for (actionIndex in 0 until actionsJson.length()) {
                val action = actionsJson.optJSONObject(actionIndex) ?: continue
                val timeMs = action.optLong("at", -1L)
                val value = action.optDouble("pos", Double.NaN)
                if (timeMs >= 0 && !value.isNaN()) {
                    actions.add(timeMs to value.coerceIn(0.0, 100.0))
                }
            }
            if (actions.isEmpty()) return@mapNotNull null
            if (actions.size > 1) actions.sortBy { it.first }
            AxisScript(axis, actions)
        }
    }

    /**
     * Replaces any held lock with a non-reference-counted partial wake lock that expires after 3
     * hours (10,800,000 ms) even if never released.
     */
    private fun acquireWakeLock() {
        val context = MainActivity.appContext
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        releaseWakeLock()
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SydeTor:VrScriptSync").apply {
            setReferenceCounted(false)
            acquire(3 * 60 * 60 * 1000L)
            wakeLock = this
        }
    }

    /**
     * Errors from release are swallowed and the field is always cleared, so a repeat call does
     * nothing.
     */
    private fun releaseWakeLock() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Throwable) {
        } finally {
            wakeLock = null
        }
    }

    /**
     * Route fingerprint: session ids from both transports as strings, sorted so their order does
     * not matter.
     */
    private fun previewRoutes(): String =
        (BleBridge.liveSessions() + UsbBridge.liveSessions())
            .map { it.toString() }
            .sorted()
            .joinToString("|")

    /**
     * Called under motionGate after an accepted write; a changed route set clears every per-axis
     * record first, so later checks see only values sent on the current routes.
     */
    private fun recordOutput(frame: Map<String, Double>) {
        val routes = previewRoutes()
        if (routes != lastOutputRoutes) {
            lastOutput.clear()
            lastAxisOutputAt.clear()
        }
        lastOutputRoutes = routes
        lastOutput.putAll(frame)
        lastOutputAt = System.currentTimeMillis()
        frame.keys.forEach { lastAxisOutputAt[it] = lastOutputAt }
    }

    private fun playerDisplayName(playerId: String): String =
        when (playerId) {
            "builtin" -> "机械纪元内置播放器"
            "skybox" -> "机械纪元 SKYBOX 内核"
            "heresphere" -> "HereSphere"
            else -> "DeoVR"
        }

    /**
     * Formats space-separated axis:value:duration tokens in fixed L0–R2 order, skipping absent
     * axes, with per-axis durations overriding speedMs; {L0=42.5} with speedMs 22 gives
     * L0:42.5:22, and an empty map gives an empty string.
     */
    private fun buildAxisCommand(
        values: Map<String, Double>,
        speedMs: Int = 100,
        durations: Map<String, Int> = emptyMap(),
    ): String =
        listOf("L0", "L1", "L2", "R0", "R1", "R2")
            .filter(values::containsKey)
            .joinToString(" ") { "$it:${values[it] ?: 50.0}:${durations[it] ?: speedMs}" }

    /**
     * Keeps the foreground service up with the given label while any device or enhancer is
     * connected; otherwise asks it to stop if idle.
     */
    private fun reconcileDeviceHost(label: String) {
        val context = MainActivity.appContext ?: return
        val connectedSessions = BleBridge.connectedSessionCount() + UsbBridge.vrConnectedCount()
        if (connectedSessions <= 0 && !QuestControlBridge.hasConnectedEnhancer()) {
            PlaybackKeepAliveService.stopIfIdle(context)
        } else {
            PlaybackKeepAliveService.startForegroundRequest(context, label)
        }
    }

    /**
     * Diagnostic snapshot; each source is read separately, so fields can come from slightly
     * different moments.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun statusJson(): String {
        val skyboxFrame = SkyboxPlaybackClock.snapshot()
        return JSONObject()
            .put("running", running.get())
            .put("scriptLoading", scriptLoading)
            .put("deovrConnected", DeovrRemoteBridge.isConnected())
            .put("deovrPlaying", DeovrRemoteBridge.isPlaying())
            .put("playbackTimeMs", DeovrRemoteBridge.getPlaybackTimeMs())
            .put("builtInActive", BuiltInVrPlaybackClock.playing)
            .put("builtInPlaying", BuiltInVrPlaybackClock.playing && BuiltInVrPlaybackClock.ready)
            .put("builtInPlaybackTimeMs", BuiltInVrPlaybackClock.position)
            .put("skyboxGeneration", skyboxFrame.generation)
            .put("skyboxActive", skyboxFrame.active)
            .put("skyboxPlaying", skyboxFrame.playing)
            .put("skyboxPipeline", skyboxFrame.pipeline.name.lowercase())
            .put("skyboxState", skyboxFrame.state.name.lowercase())
            .put("skyboxPlaybackRate", skyboxFrame.playbackRate)
            .put("skyboxDiscontinuity", skyboxFrame.discontinuity)
            .put("skyboxPlaybackTimeMs", skyboxFrame.positionMs)
            .put("skyboxDurationMs", skyboxFrame.durationMs)
            .put("skyboxSource", skyboxFrame.source)
            .put("skyboxExpectedSource", activeSkyboxPlaybackSource)
            .put(
                "skyboxSourceMatched",
                SkyboxSourceIdentity.matchesSource(skyboxFrame.source, activeSkyboxPlaybackSource),
            )
            .put("connectedDeviceCount", BleBridge.connectedSessionCount() + UsbBridge.vrConnectedCount())
            .put("usbOutput", UsbBridge.vrStatusJson())
            .put("bleWritesAccepted", BleBridge.writeAcceptedCount())
            .put("bleWriteFailures", BleBridge.writeFailureCount())
            .toString()
    }

    fun ownsIdleMotion(): Boolean =
        neutralThread?.isAlive == true

    /**
     * Worker loop: each tick reads the selected player's clock, skips SKYBOX frames that no longer
     * belong to the bound playback, samples every script at position minus offset, smooths toward
     * it, adds fill axes derived from one script, and sends either a full frame or only changed
     * axes. It exits when running turns false or the thread is interrupted.
     */
    private fun runLoop(playerId: String, axes: List<AxisScript>, builtinSessionId: Long = 0L) {
        // Values last accepted by a transport, used for delta comparison; separate from
        // lastOutput, which other threads also write.
        val previous = LinkedHashMap<String, Double>()
        var sourceChangeLogged = false
        var previousAt = 0L
        var lastFullAt = 0L
        var writeMaxMs = 0L
        var diagnosticsAt = 0L
        var acceptedFrames = 0L
        var writeTotalMs = 0L
        while (running.get()) {
            val loopStartedAt = SystemClock.elapsedRealtime()
            try {
                val now = System.currentTimeMillis()
                val builtInCycle = playerId == "builtin"
                val skyboxCycle = playerId == "skybox"
                val skyboxFrame = if (skyboxCycle) SkyboxPlaybackClock.snapshot() else null
                val skyboxSourceCycle = skyboxCycle && SkyboxPlaybackClock.usesSourceBridge()
                // Generation and expected source are captured once per tick, so the locked recheck
                // before writing compares against the values sampled here.
                val frameGeneration = if (skyboxCycle) activeSkyboxGeneration else 0L
                val expectedPlaybackSource = if (skyboxCycle) activeSkyboxPlaybackSource else ""
                if (skyboxCycle) {
                    val frame = skyboxFrame!!
                    if (skyboxSourceCycle) reconcileSkyboxClockWatchdog(frameGeneration, frame)
                    // Hold output while the SKYBOX frame belongs to another generation or source.
                    val stale = (skyboxSourceCycle &&
                            (frameGeneration <= 0L || frame.generation != frameGeneration)) ||
                        !frame.active ||
                        !SkyboxSourceIdentity.matchesSource(frame.source, expectedPlaybackSource)
                    // A SKYBOX frame failing these checks sends nothing, and the source change is
                    // logged only once until a valid frame returns.
                    if (stale) {
                        if (frame.source.isNotEmpty() && !sourceChangeLogged) {
                            sourceChangeLogged = true
                            Log.w(TAG, "SKYBOX source changed; previous script output suspended")
                        }
                        Thread.sleep(TICK_MS)
                        continue
                    }
                    sourceChangeLogged = false
                }
                val playing = when {
                    // With a lease, the built-in clock counts as playing only for this session's
                    // token.
                    builtInCycle -> if (builtinSessionId > 0L) {
                        BuiltInVrPlaybackClock.matchesSession(
                            builtinLease.ownerForToken(builtinSessionId),
                        )
                    } else {
                        BuiltInVrPlaybackClock.playing && BuiltInVrPlaybackClock.ready
                    }
                    skyboxCycle -> skyboxFrame!!.playing
                    else -> DeovrRemoteBridge.isPlaying()
                }
                if (playing && !motionPaused) {
                    val timeMs = when {
                        builtInCycle -> BuiltInVrPlaybackClock.position
                        skyboxCycle -> skyboxFrame!!.positionMs
                        else -> DeovrRemoteBridge.getPlaybackTimeMs()
                    }
                    val revision = sharedConfig
                    // Smoothing step: the wall-clock gap since the last sent frame, limited to
                    // 0–50 ms, or TICK_MS before the first frame.
                    val sampleDt = if (previousAt > 0L) (now - previousAt).coerceIn(0L, 50L) else TICK_MS
                    val current = linkedMapOf<String, Double>()
                    for (script in axes) {
                        val settings = motionSettings[script.axis] ?: VrMotionSettings()
                        if (settings.disabled) continue
                        val target = settings.scaleValue(
                            interpolate(script.actions, (timeMs - settings.offsetMs).coerceAtLeast(0L)),
                        )
                        val nearest = lastOutput[script.axis] ?: target
                        current[script.axis] = settings.approachTarget(nearest, target, sampleDt)
                    }
                    val fillAxes = linkedSetOf<String>()
                    if (fillEnabled && axes.isNotEmpty()) {
                        // Fill motion follows the L0 script when present, otherwise the first
                        // parsed script.
                        val source = axes.firstOrNull { item -> item.axis == "L0" } ?: axes.first()
                        for ((axis, profile) in fillProfiles) {
                            // Axes that have their own script are never filled.
                            if (axes.any { item -> item.axis == axis }) continue
                            val settings = motionSettings[axis] ?: VrMotionSettings()
                            if (settings.disabled) continue
                            // Each fill axis samples its source script lagMs earlier.
                            val lagged = interpolate(
                                source.actions,
                                (timeMs - profile.lagMs).coerceAtLeast(0L),
                            )
                            val coupled = VrAxisFillMotion.axisPosition(
                                axis, lagged, fillScales[axis] ?: 0.2,
                                timeMs, fillSeed, profile,
                            )
                            val value = settings.scaleValue(coupled)
                            val nearest = lastOutput[axis] ?: value
                            current[axis] = settings.approachTarget(nearest, value, sampleDt)
                            fillAxes += axis
                        }
                    }
                    var elapsedMs = now - previousAt
                    // Frames go out only once at least TICK_MS has passed since the last send;
                    // shorter ticks only sample. On the first frame previousAt is 0, so the gap is
                    // replaced by TICK_MS.
                    if (elapsedMs >= TICK_MS) {
                        if (previousAt <= 0L) elapsedMs = TICK_MS
                        // A full command is resent every FULL_REFRESH_MS; in between only changed axes go out.
                        val fullDue = lastFullAt <= 0L || now - lastFullAt >= FULL_REFRESH_MS
                        previousAt = now
                        val frame: Map<String, Double> = if (fullDue) {
                            current
                        } else {
                            // Delta frames carry axes never sent or moved by at least
                            // DIRTY_EPSILON.
                            current.filter { (axis, value) ->
                                val sent = previous[axis]
                                sent == null || abs(value - sent) >= DIRTY_EPSILON
                            }
                        }
                        // Duration field: the gap plus 2 ms within 1–9999, so an 11 ms gap gives
                        // 13.
                        val packetIntervalMs = (elapsedMs + ADDITIONAL_INTERVAL_MS).coerceIn(1L, 9_999L).toInt()
                        // Fill axes get a longer duration in inverse proportion to their scale: 13
                        // ms at scale 0.2 gives 65 ms, never below the base interval.
                        val intervals = fillAxes.associateWith { axis ->
                            val fillSpeed = fillScales[axis] ?: 0.2
                            (packetIntervalMs / fillSpeed).toInt().coerceIn(packetIntervalMs, 9_999)
                        }
                        val command = buildAxisCommand(frame, packetIntervalMs, intervals)
                        // A delta frame with nothing changed enough sends nothing.
                        if (command.isEmpty()) {
                            Thread.sleep(TICK_MS)
                            continue
                        }
                        val writeStartedAt = SystemClock.elapsedRealtime()
                        // Liveness, config and SKYBOX source are rechecked under the same lock as the write.
                        val accepted = synchronized(motionGate) {
                            if (!motionPaused && Thread.currentThread() === worker &&
                                running.get() && revision == sharedConfig &&
                                (playerId != "skybox" ||
                                    skyboxFrameStillCurrent(
                                        frameGeneration,
                                        expectedPlaybackSource,
                                        skyboxSourceCycle,
                                    ))
                            ) {
                                val count = BleBridge.broadcastUtf8(command) + UsbBridge.broadcastVrUtf8(command)
                                // Only accepted frames enter lastOutput, so a rejected send does
                                // not move the smoothing base.
                                if (count > 0) recordOutput(frame)
                                count
                            } else {
                                0
                            }
                        }
                        val writeMs = SystemClock.elapsedRealtime() - writeStartedAt
                        if (accepted > 0) {
                            acceptedFrames += 1
                            writeTotalMs += writeMs
                            writeMaxMs = max(writeMaxMs, writeMs)
                        }
                        // previous and lastFullAt advance only on acceptance, so a rejected full
                        // frame is tried again on the next tick.
                        if (accepted > 0) {
                            frame.forEach { (axis, value) -> previous[axis] = value }
                            if (fullDue) lastFullAt = now
                        }
                        // Diagnostics are logged at most once a second, and the counters restart
                        // after each report.
                        if (accepted > 0 && now - diagnosticsAt >= 1_000L) {
                            diagnosticsAt = now
                            Log.i(
                                TAG,
                                "sync output accepted sessions=$accepted timeMs=$timeMs " +
                                    "frames=$acceptedFrames writeAvgMs=${writeTotalMs / acceptedFrames.coerceAtLeast(1)} " +
                                    "writeMaxMs=$writeMaxMs lastIntervalMs=$elapsedMs " +
                                    "bytes=${command.length + 1}",
                            )
                            acceptedFrames = 0L
                            writeMaxMs = 0L
                            writeTotalMs = 0L
                        }
                        // Only ticks whose wall-clock ms fall within the first 10 ms of a 5 s
                        // window log this, so the warning repeats at most about every 5 s.
                        if (accepted <= 0 && now % 5_000L < TICK_MS) {
                            Log.w(TAG, "no SR6 transport accepted command")
                        }
                    }
                }
                val spent = SystemClock.elapsedRealtime() - loopStartedAt
                // Sleeps the rest of the tick, at least 1 ms.
                Thread.sleep((TICK_MS - spent).coerceAtLeast(1L))
            } catch (_: InterruptedException) {
                break
            } catch (e: Exception) {
                Log.w(TAG, "sync tick failed: ${e.message}")
            }
        }
    }

    /**
     * Rechecked under motionGate just before a SKYBOX write: the bound source must be unchanged
     * and a fresh snapshot must be active, playing and from the expected source; with the source
     * bridge the generation must still match too.
     */
    private fun skyboxFrameStillCurrent(
        generation: Long,
        expectedSource: String,
        sourceLease: Boolean,
    ): Boolean {
        if (activeSkyboxPlaybackSource != expectedSource) return false
        val frame = SkyboxPlaybackClock.snapshot()
        return (!sourceLease ||
            (generation > 0L &&
                activeSkyboxGeneration == generation &&
                frame.generation == generation)
            ) &&
            frame.active &&
            frame.playing &&
            SkyboxSourceIdentity.matchesSource(frame.source, expectedSource)
    }

    /**
     * Only trims; case is kept.
     */
    private fun normalizeSourceId(value: String): String = value.trim()

    private const val KEEP_ALIVE_MESSAGE = "VR 播放中，蓝牙设备与脚本保持同步"
}
