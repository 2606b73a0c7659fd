/*
 * Runs a foreground service that keeps playback going while the UI is not in front. On each
 * onCreate or onStartCommand the service promotes itself with an ongoing notification, takes a
 * partial wake lock and a high-performance Wi-Fi lock, and restarts playbackTick on the main
 * looper. While MainActivity reports the UI as inactive, the tick calls
 * MainActivity.postBackgroundPlaybackTick every 25 ms. If promotion fails the service stops
 * itself. onDestroy stops the tick and releases both locks. The companion is the API the rest of
 * the app uses: start requests with a notification label, keep-alive owners, stop when idle and a
 * bounded wait for the foreground state. Each instance also starts the local video HTTP server
 * once, on a worker thread.
 */
package com.sydetor.app

import HashUtil.ForegroundServiceCompat
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import notification.NotificationChannelRegistry

class PlaybackKeepAliveService : Service() {
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    @JvmField
    var wakeLock: PowerManager.WakeLock? = null
    @JvmField
    var wifiLock: WifiManager.WifiLock? = null
    /** True while this instance is promoted to the foreground; read by awaitForeground. */
    @Volatile
    @JvmField
    var foreground = false
    /** Set when the HTTP server bootstrap is started; DispatchRunnable clears it on failure. */
    @JvmField
    val httpBootstrapStarted = AtomicBoolean(false)
    /**
     * Reschedules itself on every run, so it keeps firing until removeCallbacks is called. Only
     * the call into MainActivity depends on UI state.
     */
    @JvmField
    val playbackTick = object : Runnable {
        override fun run() {
            if (!MainActivity.isUiForeground()) {
                MainActivity.postBackgroundPlaybackTick(System.currentTimeMillis(), false)
            }
            handler.postDelayed(this, 25L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instanceRef = WeakReference(this)
        // Runs before the foreground check, so it happens even if the service then stops.
        MainActivity.appContext = applicationContext
        if (!startForegroundSafely("动作播放中，设备连接保持运行")) {
            stopSelf()
            return
        }
        acquireWakeLock()
        acquireWifiLock()
        startHttpBootstrap()
        // Removing first keeps an already scheduled tick from running twice; onStartCommand
        // repeats the same sequence.
        handler.removeCallbacks(playbackTick)
        handler.post(playbackTick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or blank label extra falls back to the default notification text.
        val label = intent?.getStringExtra("label")
            ?.takeIf { it.isNotBlank() }
            ?: "动作播放中，设备连接保持运行"
        if (!startForegroundSafely(label)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        acquireWakeLock()
        acquireWifiLock()
        startHttpBootstrap()
        handler.removeCallbacks(playbackTick)
        handler.post(playbackTick)
        // START_STICKY asks the system to recreate the service if it is killed; a failed promotion
        // returns START_NOT_STICKY instead.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "UI task moved to background; playback service remains active")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        foreground = false
        handler.removeCallbacks(playbackTick)
        try {
            // Each lock is released only if held. Errors are swallowed so the next release and
            // super.onDestroy still run.
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (_: Throwable) {
        }
        wifiLock = null
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Throwable) {
        }
        wakeLock = null
        super.onDestroy()
    }

    fun acquireWakeLock() {
        try {
            // The lock is not reference-counted and has no timeout, so repeated calls keep one
            // lock and the single release in onDestroy frees it. If PowerManager is absent,
            // wakeLock stays null and no error is raised.
            if (wakeLock?.isHeld == true) return
            wakeLock = (getSystemService(POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "SydeTor:Playback",
                )
                ?.apply { setReferenceCounted(false); acquire() }
        } catch (err: Throwable) {
            Log.w(TAG, "playback wake lock unavailable", err)
        }
    }

    /**
     * 申请 WIFI_MODE_FULL_HIGH_PERF 锁，让 WiFi 在后台保持高性能状态。
     */
    fun acquireWifiLock() {
        try {
            if (wifiLock?.isHeld == true) return
            wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager)
                ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SydeTor:IntifaceRelay")
                ?.apply { setReferenceCounted(false); acquire() }
        } catch (err: Throwable) {
            Log.w(TAG, "wifi performance lock unavailable", err)
        }
    }

    /**
     * Starts the local video HTTP server on a daemon worker, once per instance; a failed start
     * clears the flag, so the next start command tries again.
     */
    fun startHttpBootstrap() {
        if (httpBootstrapStarted.compareAndSet(false, true)) {
            Thread(DispatchRunnable(4, this), "VrHttpBootstrap").apply { isDaemon = true }.start()
        }
    }

    fun buildNotification(label: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            // On API 26+ the channel is created only when findChannel finds none, so later
            // notifications reuse it.
            if (manager != null && NotificationChannelRegistry.findChannel(manager) == null) {
                NotificationChannelRegistry.ensureInit()
                NotificationChannelRegistry.createChannel().also(NotificationChannelRegistry::setChannelDefaults).also(NotificationChannelRegistry::applyChannelSettings).also(manager::createNotificationChannel)
            }
        }
        // Tapping the notification brings the existing MainActivity forward instead of stacking a
        // new one.
        val launchIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelRegistry.createBuilder(this)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("机械纪元后台运行")
            .setContentText(label)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Promotes this service to the foreground; returns false if the system rejects the promotion.
     */
    fun startForegroundSafely(label: String): Boolean {
        // Any exception from building the notification or from startForeground is logged and
        // turned into false, and both callers then stop the service.
        return try {
            val notification = buildNotification(label)
            // API 29+ goes through ForegroundServiceCompat; older levels call startForeground with
            // the fixed notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceCompat.startForeground(this, notification)
            } else {
                @Suppress("DEPRECATION")
                startForeground(FOREGROUND_NOTIFICATION_ID, notification)
            }
            foreground = true
            true
        } catch (err: Throwable) {
            Log.e(TAG, "foreground promotion rejected; playback continues in UI", err)
            false
        }
    }

    companion object {
        private const val TAG = "PlaybackKeepAlive"
        private const val FOREGROUND_NOTIFICATION_ID = 9205
        /** Owners such as "skybox-playback:3" that keep the service up while no device is connected. */
        private val registry = VrKeepAliveOwners()
        @Volatile private var instanceRef: WeakReference<PlaybackKeepAliveService>? = null
        /** Reason the last start request or foreground wait failed; empty after a success. */
        @Volatile
        @JvmStatic
        var lastError = ""

        /**
         * Asks for the service to run in the foreground with label as its notification text (a
         * blank label shows the default text). Returns false, with lastError set, when the system
         * refuses the start.
         */
        @JvmStatic
        fun startForegroundRequest(ctx: Context, label: String): Boolean {
            return try {
                val intent = Intent(ctx, PlaybackKeepAliveService::class.java).putExtra("label", label)
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
                lastError = if (started == null) "keep-alive service not found" else ""
                started != null
            } catch (err: Throwable) {
                lastError = err.message ?: err.javaClass.simpleName
                Log.w(TAG, "keep-alive start rejected", err)
                false
            }
        }

        /** Adds an owner and starts the service; the owner is dropped again if the start fails. */
        @JvmStatic
        fun registerOwner(ctx: Context, owner: String): Boolean {
            registry.owners[owner] = System.currentTimeMillis()
            if (startForegroundRequest(ctx, "")) return true
            registry.owners.remove(owner)
            return false
        }

        @JvmStatic
        fun releaseOwner(ctx: Context, owner: String) {
            registry.owners.remove(owner)
            stopIfIdle(ctx)
        }

        /**
         * Stops the service only when no owner holds it, no BLE or USB device session is connected
         * and no enhancer reports a connection.
         */
        @JvmStatic
        fun stopIfIdle(ctx: Context) {
            if (registry.owners.isNotEmpty()) return
            if (BleBridge.connectedSessionCount() + UsbBridge.vrConnectedCount() > 0) return
            if (QuestControlBridge.hasConnectedEnhancer()) return
            ctx.stopService(Intent(ctx, PlaybackKeepAliveService::class.java))
        }

        /**
         * Requests the service if it is not in the foreground yet and waits up to 3 s for it. The
         * service is created on the main looper, so a main-thread caller gets the state at once.
         */
        @JvmStatic
        fun awaitForeground(ctx: Context): Boolean {
            if (instanceRef?.get()?.foreground == true) return true
            if (!startForegroundRequest(ctx, "")) return false
            if (Looper.myLooper() != Looper.getMainLooper()) {
                repeat(150) {
                    if (instanceRef?.get()?.foreground == true) return true
                    Thread.sleep(20L)
                }
            }
            if (instanceRef?.get()?.foreground == true) return true
            lastError = "keep-alive service not in the foreground"
            return false
        }
    }
}
