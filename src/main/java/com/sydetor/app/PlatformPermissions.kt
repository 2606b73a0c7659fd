/*
 * Checks and requests the runtime permissions the app needs, reports them as JSON, and turns the
 * asynchronous Android permission dialog into a blocking call. requiredItems picks the permission
 * set for the running API level, and missingPermissions, allRuntimeGranted and statusJson are all
 * built from it. A blocking request stores a CountDownLatch in pendingLatch, posts
 * ActivityCompat.requestPermissions to the main thread, and waits until onRequestPermissionsResult
 * counts the latch down or the timeout passes. offMainBlocking moves that wait off the main
 * thread, whose caller gets the grant state at once. The FromRef entry points get the Activity
 * from MainActivity.activityRef and throw if none is set.
 */
package com.sydetor.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 统一权限管理：整体就绪检测（不发起请求）、分项扫描、一次性批量申请并阻塞等待结果。
 */
object PlatformPermissions {
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private const val REQ_BT = 41001
    private const val REQ_RUNTIME = 41010

    /**
     * One required permission. The id and label are reported in statusJson, and permission is the
     * name that is checked and requested. The id bt_scan maps to BLUETOOTH_SCAN on API 31+ and to
     * ACCESS_FINE_LOCATION below that.
     */
    data class PermItem(val id: String, val label: String, val permission: String)

    /**
     * Latch of the blocking request that is waiting now. Runtime and Bluetooth requests share this
     * single slot. It is volatile because a worker thread writes it and the main thread reads it.
     */
    @Volatile
    private var pendingLatch: CountDownLatch? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 当前 MainActivity 实例；未就绪时抛出异常。 */
    @JvmStatic
    private fun currentActivity(): Activity =
        MainActivity.activityRef?.get() ?: throw IllegalStateException("MainActivity not ready")

    // region 整体状态（只读，不会触发系统弹窗）

    /** 全部运行时权限（含分区存储、通知等）是否已授予——**纯检测，不请求**。 */
    @JvmStatic
    fun allRuntimeGranted(activity: Activity): Boolean = missingPermissions(activity).isEmpty()

    @JvmStatic
    fun isGranted(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** Android 11+ 全文件管理（MANAGE_EXTERNAL_STORAGE）是否已授予。 */
    @JvmStatic
    fun canManageAllFiles(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager() else true

    /** 统一权限状态 JSON：{ allGranted, items:[...], manageAllFiles }。 */
    @JvmStatic
    fun statusJson(activity: Activity): String {
        val out = JSONObject()
        val arr = JSONArray()
        var all = true
        // allGranted is the AND over every item. For example, on API 33 with everything granted
        // except BLUETOOTH_SCAN, five items are written, four of them granted, and allGranted is
        // false. manageAllFiles is reported separately and does not affect allGranted.
        for (item in requiredItems()) {
            val granted = isGranted(activity, item.permission)
            if (!granted) all = false
            arr.put(JSONObject().put("id", item.id).put("label", item.label).put("permission", item.permission).put("granted", granted))
        }
        out.put("allGranted", all)
        out.put("manageAllFiles", canManageAllFiles())
        out.put("items", arr)
        return out.toString()
    }

    // endregion

    // region 批量申请

    /**
     * 一次性申请全部缺失的运行时权限（合并为单次 [ActivityCompat.requestPermissions] 触发系统批量弹窗），
     * 阻塞直到 [onRequestPermissionsResult] 收到结果或超时，返回是否已全部授予。
     */
    @JvmStatic
    fun requestAllSync(activity: Activity, timeoutSec: Long = 180L): Boolean = offMainBlocking({ allRuntimeGranted(activity) }) {
        // Returns without any dialog when nothing is missing.
        if (allRuntimeGranted(activity)) return@offMainBlocking true
        val missing = missingPermissions(activity)
        if (missing.isEmpty()) return@offMainBlocking true
        val latch = CountDownLatch(1)
        // The latch is set before the dialog is requested, so a fast result still finds it.
        pendingLatch = latch
        // requestPermissions is posted to the UI thread because, when called from the main thread,
        // this block runs on offMainBlocking's worker.
        runOnMain {
            ActivityCompat.requestPermissions(
                activity,
                missing.toTypedArray(),
                REQ_RUNTIME,
            )
        }
        latch.await(timeoutSec, TimeUnit.SECONDS)
        pendingLatch = null
        // Grant state is re-read after the wait, so a partial grant or a timed-out dialog gives
        // false.
        allRuntimeGranted(activity)
    }

    /**
     * Non-blocking variant. It asks only for the Bluetooth permissions still missing, returns
     * false at once, and does not wait for the result.
     */
    @JvmStatic
    fun ensureBluetooth(activity: Activity): Boolean {
        val pending = bluetoothPermissionsNeedingGrant(activity)
        if (pending.isEmpty()) return true
        runOnMain {
            ActivityCompat.requestPermissions(activity, pending.toTypedArray(), REQ_BT)
        }
        return false
    }

    /**
     * 阻塞版：仅蓝牙缺失时弹窗并等结果。
     */
    @JvmStatic
    fun ensureBluetoothSync(activity: Activity, timeoutSec: Long = 30L): Boolean {
        // Checked on the calling thread first, so the already-granted case starts no worker
        // thread.
        if (hasBluetoothReady(activity)) return true
        return offMainBlocking({ hasBluetoothReady(activity) }) {
            if (hasBluetoothReady(activity)) return@offMainBlocking true
            val pending = bluetoothPermissionsNeedingGrant(activity)
            if (pending.isEmpty()) return@offMainBlocking true
            val latch = CountDownLatch(1)
            pendingLatch = latch
            runOnMain {
                ActivityCompat.requestPermissions(activity, pending.toTypedArray(), REQ_BT)
            }
            latch.await(timeoutSec, TimeUnit.SECONDS)
            pendingLatch = null
            hasBluetoothReady(activity)
        }
    }

    /**
     * Returns true only if the UsbManager already has permission for this device. Otherwise it
     * asks the system through a broadcast PendingIntent and returns false without waiting for the
     * reply.
     */
    @JvmStatic
    fun ensureUsbForDevice(activity: Activity, device: UsbDevice): Boolean {
        val um = activity.getSystemService(UsbManager::class.java) ?: return false
        if (um.hasPermission(device)) return true
        runOnMain {
            val intent = Intent(UsbPermissionReceiver.ACTION)
            val pi = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            um.requestPermission(device, pi)
        }
        return false
    }

    /**
     * Releases the waiting blocking request for either of this object's request codes and clears
     * the slot. Grant results are not passed in, because waiters re-read the grant state
     * themselves.
     */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int) {
        if (requestCode != REQ_BT && requestCode != REQ_RUNTIME) return
        pendingLatch?.countDown()
        pendingLatch = null
    }

    // endregion

    // region 内部辅助

    @JvmStatic
    private fun bluetoothPermissionsNeedingGrant(activity: Activity): List<String> {
        // API 31+ needs both BLUETOOTH_CONNECT and BLUETOOTH_SCAN; older levels check fine
        // location instead.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return perms.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Below API 31 there is no separate connect permission, so it counts as held.
     */
    @JvmStatic
    fun hasBluetoothConnect(activity: Activity): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isGranted(activity, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            true
        }

    @JvmStatic
    fun hasBluetoothScan(activity: Activity): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isGranted(activity, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        }

    @JvmStatic
    fun hasBluetoothReady(activity: Activity): Boolean =
        hasBluetoothConnect(activity) && hasBluetoothScan(activity)

    /** 在主线程调用时转到后台线程执行、立即返回 onMain 的结果，否则直接执行。 */
    @JvmStatic
    private fun <T : Any> offMainBlocking(
        onMain: () -> T,
        block: () -> T,
    ): T {
        // Off the main thread the block runs inline. On the main thread it runs on a daemon worker
        // and the caller gets onMain's answer at once: the block's request and its result both
        // need the main thread, which a wait here would hold.
        if (Looper.myLooper() != Looper.getMainLooper()) return block()
        Thread { block() }.apply { isDaemon = true }.start()
        return onMain()
    }

    /** 运行时权限全集（按 API 级别不适用的跳过）。 */
    @JvmStatic
    fun requiredItems(): List<PermItem> {
        val out = mutableListOf<PermItem>()
        // For example, API 33 yields five items, API 30 yields two (read storage and fine
        // location), and API 28 yields three, adding write storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            out += PermItem("read_media_video", "读取相册/视频", Manifest.permission.READ_MEDIA_VIDEO)
            out += PermItem("read_media_images", "读取图片", Manifest.permission.READ_MEDIA_IMAGES)
            out += PermItem("post_notifications", "VR 后台运行通知", Manifest.permission.POST_NOTIFICATIONS)
        } else {
            out += PermItem("read_storage", "读取存储空间", Manifest.permission.READ_EXTERNAL_STORAGE)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                out += PermItem("write_storage", "写入存储空间", Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            out += PermItem("bt_connect", "蓝牙连接", Manifest.permission.BLUETOOTH_CONNECT)
            out += PermItem("bt_scan", "蓝牙扫描", Manifest.permission.BLUETOOTH_SCAN)
        } else {
            out += PermItem("bt_scan", "蓝牙扫描", Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return out
    }

    @JvmStatic
    fun missingPermissions(activity: Activity): List<String> =
        requiredItems().map { it.permission }.filterNot { isGranted(activity, it) }

    @JvmStatic
    private fun runOnMain(block: () -> Unit) {
        // Runs inline when already on the main thread; otherwise the block is queued and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * The main-thread task of a blocking request: runs the block, e.g. the requestPermissions call
     * that runOnMain posts.
     */
    fun runOnMainBlockingLambda(block: () -> Unit) = block()

    // endregion

    // region 设置跳转

    @JvmStatic
    fun openAppSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * On API 30+ it tries the all-files-access screen for this app. If starting it throws, or on
     * older levels, it falls back to the app details page.
     */
    @JvmStatic
    fun openManageAllFilesSettings(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivity(intent)
                return
            } catch (_: Throwable) { }
        }
        openAppSettings(activity)
    }

    // endregion

    // region 基于当前 Activity 的入口

    /** 统一权限就绪汇总。 */
    @JvmStatic
    fun statusJsonFromRef(): String = statusJson(currentActivity())

    /** 一次性申请全部缺失的运行时权限；阻塞至完成，返回是否整体授予。 */
    @JvmStatic
    fun requestAllSyncFromRef(): Boolean = requestAllSync(currentActivity())

    @JvmStatic
    fun openManageAllFilesFromRef() = openManageAllFilesSettings(currentActivity())

    @JvmStatic
    fun openAppSettingsFromRef() = openAppSettings(currentActivity())

    // endregion
}
