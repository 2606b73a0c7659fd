/*
 * Keeps a table of open Bluetooth links keyed by integer handles and moves bytes over them, either
 * through a Classic RFCOMM serial socket or through a BLE GATT connection. Callers list or scan
 * for devices, call connect to get a handle, then use that handle with read, write and close; read
 * and write return -1 for an unknown or failed handle. connect reuses a session that already
 * exists for the address; otherwise it picks SPP or BLE from a name hint and the device type, and
 * falls back to the other transport. On BLE the GATT callback fills in the session: it picks the
 * TX characteristic, sets up notify, records write completions and queues incoming notification
 * bytes for read to drain. Scan start and stop, connectGatt and GATT close are posted to the main
 * looper, while the calling thread blocks on a latch; while connect itself waits on the main
 * thread, its worker opens and closes the GATT link instead.
 */
package com.sydetor.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * BLE GATT + Classic SPP bridge.
 * connect() returns a session handle used by read / write / close.
 */
@SuppressLint("MissingPermission")
object BleBridge {
    private const val TAG = "BleBridge"
    /**
     * Scan start and stop, connectGatt and GATT close are all posted through this handler, so they
     * run on the main looper while the caller waits on a latch (connectGatt and close only while
     * connect is not waiting on that looper).
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** Classic Bluetooth Serial Port Profile. */
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    /** Nordic UART service. */
    val UART_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * The central writes to this characteristic. Its paired notify characteristic below is the
     * first choice for RX on this service.
     */
    val UART_TX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val UART_RX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    /** HM-10 兼容 FFE0/FFE1。 */
    private val HM10_SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    /**
     * Serves as both write and notify characteristic. findUartRxCharacteristic checks it first for
     * RX whether TX is FFE1 or FFE2.
     */
    private val HM10_CHAR: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
    /** FFE2 write characteristic, tried alongside FFE1. */
    private val D30_WRITE_CHAR: UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
    /** Legacy DK endpoint 000000FE (write and notify on the same characteristic). */
    internal val LEGACY_00FE_CHAR: UUID = UUID.fromString("000000fe-0000-1000-8000-00805f9b34fb")
    /** ME service/char (write and notify on the same characteristic). */
    internal val ME_SERVICE: UUID = UUID.fromString("4fafc201-1fb5-459e-8fcc-c5c9c331914b")
    /**
     * Used as TX and RX at once. findUartRxCharacteristic returns the TX characteristic itself
     * when it can notify.
     */
    internal val ME_CHAR: UUID = UUID.fromString("beb5483e-36e1-4688-b7f5-ea07361b26a8")
    /** Min payload before ATT_MTU negotiation (23 - 3 ATT header). */
    private const val DEFAULT_ATT_PAYLOAD = 20
    /** BLE advertised name prefix。空 = 不按名字 prefix 过滤。 */
    private const val DEFAULT_BLE_NAME_PREFIX = ""
    /** Client Characteristic Configuration (enable notify on RX). */
    internal val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * Open sessions by handle. It is a concurrent map because read, write, close and broadcastUtf8
     * run on caller threads while connectWorker adds entries.
     */
    val sessions = ConcurrentHashMap<Int, Session>()
    /**
     * Address set used by broadcastUtf8. It starts empty, so no session receives broadcasts until
     * setVrSr6Addresses is called.
     */
    private val vrRoutes = QuestDeviceRoutes().apply { routes = emptySet() }
    /**
     * Handles start at 1000 and only grow. Every BLE attempt uses up a number, even one that
     * fails. It is only incremented inside connectWorker or in connectBleGatt called from it, and
     * connectWorker is synchronized, so two connects never get the same handle.
     */
    private var nextHandle = 1000
    /** address → (广播名, 记录时间);最多保留 256 条,最旧的先丢。 */
    private val observedNames = LinkedHashMap<String, Pair<String, Long>>()
    /**
     * Counts whole BLE frames: accepted once writeChunkedLocked returns a non-negative total, failed
     * when it returns a negative one. Classic writes and frames that throw leave both counters
     * unchanged.
     */
    private val acceptedWriteCount = AtomicInteger(0)
    private val failedWriteCount = AtomicInteger(0)
    /**
     * True while connect waits on the main thread. A connectGatt or GATT close posted there would
     * run only after that wait, so the connect's thread runs them itself meanwhile.
     */
    @Volatile private var mainThreadWaiting = false

    /**
     * One open link. Classic holds an already connected socket and its streams. Ble is created
     * empty and filled in later by the GATT callback, so its fields change after the session is
     * already in the map.
     */
    sealed class Session {
        data class Classic(
            val socket: BluetoothSocket,
            val output: OutputStream,
            val input: InputStream,
        ) : Session()

        // ready becomes true only when onServicesDiscovered finds a writable TX. It becomes false
        // on disconnect, on a notify-setup failure or on any failed chunk, and from then on
        // bleWriteChunk refuses writes until the session is closed. notifySetupLatch, notified and
        // notificationStatus track the CCCD write. pendingWriteLatch and pendingWriteStatus carry
        // each onCharacteristicWrite result back to bleWriteChunk.
        data class Ble(
            var gatt: BluetoothGatt? = null,
            var txCharacteristic: BluetoothGattCharacteristic? = null,
            val ready: AtomicBoolean = AtomicBoolean(false),
            var attPayloadMax: Int = DEFAULT_ATT_PAYLOAD,
            var txUuid: String = "",
            var transportFamily: String = "unresolved",
            var notifyUuid: String = "",
            var preferNoResponse: Boolean = true,
            @Volatile var notifySetupLatch: CountDownLatch? = null,
            @Volatile var notified: Boolean = false,
            @Volatile var notificationStatus: Int? = null,
            var loggedWriteMode: Boolean = false,
            /** Serializes chunk writes so only one GATT write is in flight. */
            val writeLock: Any = Any(),
            @Volatile var pendingWriteLatch: CountDownLatch? = null,
            val pendingWriteStatus: AtomicInteger = AtomicInteger(BluetoothGatt.GATT_FAILURE),
            /** RX 字节流 — BLE notify 数据灌进来, 通过 read(handle, buf) 拉走 */
            val incoming: ConcurrentLinkedQueue<Byte> = ConcurrentLinkedQueue<Byte>(),
            /** Link state kept by BleGattCallback: set on CONNECTED, which also clears linkLost. */
            @Volatile var gattConnected: Boolean = false,
            @Volatile var linkLost: Boolean = false,
            /** Set once the session is closed, so a queued GattReconnectRunnable does nothing. */
            val closed: AtomicBoolean = AtomicBoolean(false),
        ) : Session()
    }

    /**
     * Called by the VR player before any playback: keeps the application context for the adapter
     * lookup when the main activity has not set one. Repeated calls change nothing.
     */
    fun start(context: Context) {
        if (MainActivity.appContext == null) MainActivity.appContext = context.applicationContext
    }

    fun hasSessions(): Boolean = sessions.isNotEmpty()

    /**
     * Builds one JSON entry per session whose remote device is known. A Ble session whose gatt is
     * still null is skipped through return@runCatching, and an exception for one session drops
     * only that entry.
     */
    fun liveSessions(): List<JSONObject> {
        val list = ArrayList<JSONObject>()
        for ((h, s) in sessions) {
            runCatching {
                val dev = when (s) {
                    is Session.Classic -> s.socket.remoteDevice
                    is Session.Ble -> s.gatt?.device
                } ?: return@runCatching
                val addr = dev.address
                // Falls back to the address when the system has no cached name.
                val name = dev.name ?: dev.address
                // Readiness follows the same rule as connectedSessionCount: socket state for
                // Classic, the ready flag for Ble.
                val ready = when (s) {
                    is Session.Classic -> s.socket.isConnected
                    is Session.Ble -> s.ready.get()
                }
                // The id replaces address separators with underscores, so AA:BB:CC:DD:EE:FF
                // becomes bt_AA_BB_CC_DD_EE_FF.
                list.add(
                    JSONObject()
                        .put("id", "bt_" + addr.replace(':', '_').replace('-', '_'))
                        .put("address", dev.address)
                        .put("name", name)
                        .put("type", if (s is Session.Classic) "spp" else "ble")
                        .put("sessionHandle", h)
                        .put("ready", ready),
                )
            }
        }
        return list
    }

    /**
     * VR / SR6 地址登记 — broadcastUtf8 只写到这些地址的连接。
     * 地址统一成大写冒号格式,不合格的丢弃。
     */
    fun setVrSr6Addresses(addresses: Collection<String>) {
        // Example: " aa-bb-cc-dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF" and is kept. A five-byte or
        // non-hex entry fails the regex and is dropped. Duplicates collapse into one entry of the
        // set.
        val normalized = addresses
            .map { it.trim().replace('-', ':').uppercase(Locale.ROOT) }
            .filter { Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}").matches(it) }
            .toSet()
        // Replaces the whole set, so passing an empty collection turns broadcasting off.
        vrRoutes.routes = normalized
    }

    /**
     * Normalizes the session address the same way as setVrSr6Addresses so the lookup matches. A
     * Ble session without gatt yields an empty string, which is never in the set because every
     * stored entry passed the address regex. Any exception counts as not routed.
     */
    private fun isVrSr6(session: Session): Boolean {
        return try {
            val addr = when (session) {
                is Session.Classic -> session.socket.remoteDevice.address
                is Session.Ble -> session.gatt?.device?.address ?: ""
            }
            vrRoutes.routes.orEmpty().contains(addr.trim().replace('-', ':').uppercase(Locale.ROOT))
        } catch (_: Throwable) { false }
    }

    /**
     * VR / SR6 广播 — 把同一包数据写到所有匹配 setVrSr6Addresses 注册的连接。
     * 返回成功广播数量;0 = 没注册或全失败。
     */
    @JvmStatic
    fun broadcastUtf8(command: String): Int {
        // A blank command sends nothing. Otherwise the trimmed text gets exactly one newline
        // terminator, so " abc " is sent as the UTF-8 bytes of "abc\n".
        val text = command.trim()
        if (text.isEmpty()) return 0
        val payload = (text + "\n").toByteArray(Charsets.UTF_8)
        var sent = 0
        // Iterates over a snapshot of the keys and re-reads each entry, because close can remove
        // sessions at the same time; a removed handle is skipped.
        for (h in sessions.keys.toList()) {
            val s = sessions[h] ?: continue
            if (!isVrSr6(s)) continue
            // A session counts only when write returns a positive byte count. A failure on one
            // session does not stop the others.
            if (write(h, payload) > 0) sent++
        }
        return sent
    }

    @JvmStatic
    fun connectedSessionCount(): Int {
        // Counts Classic sockets that report connected plus BLE sessions whose ready flag is set.
        // A BLE session that lost its link but was not closed is not counted.
        return sessions.values.count { s ->
            when (s) {
                is Session.Classic -> s.socket.isConnected
                is Session.Ble -> s.ready.get()
            }
        }
    }

    @JvmStatic
    fun writeAcceptedCount(): Int = acceptedWriteCount.get()

    @JvmStatic
    fun writeFailureCount(): Int = failedWriteCount.get()

    @JvmStatic
    fun read(handle: Int, buffer: ByteArray): Int {
        // Never blocks. Returns 0 for an empty buffer or when no data is pending, the number of
        // bytes copied otherwise, and -1 for an unknown handle or a stream error.
        if (buffer.isEmpty()) return 0
        return try {
            val s = sessions[handle] ?: return -1
            when (s) {
                is Session.Classic -> {
                    // Reads at most what available() reports, so the Classic path does not wait.
                    // With 10 bytes pending and a 4-byte buffer it returns 4 and leaves 6.
                    val available = s.input.available().coerceAtLeast(0)
                    if (available == 0) 0 else s.input.read(buffer, 0, minOf(buffer.size, available)).coerceAtLeast(0)
                }
                is Session.Ble -> {
                    // Drains queued notification bytes in arrival order until the buffer is full
                    // or the queue is empty.
                    var off = 0
                    while (off < buffer.size) {
                        val b = s.incoming.poll() ?: break
                        buffer[off++] = b
                    }
                    off  // 0 = 暂时没数据
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "read failed handle=$handle", e)
            -1
        }
    }

    /** BLE notify 收到的字节灌进 incoming 队列. */
    internal fun appendIncoming(session: Session.Ble, bytes: ByteArray?) {
        // Null or empty notifications are ignored. Each byte is queued on its own, so read can
        // split one notification across several buffers.
        if (bytes == null || bytes.isEmpty()) return
        for (b in bytes) session.incoming.offer(b)
    }

    /**
     * Decides whether writes may go ahead, given the state of the CCCD setup. With no latch set,
     * because there was nothing to enable or the wait already finished and was cleared, only ready
     * decides. A latch not released within timeoutMs marks the session failed. Once any
     * non-success notify status has been recorded, ready is cleared and false is returned.
     */
    private fun awaitRxNotifyReady(session: Session.Ble, timeoutMs: Long): Boolean {
        val latch = session.notifySetupLatch
        if (latch != null && !latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            session.notificationStatus = BluetoothGatt.GATT_FAILURE
            session.ready.set(false)
            Log.w(TAG, "BLE notification setup timed out; transport/TX held")
            return false
        }
        if (session.notificationStatus != null && !session.notified) {
            session.ready.set(false)
            return false
        }
        return session.ready.get()
    }

    /** Best-effort: detect hardware family from device name (DK / ZX-D24 / ZX-D30). */
    internal fun bleHardwareFamily(deviceName: String?): String? {
        // Patterns are checked in order, so any name containing "dk" in any case wins before the
        // ZX patterns. A null name matches nothing and yields null. Example: "D24SP_0A1B2C" gives
        // "zx-d24" and "ZX-D30LE_1a2b3c" gives "zx-d30".
        val n = deviceName ?: ""
        return when {
            Regex("(?i)dk").containsMatchIn(n) -> "dk-00fe"
            // [zx-]d24[le|sp]_ + 6 位十六进制,前后不能紧挨字母数字,
            // 避免误匹配"abcD24_xxx"中的子串
            Regex("(?i)(?:^|[^a-z0-9])(?:zx-)?d24(?:le|sp)?_[0-9a-f]{6}(?:$|[^a-z0-9])").containsMatchIn(n) -> "zx-d24"
            Regex("(?i)(?:^|[^a-z0-9])(?:zx-)?d30(?:le|sp)?_[0-9a-f]{6}(?:$|[^a-z0-9])").containsMatchIn(n) -> "zx-d30"
            else -> null
        }
    }

    /** 30s 内扫描到的广播名优先,否则用系统缓存名。 */
    private fun actualDeviceName(dev: BluetoothDevice): String = synchronized(observedNames) {
        // Uses a name seen in a scan only if it is at most 30 s old; the range test also rejects a
        // negative age. This method shares the table's lock with rememberObservedName, not the
        // object monitor that connectWorker holds while it waits on the main thread.
        val observed = observedNames[dev.address]
        if (observed != null) {
            val (name, seenAt) = observed
            val age = SystemClock.elapsedRealtime() - seenAt
            if (age in 0L..30000L) return name
        }
        // Otherwise uses the system cached name, trimmed, or an empty string when there is none.
        return dev.name?.trim() ?: ""
    }

    internal fun rememberObservedName(address: String, name: String): Unit = synchronized(observedNames) {
        // A blank name is not stored, so an earlier non-blank name for the address survives.
        if (name.isBlank()) return
        // Removing before reinserting moves the address to the end of the insertion order.
        // keys.first() is then the least recently seen entry, which the 256-entry cap evicts
        // first.
        observedNames.remove(address)
        observedNames[address] = name to SystemClock.elapsedRealtime()
        while (observedNames.size > 256) {
            observedNames.remove(observedNames.keys.first())
        }
    }

    /**
     * id and address both hold the raw address; name falls back to the address. Scan results also
     * report the cached name here, not the advertised one.
     */
    internal fun deviceJson(dev: BluetoothDevice): JSONObject {
        val json = JSONObject()
        json.put("id", dev.address)
        json.put("address", dev.address)
        json.put("name", dev.name ?: dev.address)
        return json
    }

    /** DKSJ-OSR6 双模: 名字后缀 (不分大小写) 直接给出 transport。 */
    private fun dkSjTransport(name: String): String? {
        // Only ASCII a to z are uppercased. For example, " dksj-osr6-ble " gives "ble", and any
        // other name returns null, leaving the choice to connectWorker.
        val upper = name.trim()
            .map { if (it in 'a'..'z') it.uppercaseChar() else it }
            .joinToString("")
        return when (upper) {
            "DKSJ-OSR6-SPP" -> "spp"
            "DKSJ-OSR6-BLE" -> "ble"
            else -> null
        }
    }

    @JvmStatic
    fun listDevicesJson(): String {
        // Returns bonded devices only and does not scan. A missing adapter, activity or permission
        // yields an empty array rather than an error object. With the empty default prefix, every
        // bonded device is listed.
        return try {
            val arr = JSONArray()
            val adapter = getAdapter() ?: return arr.toString()
            val activity = MainActivity.activityRef?.get() ?: return arr.toString()
            if (!PlatformPermissions.hasBluetoothReady(activity)) {
                return arr.toString()
            }
            adapter.cancelDiscovery()
            val prefix = DEFAULT_BLE_NAME_PREFIX.trim()
            for (device in adapter.bondedDevices) {
                if (prefix.isEmpty() || (device.name?.trim() ?: "").contains(prefix)) {
                    arr.put(deviceJson(device))
                }
            }
            arr.toString()
        } catch (e: Exception) {
            Log.e(TAG, "listDevicesJson failed", e)
            "[]"
        }
    }

    @JvmStatic
    fun scanDevicesJson(timeoutSec: Int, namePrefix: String): String {
        // 主线程调用时 latch.await 会卡死 UI,直接返回错误。
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return scanError("BLE_UI_THREAD", "扫描未启动，请重新扫描")
        }
        return scanDevicesJsonWorker(timeoutSec, namePrefix)
    }

    /**
     * 实际扫描入口 — 带完整权限/扫描/错误恢复逻辑。
     */
    private fun scanDevicesJsonWorker(timeoutSec: Int, namePrefix: String): String {
        // Returns either a JSON array of device objects or a scanError object, so callers tell
        // them apart by the top-level JSON type. Bonded devices that match the prefix are included
        // even when they are not advertising.
        return try {
            val arr = JSONArray()
            val adapter = getAdapter() ?: return scanError("BLE_NO_ADAPTER", "系统蓝牙适配器不可用")
            val activity = MainActivity.activityRef?.get() ?: return scanError("BLE_NO_ACTIVITY", "请返回应用前台再扫描")
            // A denial returns an error that names the permission group by API level: nearby
            // devices on 31 and above, location below that.
            if (!PlatformPermissions.ensureBluetoothSync(activity, 30L)) {
                val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "附近设备" else "位置信息"
                return scanError("BLE_PERMISSION", "请在系统设置中允许机械纪元使用“$perm”权限，再点扫描")
            }
            if (!adapter.isEnabled) {
                return scanError("BLE_DISABLED", "手机蓝牙已关闭，请打开后再扫描")
            }

            val prefix = namePrefix.trim()
            // Keyed by address, so a device that is bonded and also advertising, or that is
            // advertised many times, appears once. A later scan result replaces the bonded entry.
            val found = ConcurrentHashMap<String, JSONObject>()
            adapter.cancelDiscovery()

            for (device in adapter.bondedDevices) {
                if (prefix.isEmpty() || (device.name?.trim() ?: "").contains(prefix)) {
                    found[device.address] = deviceJson(device)
                }
            }

            val scanner = adapter.bluetoothLeScanner
                ?: return scanError("BLE_NO_SCANNER", "系统蓝牙扫描服务暂未就绪，请稍后再扫")

            val failure = AtomicReference<String?>(null)
            val foundDeviceAddrs = ConcurrentHashMap<String, JSONObject>()
            val latch = CountDownLatch(1)
            // Clamps the scan window to 3 to 20 s. For example, 0 becomes 3000 ms and 60 becomes
            // 20000 ms.
            val cappedMs = 1000L * timeoutSec.coerceIn(3, 20)
            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val device = result.device
                    // Prefers the advertised name from the scan record over the cached one. The
                    // prefix test uses this name, while deviceJson still reports the cached name.
                    val name = (result.scanRecord?.deviceName ?: device.name ?: "").trim()
                    // Lets actualDeviceName hand this advertised name to a connect made within 30
                    // s, for the DKSJ transport hint and the hardware family.
                    rememberObservedName(device.address, name)
                    val json = deviceJson(device)
                    foundDeviceAddrs[device.address] = json
                    if (prefix.isEmpty() || name.contains(prefix)) {
                        found[device.address] = json
                    }
                }

                // Stores the error code and releases the waiting thread at once.
                override fun onScanFailed(errorCode: Int) {
                    failure.set(scanError("BLE_SCAN_FAILED", "扫描失败：$errorCode"))
                    latch.countDown()
                }
            }

            // startScan and the delayed stop both run on the main looper. The delayed stop is what
            // normally releases the latch after cappedMs.
            mainHandler.post {
                try {
                    val settings = ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                        .build()
                    // A null filter list delivers every advertisement; prefix filtering happens in
                    // the callback.
                    scanner.startScan(null, settings, callback)
                    mainHandler.postDelayed({ stopScanAndCountDown(scanner, callback, latch) }, cappedMs)
                } catch (e: Exception) {
                    failure.set(scanError("BLE_SCAN_START", "启动扫描失败：${e.javaClass.simpleName}"))
                    Log.e(TAG, "startScan failed", e)
                    latch.countDown()
                }
            }

            // Allows 3 s beyond the scan window for the posted start and stop to run.
            if (!latch.await(cappedMs + 3000, TimeUnit.MILLISECONDS)) {
                return scanError("BLE_SCAN_TIMEOUT", "系统未按时返回扫描结果，请重试")
            }
            // A start or scan failure takes precedence over any devices already collected.
            failure.get()?.let { return it }

            for (dev in found.values) arr.put(dev)
            Log.i(TAG, "scanDevicesJson found ${found.size} device(s), prefix=$prefix")
            arr.toString()
        } catch (e: Exception) {
            Log.e(TAG, "scanDevicesJson failed", e)
            scanError("BLE_SCAN_ERROR", "蓝牙扫描异常：${e.javaClass.simpleName}")
        }
    }

    /**
     * stopScan errors are swallowed so the latch is always released.
     */
    private fun stopScanAndCountDown(
        scanner: BluetoothLeScanner,
        callback: ScanCallback,
        latch: CountDownLatch,
    ) {
        try { scanner.stopScan(callback) } catch (_: Exception) {}
        latch.countDown()
    }

    @JvmStatic
    fun connect(address: String): Int {
        // 主线程入口: daemon thread 跑 connectWorker, latch.await 等结果。
        return try {
          // On the main thread the work moves to a daemon thread, which opens and closes the GATT
          // link itself, as the main looper can't run them while this waits. If no result arrives
          // within 45 s, the preset -1 is returned.
          if (Looper.myLooper() == Looper.getMainLooper()) {
            val out = AtomicInteger(-1)
            val latch = CountDownLatch(1)
            val host = Thread({
                try { out.set(connectWorker(address)) } finally { latch.countDown() }
            }).apply { isDaemon = true }
            mainThreadWaiting = true
            host.start()
            // 给 45s 等握手,超时返回当前结果(-1)
            try { latch.await(45L, TimeUnit.SECONDS) } finally { mainThreadWaiting = false }
            out.get()
          } else {
            connectWorker(address)
          }
        } catch (e: Exception) {
            Log.e(TAG, "connect failed for $address", e)
            -1
        }
    }

    /**
     * Synchronized on the object, so connects run one at a time; this also serializes nextHandle
     * and the reuse check. Order: reuse, permission, device lookup, then transport choice.
     */
    @Synchronized
    private fun connectWorker(address: String): Int {
        // 1) 已连接的 session 直接复用
        for ((handle, session) in sessions) {
            val sameAddr = try {
                when (session) {
                    is Session.Classic -> session.socket.remoteDevice.address.equals(address, ignoreCase = true)
                    is Session.Ble -> session.gatt?.device?.address.equals(address, ignoreCase = true)
                }
            } catch (_: Throwable) { false }
            // The first session with this address decides. A live one is reused. A dead one makes
            // the call return -1 without a new attempt, for as long as that session stays in the
            // map.
            if (sameAddr) {
                val alive = when (session) {
                    is Session.Classic -> session.socket.isConnected
                    is Session.Ble -> session.ready.get()
                }
                return if (alive) handle else -1
            }
        }
        val activity = MainActivity.activityRef?.get()
        // With no activity available, the permission check is skipped and the connect goes ahead.
        if (activity != null && !PlatformPermissions.ensureBluetoothSync(activity, 20L)) {
            Log.w(TAG, "BLUETOOTH_CONNECT not granted")
            return -1
        }
        val adapter = getAdapter() ?: return -1
        adapter.cancelDiscovery()
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: Exception) {
            Log.e(TAG, "invalid address $address", e)
            return -1
        }
        // A name advertised in a recent scan takes precedence over the cached name for the DKSJ
        // hint and the hardware family.
        val bleName = actualDeviceName(device)
        // DKSJ-OSR6 双模: 后缀就是 transport, 跳过乱猜
        val dkSjHint = dkSjTransport(bleName)
        if (dkSjHint == "spp") {
            val socket = tryClassicConnect(device)
            if (socket != null) {
                val handle = nextHandle++
                sessions[handle] = Session.Classic(socket, socket.outputStream, socket.inputStream)
                return handle
            }
            return -1  // 后缀明示 SPP, 失败不 fallback BLE
        }
        // Without a DKSJ hint, a device reported as Classic-only tries SPP first. If that fails,
        // BLE is still tried, and then SPP once more.
        if (dkSjHint != "ble") {
            // type DEVICE_TYPE_CLASSIC (1) 表示明显经典设备
            if (device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                Log.i(TAG, "Classic-only device; trying SPP first for $address")
                val socket = tryClassicConnect(device)
                if (socket != null) {
                    val handle = nextHandle++
                    sessions[handle] = Session.Classic(socket, socket.outputStream, socket.inputStream)
                    return handle
                }
            }
        }
        Log.i(TAG, "Trying BLE GATT for $address")
        // Returns a handle only after services were found and notify setup finished. The session
        // is in the map by then.
        val bleHandle = connectBleGatt(device, bleName)
        if (bleHandle >= 0) {
            // The label is used only for logging and comes from the TX UUID, so FFE2 and any other
            // TX log as ble_fallback.
            val txUuid = (sessions[bleHandle] as? Session.Ble)?.txUuid.orEmpty()
            val bleKind = when {
                txUuid.equals(UART_TX.toString(), ignoreCase = true) -> "ble_nordic"
                txUuid.equals(HM10_CHAR.toString(), ignoreCase = true) -> "ble_hm10"
                else -> "ble_fallback"
            }
            Log.i(TAG, "BLE connected ($bleKind) $address handle=$bleHandle tx=$txUuid")
            return bleHandle
        }
        if (dkSjHint == "ble") {
            return -1  // 后缀明示 BLE, 失败不 fallback SPP
        }
        Log.i(TAG, "BLE failed, trying classic SPP for $address")
        val socket = tryClassicConnect(device)
        if (socket != null) {
            val handle = nextHandle++
            sessions[handle] = Session.Classic(socket, socket.outputStream, socket.inputStream)
            Log.i(TAG, "classic SPP connected: $address handle=$handle")
            return handle
        }
        Log.e(TAG, "connect failed for $address (BLE and SPP)")
        return -1
    }

    /** 依次尝试三种 RFCOMM socket,第一个连上的返回。 */
    private fun tryClassicConnect(dev: BluetoothDevice): BluetoothSocket? {
        // Tries secure, then insecure, then the reflective socket. A socket whose connect() throws
        // is closed before the next one is tried, so at most one socket stays open.
        val methods = listOf<() -> BluetoothSocket>(
            { dev.createRfcommSocketToServiceRecord(SPP_UUID) },
            { dev.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            {
                // Reflection calls createRfcommSocket(int) with channel 1, which uses a fixed
                // channel instead of looking up the service by SPP_UUID.
                dev.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(dev, 1) as BluetoothSocket
            },
        )
        for (method in methods) {
            var socket: BluetoothSocket? = null
            try {
                val created = method()
                socket = created
                created.connect()
                return created
            } catch (e: Exception) {
                runCatching { socket?.close() }
                Log.w(TAG, "SPP attempt failed for ${dev.address}: ${e.message}")
            }
        }
        return null
    }

    /**
     * Prefers the live activity and falls back to the application context. Throws when neither is
     * available.
     */
    private fun connectContext(): Context {
        return MainActivity.activityRef?.get()
            ?: getApp()
            ?: throw IllegalStateException("App context not ready")
    }

    /**
     * Registers an empty Ble session before connecting so the callback can fill it in. Then waits
     * up to 15 s for service discovery and up to 1.5 s more for notify setup. The finished flag
     * releases the latch only once, on the first of these: a discovery result, a rejected
     * discoverServices, a disconnect or error, or connectGatt throwing.
     */
    private fun connectBleGatt(dev: BluetoothDevice, deviceName: String, attempt: Int = 0): Int {
        val ctx = connectContext()
        val handle = nextHandle++
        val session = Session.Ble()
        sessions[handle] = session
        val latch = CountDownLatch(1)
        val finished = AtomicBoolean(false)
        val reachedConnected = AtomicBoolean(false)
        // Last status seen in onConnectionStateChange; it decides whether the single retry is
        // allowed.
        val lastStatus = AtomicInteger(0)
        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                lastStatus.set(status)
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    reachedConnected.set(true)
                    // If discovery cannot even be queued, the wait ends at once with ready still
                    // false, so the attempt fails.
                    if (!gatt.discoverServices() && finished.compareAndSet(false, true)) {
                        latch.countDown()
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Releases any pending write or notify-setup wait, so those threads see the
                    // failure instead of sitting out their full timeout.
                    session.ready.set(false)
                    session.pendingWriteLatch?.countDown()
                    session.notifySetupLatch?.countDown()
                    Log.w(TAG, "BLE disconnected: ${dev.address} handle=$handle status=$status")
                    if (finished.compareAndSet(false, true)) latch.countDown()
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // A discovery result with a non-success status is treated like finding no TX: the
                // latch is still released and ready stays false.
                val tx = if (status == BluetoothGatt.GATT_SUCCESS) findWritableTxCharacteristic(gatt, deviceName) else null
                if (tx != null) {
                    session.txCharacteristic = tx
                    session.txUuid = tx.uuid.toString()
                    // The family stays "unresolved" when the name matches no known pattern.
                    session.transportFamily = bleHardwareFamily(deviceName) ?: session.transportFamily
                    val rx = findUartRxCharacteristic(tx)
                    session.notifyUuid = rx?.uuid?.toString() ?: ""
                    // ready is set before notify setup starts. enableRxNotify and
                    // onDescriptorWrite clear it again if the setup fails.
                    session.ready.set(true)
                    enableRxNotify(session, gatt, rx)
                } else {
                    Log.w(TAG, "BLE no writable characteristic: ${dev.address} status=$status")
                }
                if (finished.compareAndSet(false, true)) latch.countDown()
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // Only CCCD writes matter here. A non-success status clears ready as well.
                if (descriptor.uuid != CCCD) return
                session.notificationStatus = status
                session.notified = status == BluetoothGatt.GATT_SUCCESS
                if (!session.notified) session.ready.set(false)
                session.notifySetupLatch?.countDown()
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int,
            ) {
                // The status is stored before the latch opens, so bleWriteChunk reads the result
                // that matches its own chunk.
                session.pendingWriteStatus.set(status)
                session.pendingWriteLatch?.countDown()
            }

            // Older platform versions deliver the value on the characteristic object; the overload
            // below receives it as a parameter. Both feed the same queue.
            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                appendIncoming(session, characteristic.value)
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
            ) {
                appendIncoming(session, value)
            }
        }
        val openGatt = Runnable {
            try {
                // autoConnect is false and the transport is forced to LE. The returned gatt goes
                // into the same session the callback already writes to.
                session.gatt = dev.connectGatt(ctx, false, cb, BluetoothDevice.TRANSPORT_LE)
            } catch (e: Exception) {
                Log.e(TAG, "connectGatt failed", e)
                if (finished.compareAndSet(false, true)) latch.countDown()
            }
        }
        if (mainThreadWaiting) openGatt.run() else mainHandler.post(openGatt)
        // Success needs all three: the latch opened in time, a TX characteristic set ready, and
        // notify setup confirmed or not needed.
        if (latch.await(15L, TimeUnit.SECONDS) && session.ready.get() && awaitRxNotifyReady(session, 1500L)) {
            val props = session.txCharacteristic?.properties ?: 0
            // The mode here only feeds the log line; bleWriteChunk picks the write type again for
            // every chunk.
            val mode = if ((props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                "writeWithoutResponse"
            } else {
                "write"
            }
            val serviceUuid = session.txCharacteristic?.service?.uuid
            Log.i(
                TAG,
                "BLE connected: ${dev.address} handle=$handle family=${session.transportFamily} service=$serviceUuid" +
                    " write=${session.txUuid} mode=$mode notify=${session.notifyUuid} notified=${session.notified}",
            )
            return handle
        }
        // Retries only when the close finished within 1 s and retryInitialGatt allows it. The 320
        // ms pause comes before the second connectGatt, and the retry gets a new handle.
        if (closeBleSession(handle, session) && retryInitialGatt(attempt, reachedConnected.get(), lastStatus.get())) {
            Thread.sleep(320L)
            return connectBleGatt(dev, deviceName, attempt + 1)
        }
        return -1
    }

    /** 首次连接未到 CONNECTED 且是常见瞬时错误码时重试一次。 */
    private fun retryInitialGatt(attempt: Int, reachedConnected: Boolean, status: Int): Boolean {
        // Only attempt 0 can retry, so a connect makes at most two connectGatt calls. A link that
        // reached CONNECTED and then failed is never retried. Example: status 133 before
        // connecting on attempt 0 gives a retry; the same status on attempt 1 does not.
        return attempt == 0 && !reachedConnected && status in setOf(8, 62, 133, 257)
    }

    internal fun findWritableTxCharacteristic(gatt: BluetoothGatt, deviceName: String? = null): BluetoothGattCharacteristic? {
        // For ZX names only FFE0 is preferred. Otherwise the UART, FFE0 and ME services are
        // checked first, in that order. The first characteristic with a write or
        // write-without-response property is returned.
        val family = bleHardwareFamily(deviceName)
        val zxFamily = family == "zx-d24" || family == "zx-d30"
        val preferred = if (zxFamily) {
            listOf(HM10_SERVICE)
        } else {
            listOf(UART_SERVICE, HM10_SERVICE, ME_SERVICE)
        }
        // 已知服务优先,其余服务按系统顺序兜底
        val ordered = preferred.mapNotNull { gatt.getService(it) } +
            gatt.services.filter { !preferred.contains(it.uuid) }
        for (service in ordered) {
            val candidates = when {
                // A DK name looks only for the 000000FE characteristic, and ZX names only for FFE1
                // then FFE2, in every service whatever its UUID.
                family == "dk-00fe" -> listOf(LEGACY_00FE_CHAR)
                zxFamily -> listOf(HM10_CHAR, D30_WRITE_CHAR)
                service.uuid == UART_SERVICE -> listOf(UART_TX)
                service.uuid == HM10_SERVICE -> listOf(HM10_CHAR, D30_WRITE_CHAR)
                service.uuid == ME_SERVICE -> listOf(ME_CHAR)
                else -> listOf(HM10_CHAR, D30_WRITE_CHAR)
            }
            for (uuid in candidates) {
                val characteristic = service.getCharacteristic(uuid) ?: continue
                val writable = BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                // A candidate that exists but cannot be written is skipped, and the search moves
                // on to the next UUID or service.
                if ((characteristic.properties and writable) == 0) continue
                return characteristic
            }
        }
        return null
    }

    /**
     * Looks only inside the TX characteristic's own service. Returns the first candidate that can
     * notify or indicate, or null; with null, enableRxNotify does nothing and the session is
     * write-only.
     */
    internal fun findUartRxCharacteristic(tx: BluetoothGattCharacteristic): BluetoothGattCharacteristic? {
        val service = tx.service ?: return null
        val candidates = when {
            tx.uuid == LEGACY_00FE_CHAR -> listOf(LEGACY_00FE_CHAR)
            // UART_TX serves as a fallback RX when the dedicated RX characteristic cannot notify.
            service.uuid == UART_SERVICE && tx.uuid == UART_TX -> listOf(UART_RX, UART_TX)
            service.uuid == ME_SERVICE && tx.uuid == ME_CHAR -> listOf(ME_CHAR)
            // For FFE2 TX, FFE1 is checked first and FFE2 second; distinct() removes the repeat
            // when TX is FFE1.
            tx.uuid == HM10_CHAR || tx.uuid == D30_WRITE_CHAR -> listOf(HM10_CHAR, tx.uuid)
            else -> emptyList()
        }
        val notifiable = BluetoothGattCharacteristic.PROPERTY_NOTIFY or
            BluetoothGattCharacteristic.PROPERTY_INDICATE
        for (uuid in candidates.distinct()) {
            // Returns the TX object itself when it can notify, instead of looking the
            // characteristic up again by UUID.
            val characteristic = if (uuid == tx.uuid && (tx.properties and notifiable) != 0) {
                tx
            } else {
                service.getCharacteristic(uuid) ?: continue
            }
            if ((characteristic.properties and notifiable) != 0) return characteristic
        }
        return null
    }

    @Suppress("DEPRECATION")
    internal fun enableRxNotify(session: Session.Ble, gatt: BluetoothGatt, rx: BluetoothGattCharacteristic?): Boolean {
        // Returns true when nothing needs enabling, and leaves notifySetupLatch null so writes are
        // not held back. Otherwise it enables local delivery and writes the CCCD;
        // onDescriptorWrite later reports the result and releases notifySetupLatch.
        if (rx == null) return true
        val properties = rx.properties
        val canNotify = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        val canIndicate = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        if (!canNotify && !canIndicate) return true
        return try {
            if (!gatt.setCharacteristicNotification(rx, true)) {
                session.notificationStatus = BluetoothGatt.GATT_FAILURE
                session.ready.set(false)
                Log.w(TAG, "BLE notification local enable rejected")
                return false
            }
            val descriptor = rx.getDescriptor(CCCD)
            if (descriptor == null) {
                session.notificationStatus = BluetoothGatt.GATT_FAILURE
                session.ready.set(false)
                Log.w(TAG, "BLE notification CCCD absent")
                return false
            }
            val latch = CountDownLatch(1)
            session.notifySetupLatch = latch
            // Notification is chosen when both properties exist; indication is used only when
            // notify is absent.
            descriptor.value = if (canNotify) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            }
            val queued = gatt.writeDescriptor(descriptor)
            // If the descriptor write cannot be queued, the latch is released now, so
            // awaitRxNotifyReady returns false at once instead of timing out.
            if (!queued) {
                session.notificationStatus = BluetoothGatt.GATT_FAILURE
                session.ready.set(false)
                latch.countDown()
            }
            Log.i(TAG, "BLE notification setup queued=$queued")
            queued && session.notificationStatus != BluetoothGatt.GATT_FAILURE
        } catch (e: Exception) {
            session.notificationStatus = BluetoothGatt.GATT_FAILURE
            session.ready.set(false)
            session.notifySetupLatch?.countDown()
            Log.w(TAG, "BLE notification setup failed: ${e.message}")
            false
        }
    }

    /**
     * Returns the byte count on success, and -1 for an unknown handle or any failure. Classic
     * writes the whole array and flushes. Exceptions, including the ones bleWriteAll rethrows, are
     * logged with a payload preview and turned into -1.
     */
    @JvmStatic
    fun write(handle: Int, data: ByteArray): Int {
        return try {
            val s = sessions[handle] ?: return -1
            when (s) {
                is Session.Classic -> {
                    s.output.write(data)
                    s.output.flush()
                    data.size
                }
                is Session.Ble -> bleWriteAll(s, data, handle)
            }
        } catch (e: Exception) {
            Log.e(TAG, "write failed", e)
            logBleWriteFailure(handle, data, e.message ?: "exception")
            -1
        }
    }

    /**
     * writeChunkedLocked receives writeLock and a chunk sender. A negative total or an exception
     * marks the session not ready, so bleWriteChunk refuses every later chunk until a reconnect.
     */
    private fun bleWriteAll(session: Session.Ble, data: ByteArray, handle: Int): Int {
        val startedAt = SystemClock.elapsedRealtime()
        val total = try {
            VrBleFrameWriter.writeChunkedLocked(session.writeLock, data) { chunk -> bleWriteChunk(session, chunk) }
        } catch (e: Exception) {
            session.ready.set(false)
            session.pendingWriteLatch = null
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before rethrowing.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            throw e
        }
        if (total < 0) {
            session.ready.set(false)
            logBleWriteFailure(handle, data, "frame failed after ${SystemClock.elapsedRealtime() - startedAt}ms")
            failedWriteCount.incrementAndGet()
            return total
        }
        acceptedWriteCount.incrementAndGet()
        return total
    }

    /** 写一个分片并等待 onCharacteristicWrite 回执;失败返回 -1 并标记需要重连。 */
    @Suppress("DEPRECATION")
    internal fun bleWriteChunk(session: Session.Ble, chunk: ByteArray): Int {
        // Holds writeLock for the whole send-and-wait, so only one chunk per session waits for its
        // completion at a time.
        synchronized(session.writeLock) {
            val tx = session.txCharacteristic ?: return -1
            val gatt = session.gatt ?: return -1
            if (!session.ready.get()) return -1
            // The first chunk waits up to 1.5 s for notify setup. Clearing the latch afterwards
            // lets later chunks skip that wait.
            if (!awaitRxNotifyReady(session, 1500L)) return -1
            session.notifySetupLatch = null
            val properties = tx.properties
            val canWriteWithResponse = (properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
            // Write-without-response is used when the characteristic supports it and either
            // preferNoResponse is true (the default) or plain write is unsupported. Otherwise a
            // normal write with response is used.
            tx.writeType = if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 &&
                (session.preferNoResponse || !canWriteWithResponse)
            ) {
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            } else {
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            }
            if (!session.loggedWriteMode) {
                session.loggedWriteMode = true
                Log.i(
                    TAG,
                    "BLE TX mode=${tx.writeType} properties=$properties payloadMax=${session.attPayloadMax}" +
                        " chunkBytes=${chunk.size}",
                )
            }
            val latch = CountDownLatch(1)
            // The status is reset to failure before queuing, so a success left over from an
            // earlier chunk cannot be read.
            session.pendingWriteStatus.set(BluetoothGatt.GATT_FAILURE)
            session.pendingWriteLatch = latch
            // API 33 and later pass the chunk and write type directly and check a status code.
            // Older versions set the value on the shared characteristic and check a boolean.
            val queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(tx, chunk, tx.writeType) == BluetoothStatusCodes.SUCCESS
            } else {
                tx.value = chunk
                gatt.writeCharacteristic(tx)
            }
            if (!queued) {
                session.pendingWriteLatch = null
                Log.w(TAG, "BLE TX enqueue rejected mode=${tx.writeType}; preserving negotiated mode")
                return -1
            }
            // Waits up to 750 ms for onCharacteristicWrite, whichever write type was chosen. A
            // timeout or a non-success status marks the session unusable.
            val completed = latch.await(750L, TimeUnit.MILLISECONDS)
            session.pendingWriteLatch = null
            if (completed && session.pendingWriteStatus.get() == BluetoothGatt.GATT_SUCCESS) {
                return chunk.size
            }
            session.ready.set(false)
            Log.w(TAG, "BLE write completion failed; reconnect required completed=$completed")
            return -1
        }
    }

    private fun logBleWriteFailure(handle: Int, data: ByteArray, detail: String) {
        // Shows at most the first 48 characters of the payload decoded as UTF-8, with newlines
        // escaped so the log entry stays on one line.
        val preview = data.decodeToString().take(48).replace("\n", "\\n")
        Log.w(TAG, "write failed handle=$handle bytes=${data.size} detail=$detail preview=$preview")
    }

    @JvmStatic
    fun close(handle: Int) {
        // Removes the session first, so no later read or write can find it. A Classic socket is
        // closed on this thread, while GATT disconnect and close are posted to the main looper. An
        // unknown handle is ignored.
        try {
            val s = sessions.remove(handle) ?: return
            when (s) {
                is Session.Classic -> try { s.socket.close() } catch (_: Exception) {}
                is Session.Ble -> {
                    s.closed.set(true)
                    mainHandler.post { disconnectGatt(s) }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "close failed", e)
        }
    }

    internal fun disconnectGatt(s: Session) {
        val ble = s as Session.Ble
        // A Ble session whose gatt was never set has nothing to disconnect.
        val gatt = ble.gatt ?: return
        gatt.disconnect()
        gatt.close()
    }

    /**
     * Used after a failed connect. Removes the map entry only if it still holds this session,
     * releases any waiters, and posts disconnect and close to the main looper. Returns whether
     * that finished within 1 s, which gates the retry.
     */
    private fun closeBleSession(handle: Int, session: Session.Ble): Boolean {
        sessions.remove(handle, session)
        session.closed.set(true)
        session.ready.set(false)
        session.notified = false
        session.pendingWriteLatch?.countDown()
        session.notifySetupLatch?.countDown()
        val closed = CountDownLatch(1)
        if (mainThreadWaiting) closeGattSession(session, closed) else mainHandler.post { closeGattSession(session, closed) }
        return closed.await(1L, TimeUnit.SECONDS)
    }

    internal fun closeGattSession(session: Session.Ble, closed: CountDownLatch) {
        // The nested finally blocks make close and the latch release run even when disconnect
        // throws.
        try {
            session.gatt?.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "GATT disconnect failed: ${e.message}")
        } finally {
            try {
                closeGatt(session)
            } finally {
                closed.countDown()
            }
        }
    }

    private fun closeGatt(session: Session.Ble) {
        // Close errors are logged and ignored, so closeGattSession always reaches its countDown.
        try { session.gatt?.close() } catch (e: Exception) { Log.w(TAG, "GATT close failed: ${e.message}") }
    }

    private fun getAdapter(): BluetoothAdapter? {
        // Returns null until the application context has been set.
        val ctx = getApp() ?: return null
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return mgr.adapter
    }

    private fun getApp(): Context? {
        return MainActivity.appContext
    }

    /**
     * An error result is a JSON object with a single error field holding the message followed by
     * the code in brackets, e.g. {"error":"... [BLE_SCAN_TIMEOUT]"}.
     */
    internal fun scanError(code: String, message: String): String =
        JSONObject().put("error", "$message [$code]").toString()
}
