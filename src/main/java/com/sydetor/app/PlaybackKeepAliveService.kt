/*
 * Runs a foreground service that keeps playback going while the UI is not in front. On each
 * onCreate or onStartCommand the service promotes itself with an ongoing notification, takes a
 * partial wake lock and a high-performance Wi-Fi lock, and restarts playbackTick on the main
 * looper. While MainActivity reports the UI as inactive, the tick calls
 * MainActivity.postBackgroundPlaybackTick every 25 ms. If promotion fails the service stops
 * itself. onDestroy stops the tick and releases both locks.
 */
package com.sydetor.app

import HashUtil.ForegroundServiceCompat
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.lang.ref.WeakReference
import notification.NotificationChannelRegistry

class PlaybackKeepAliveService : Service() {
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    @JvmField
    var wakeLock: PowerManager.WakeLock? = null
    @JvmField
    var wifiLock: WifiManager.WifiLock? = null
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
        WeakReference(this)
        // Runs before the foreground check, so it happens even if the service then stops.
        MainActivity.appContext = applicationContext
        if (!startForegroundSafely("动作播放中，设备连接保持运行")) {
            stopSelf()
            return
        }
        acquireWakeLock()
        acquireWifiLock()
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
            true
        } catch (err: Throwable) {
            Log.e(TAG, "foreground promotion rejected; playback continues in UI", err)
            false
        }
    }

    companion object {
        private const val TAG = "PlaybackKeepAlive"
        private const val FOREGROUND_NOTIFICATION_ID = 9205
    }
}
