/*
 * The rules the device jobs rest on: BleGattCallback's wait and reconnect rules, the BLE frame
 * writer's chunking, USB route names, the hex and axis command formatters, and the permissions
 * required per API level.
 */
package com.sydetor.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Robolectric provides the Bluetooth shadows and the main looper whose clock idleFor advances for
 * the reconnect delay.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {
    /** One connect attempt: a registered session whose GATT reports to a BleGattCallback. */
    private class Attempt(val key: Int, address: String) {
        /**
         * The callback acts on reports only while sessions[key] is this same ble, as the replaced
         * case below shows.
         */
        val ble = BleBridge.Session.Ble()
        /**
         * connected, error and latch are what the callback writes back: success, the failing
         * status and the end of the wait.
         */
        val connected = AtomicBoolean()
        val error = AtomicInteger()
        val latch = CountDownLatch(1)
        val device: BluetoothDevice = RuntimeEnvironment.getApplication()
            .getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        val gatt: BluetoothGatt

        init {
            // Registered before the callback is built and the GATT opened, so even the first
            // report finds its own session.
            BleBridge.sessions[key] = ble
            val callback = BleGattCallback(key, ble, device, connected, error, AtomicBoolean(), latch, "")
            gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, callback, BluetoothDevice.TRANSPORT_LE)
            ble.gatt = gatt
        }

        /**
         * Feeds one connection-state change with the given status to the GATT the device has open.
         */
        fun report(status: Int, state: Int) = shadowOf(device).simulateGattConnectionChange(status, state)
    }

    @Test
    fun gattCallbackEndsTheWaitOnceAndReconnectsOnlyAnOpenRegisteredSession() {
        val failed = Attempt(1, "00:11:22:33:55:01")
        // A failure before any connection puts its status into error and counts the latch down, so
        // a waiter stops at once.
        failed.report(133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(133L, 0L), listOf(failed.error.get().toLong(), failed.latch.count))

        val replaced = Attempt(2, "00:11:22:33:55:02")
        // Replacing the registry entry leaves the old callback stale: the same failure keeps error
        // at 0 and the latch at 1.
        BleBridge.sessions[2] = BleBridge.Session.Ble()
        replaced.report(133, BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(0L, 1L), listOf(replaced.error.get().toLong(), replaced.latch.count))

        val uart = Attempt(3, "00:11:22:33:55:03")
        val service = BluetoothGattService(BleBridge.UART_SERVICE, 0)
        // This one characteristic carries both write and notify and has the UART_TX UUID, which
        // the callback records as txUuid.
        val rx = BluetoothGattCharacteristic(BleBridge.UART_TX, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        rx.addDescriptor(BluetoothGattDescriptor(BleBridge.CCCD, 0))
        service.addCharacteristic(rx)
        shadowOf(uart.gatt).addDiscoverableService(service)
        // Without this the shadow would not accept the notification enable the callback performs.
        shadowOf(uart.gatt).allowCharacteristicNotification(rx)
        uart.report(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // A single successful connected report drives discovery, the UART match and the
        // notification setup, all done once the latch reaches 0.
        assertTrue(uart.connected.get() && uart.ble.gattConnected && uart.ble.ready.get() && uart.ble.notified)
        assertEquals(listOf("nordic-uart", BleBridge.UART_TX.toString(), 0L), listOf(uart.ble.transportFamily, uart.ble.txUuid, uart.latch.count))

        // A drop after the wait schedules a reconnect 800 ms later, which rediscovers.
        uart.report(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        assertFalse(uart.ble.ready.get())
        // 790 ms falls just short of the 800 ms delay and 810 ms just past it, bracketing the
        // scheduled reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(790))
        assertFalse(uart.ble.ready.get())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(uart.ble.ready.get())

        // A closed session is not reconnected.
        uart.ble.closed.set(true)
        uart.report(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // Two seconds, well past 800 ms, pass with ready still false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(uart.ble.ready.get())
    }

    @Test
    fun frameWriterSendsTwentyByteChunksUnderTheLockAndStopsAtAShortWrite() {
        val lock = Any()
        val data = ByteArray(45) { it.toByte() }
        val chunks = mutableListOf<ByteArray>()
        // Every write call checks it runs while holding lock; 45 bytes go out as 20 + 20 + 5 and
        // the result is the byte total.
        assertEquals(45, VrBleFrameWriter.writeChunkedLocked(lock, data) { assertTrue(Thread.holdsLock(lock)); chunks += it; it.size })
        assertEquals(listOf(20, 20, 5), chunks.map { it.size })
        // Joining the chunks rebuilds the input, so order is kept and no byte is skipped.
        assertTrue(data.contentEquals(chunks.reduce(ByteArray::plus)))
        chunks.clear()
        // A write reporting one byte fewer than its chunk ends the loop with -1; the other 25
        // bytes are never offered.
        assertEquals(-1, VrBleFrameWriter.writeChunkedLocked(lock, data) { chunks += it; it.size - 1 })
        assertEquals(1, chunks.size)
        // Empty data returns 0 without any write call.
        assertEquals(0, VrBleFrameWriter.writeChunkedLocked(lock, ByteArray(0)) { fail(); 0 })
    }

    @Test
    fun usbRoutesNormalisePortNamesAndListAllowedHandlesInOrder() {
        val routes = VrUsbRoutes()
        routes.registerPortName(1, "/dev/bus/usb/001/002:0")
        routes.registerPortName(2, "C:\\ports\\com3.1:0")
        routes.registerPortName(3, "tty")
        // Each name gets the "serial_" prefix and every '/', '\' and '.' becomes '_' while ':'
        // stays; values keep registration order.
        assertEquals(listOf("serial__dev_bus_usb_001_002:0", "serial_C:_ports_com3_1:0", "serial_tty"), routes.portNames.values.toList())
        routes.allowedPorts = setOf("serial_tty", "serial__dev_bus_usb_001_002:0", "serial_gone")
        // "serial_gone" matches no registered port and is skipped, and the result follows handle
        // order 1, 3 rather than the set's order.
        assertEquals(listOf(1, 3), routes.listAllowedHandles())
    }

    @Test
    fun hexAndAxisFormattersPadScaleAndFallBack() {
        assertEquals("00 0a 7f 80 ff", byteArrayOf(0, 10, 127, -128, -1).joinToString(" ", transform = HexByteFormatter.HEX_FORMATTER))
        val axis = AxisCommandFormatter(mapOf("L0" to 50, "R1" to 100.5, "L1" to -3, "R2" to 12.5), mapOf("R1" to 40), 22)
        assertEquals("L05000I22 R19999I40 L10000I22 R21250I22", listOf("L0", "R1", "L1", "R2").joinToString(" ", transform = axis))
        assertThrows(NoSuchElementException::class.java) { axis("R0") }
    }

    @Test
    fun requiredPermissionsFollowTheApiLevel() {
        fun required(sdk: Int): List<String> {
            val saved = Build.VERSION.SDK_INT
            // SDK_INT is overwritten by reflection and restored in finally, so a failed assertion
            // does not leave the set level for other tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            try {
                return PlatformPermissions.requiredItems().map { it.id + "=" + it.permission }
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", saved)
            }
        }
        val connect = "bt_connect=" + Manifest.permission.BLUETOOTH_CONNECT
        val scan = "bt_scan=" + Manifest.permission.BLUETOOTH_SCAN
        // Location is requested under the same id, bt_scan, that the scan permission uses on newer
        // levels.
        val location = "bt_scan=" + Manifest.permission.ACCESS_FINE_LOCATION
        val read = "read_storage=" + Manifest.permission.READ_EXTERNAL_STORAGE
        // From 33 the media permissions replace storage access and notifications come before the
        // Bluetooth pair.
        assertEquals(listOf("read_media_video=" + Manifest.permission.READ_MEDIA_VIDEO, "read_media_images=" + Manifest.permission.READ_MEDIA_IMAGES,
            "post_notifications=" + Manifest.permission.POST_NOTIFICATIONS, connect, scan), required(33))
        // 32 keeps storage read with connect and scan; 29 has location in place of both; 28 adds
        // storage write between read and location.
        assertEquals(listOf(read, connect, scan), required(32))
        assertEquals(listOf(read, location), required(29))
        assertEquals(listOf(read, "write_storage=" + Manifest.permission.WRITE_EXTERNAL_STORAGE, location), required(28))
    }
}
