/*
 * Gives callers integer handles to USB serial ports. Ports are listed as JSON from the usb-serial
 * prober, opened by a "deviceName:portNumber" name into openPorts with a per-handle write lock,
 * then read, written and closed by handle. A VR path sends one newline-terminated UTF-8 command to
 * every open port whose registered name is on the vrRoutes whitelist, and counts writes and
 * failures for vrStatusJson. A handle is only usable between a successful openPort and closePort.
 */
package com.sydetor.app

import android.content.Context
import android.hardware.usb.UsbManager
import android.util.Log

import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

/** USB 串口桥接。 */
object UsbBridge {
    private const val TAG = "UsbBridge"
    private val openPorts = ConcurrentHashMap<Int, UsbSerialPort>()
    /**
     * Handles start at 1 and only grow, so 0 and negative values stay free for openPort's error
     * codes.
     */
    private val nextHandle = AtomicInteger(1)
    private val vrRoutes = VrUsbRoutes()
    /**
     * Each handle has one lock object, which serialises writes, broadcasts and close on that port;
     * closePort removes it, and later writers then stop.
     */
    private val writeLocks = ConcurrentHashMap<Int, Any>()
    private val vrWrites = AtomicLong()
    private val vrFailures = AtomicLong()
    /**
     * This is the last broadcast error message, and any successful broadcast write clears it.
     */
    @Volatile private var vrError: String = ""

    /**
     * Keeps the application context for the UsbManager lookups when the main activity has not set
     * one. Repeated calls change nothing.
     */
    fun init(context: Context) {
        if (MainActivity.appContext == null) MainActivity.appContext = context.applicationContext
    }

    private fun appContext(): Context? = MainActivity.appContext

    @JvmStatic
    fun listPortsJson(): String {
        return try {
            val ctx = appContext() ?: return "[]"
            val usbManager = ctx.getSystemService(UsbManager::class.java) ?: return "[]"
            val prober = UsbSerialProber.getDefaultProber()
            val drivers = prober.findAllDrivers(usbManager)
            val arr = JSONArray()
            for (driver in drivers) {
                for (port in driver.ports) {
                    val dev = driver.device
                    arr.put(
                        JSONObject().apply {
                            // The name is device path, colon, port index, for example
                            // "/dev/bus/usb/001/002:1", which is the exact form openPort splits
                            // back.
                            put("port_name", "${dev.deviceName}:${port.portNumber}")
                            put("vendor_id", dev.vendorId)
                            put("product_id", dev.productId)
                            put("manufacturer", dev.manufacturerName ?: "")
                            put("product", dev.productName ?: "")
                        },
                    )
                }
            }
            arr.toString()
        } catch (e: Exception) {
            Log.e(TAG, "listPortsJson failed", e)
            "[]"
        }
    }

    /** @return >0 句柄；-1 失败；-2 尚未授予 USB 权限 */
    @JvmStatic
    fun openPort(portName: String, baudRate: Int): Int {
        return try {
            val ctx = appContext() ?: return -1
            val usbManager = ctx.getSystemService(UsbManager::class.java) ?: return -1
            val prober = UsbSerialProber.getDefaultProber()
            val drivers = prober.findAllDrivers(usbManager)
            val parts = portName.split(":")
            val devName = parts.getOrNull(0) ?: return -1
            // A missing or non-numeric suffix selects port 0, so "dev:x" opens port 0 of "dev".
            val portNum = parts.getOrNull(1)?.toIntOrNull() ?: 0
            for (driver in drivers) {
                if (driver.device.deviceName == devName) {
                    val activity = MainActivity.activityRef?.get()
                    // The permission check runs only while an activity reference is alive; without
                    // one, it is skipped.
                    if (activity != null && !PlatformPermissions.ensureUsbForDevice(activity, driver.device)) {
                        return -2
                    }
                    for (port in driver.ports) {
                        if (port.portNumber == portNum) {
                            val conn = usbManager.openDevice(driver.device) ?: return -1
                            try {
                                port.open(conn)
                                // Framing is fixed at 8 data bits, 1 stop bit and parity value 0;
                                // only the baud rate comes from the caller.
                                port.setParameters(baudRate, 8, 1, 0)
                            } catch (e: Exception) {
                                Log.e(TAG, "port.open failed for $portName", e)
                                // The half-opened port is closed before returning -1, and no
                                // handle is taken on this path.
                                try { port.close() } catch (_: Exception) {}
                                return -1
                            }
                            val h = nextHandle.getAndIncrement()
                            // The lock is stored before the port, so a writer that finds the port
                            // in openPorts also finds its lock.
                            writeLocks[h] = Any()
                            openPorts[h] = port
                            // The registered name is what broadcastVrUtf8, liveSessions and the
                            // whitelist use to match this handle.
                            vrRoutes.registerPortName(h, portName)
                            return h
                        }
                    }
                }
            }
            -1
        } catch (e: Exception) {
            Log.e(TAG, "openPort failed for $portName", e)
            -1
        }
    }

    @JvmStatic
    fun readPort(handle: Int, buffer: ByteArray): Int {
        val port = openPorts[handle] ?: return -1
        return try {
            // This blocks for up to 1000 ms; -1 means an unknown handle or a read exception.
            port.read(buffer, 1000)
        } catch (e: Exception) {
            Log.e(TAG, "readPort failed", e)
            -1
        }
    }

    @JvmStatic
    fun writePort(handle: Int, data: ByteArray): Int {
        val port = openPorts[handle] ?: return -1
        return try {
            val lock = writeLocks[handle] ?: return -1
            synchronized(lock) {
                port.write(data, 1000)
            }
            // The result is data.size, not a count from the library, once write returns within its
            // 1000 ms timeout.
            data.size
        } catch (e: Exception) {
            Log.e(TAG, "writePort failed", e)
            -1
        }
    }

    @JvmStatic fun closePort(handle: Int) {
        // The name is removed first, under the vrRoutes monitor, so a broadcast that then takes
        // this handle's lock sees it unnamed and skips it.
        synchronized(vrRoutes) { vrRoutes.portNames.remove(handle) }
        // A missing lock means the handle was never opened or is already closed, so a repeated
        // close does nothing.
        val lock = writeLocks.remove(handle) ?: return
        synchronized(lock) {
            openPorts.remove(handle)?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    Log.w(TAG, "closePort failed", e)
                }
            }
        }
    }

    /** 向白名单内已打开的串口广播一行 UTF-8 命令，返回成功写入的端口数。 */
    fun broadcastVrUtf8(command: String): Int {
        // Blank commands send nothing and return 0; otherwise "ping " is sent as "ping\n" in
        // UTF-8.
        val trimmed = command.trim()
        val payload = when {
            trimmed.isEmpty() -> ByteArray(0)
            else -> (trimmed + "\n").toByteArray(Charsets.UTF_8)
        }
        if (payload.isEmpty()) return 0
        var count = 0
        for (h in vrRoutes.listAllowedHandles()) {
            val lock = writeLocks[h] ?: continue
            synchronized(lock) {
                // The check is repeated under the port lock because the name or whitelist may have
                // changed since the list was taken.
                if (synchronized(vrRoutes) { vrRoutes.portNames[h]?.let { it in vrRoutes.allowedPorts } != true }) return@synchronized
                val port = openPorts[h] ?: return@synchronized
                try {
                    // The 40 ms timeout bounds how long one stalled port holds up the rest of the
                    // broadcast.
                    port.write(payload, 40)
                    count++
                    vrWrites.incrementAndGet()
                    vrError = ""
                } catch (e: Exception) {
                    vrFailures.incrementAndGet()
                    vrError = "USB 输出中断，请检查线缆并重新连接"
                    Log.w(TAG, vrError, e)
                    // The lock is reentrant for this thread, so closePort can run inside it and
                    // drop the failed port at once.
                    closePort(h)
                }
            }
        }
        return count
    }

    fun connectedSessionCount(): Int = openPorts.size

    /** 已打开且登记了端口名的 USB 串口会话，每个对应一行 JSON。 */
    fun liveSessions(): List<JSONObject> {
        val names = synchronized(vrRoutes) {
            // The names are copied under the vrRoutes monitor, so the filter and mapping below
            // work on a stable snapshot.
            vrRoutes.portNames.toMap()
        }
        return names
            .filterKeys { openPorts.containsKey(it) }
            .map { (handle, portName) ->
                JSONObject()
                    .put("id", portName)
                    .put("address", portName)
                    .put("type", "serial")
                    .put("ready", true)
                    .put("sessionHandle", handle)
            }
    }

    /** 设置允许接收 VR 广播的端口名白名单。 */
    fun setVrSr6Devices(ids: Collection<String>) {
        synchronized(vrRoutes) {
            // This replaces the whole whitelist; an empty collection stops all VR broadcasts.
            vrRoutes.allowedPorts = ids.toSet()
        }
    }

    fun vrConnectedCount(): Int =
        vrRoutes.listAllowedHandles().count { it in openPorts.keys }

    fun vrStatusJson(): JSONObject =
        JSONObject()
            .put("connected", vrConnectedCount())
            .put("writes", vrWrites.get())
            .put("failures", vrFailures.get())
            .put("error", vrError)
}
