/*
 * The device jobs (J17-J20) through the entry points the native core calls, on a started app:
 * Robolectric's Bluetooth, USB and sensor shadows stand in for the devices, a peer on
 * 127.0.0.1:23554 for the DeoVR player.
 */
package com.sydetor.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.sydetor.app.testing.TestApp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The Config shadow puts SerialLine behind every UsbDeviceConnection the app opens in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicesTest.SerialLine::class])
class DevicesTest {
    /**
     * The serial device behind a USB connection. Robolectric's shadow keeps bulk OUT data for
     * readOutgoingData but has no device-to-host bulk data: IN transfers here hand out [fromDevice].
     */
    @Implements(UsbDeviceConnection::class)
    class SerialLine : ShadowUsbDeviceConnection() {
        /**
         * Each new connection becomes last, so sent reads from the most recently opened port.
         */
        init { last = this }

        @Implementation
        override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            // Host-to-device writes give -1 while broken is set; otherwise the parent shadow keeps
            // them for readOutgoingData.
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) return if (broken) -1 else super.bulkTransfer(endpoint, buffer, length, timeout)
            // A read waits up to the transfer's own timeout for queued data and gives -1 if none
            // arrives, as a timed-out transfer does.
            val data = fromDevice.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            // The whole queued array is copied, so queued data must fit the caller's buffer.
            return data.size.also { data.copyInto(buffer) }
        }

        companion object {
            /**
             * Companion state is static and shared by every test in the class; broken and last are
             * volatile because the core thread reads what the test thread writes.
             */
            val fromDevice = LinkedBlockingQueue<ByteArray>()
            @Volatile var broken = false
            @Volatile var last: SerialLine? = null
            /**
             * Takes the next n bytes the app sent on the last connection and decodes them as
             * UTF-8.
             */
            fun sent(n: Int) = ByteArray(n).also { last!!.readOutgoingData(it) }.decodeToString()
        }
    }

    /**
     * A single thread, so core calls run one at a time in submission order.
     */
    private val coreThread = Executors.newSingleThreadExecutor()

    /** Runs [call] on a thread of the native core while the main looper runs. */
    private fun <T> core(call: () -> T): T = coreThread.submit<T>(call).await()

    private fun <T> Future<T>.await(): T {
        // Pumping the main looper instead of blocking lets main-thread work the call waits on run;
        // 30 s is the limit.
        TestApp.pump(30_000) { isDone }
        return get()
    }

    /**
     * Grants the runtime Bluetooth permissions and switches the shadow adapter on before any
     * bridge call checks them.
     */
    private fun bluetooth(): BluetoothAdapter {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
            .also { shadowOf(it).setEnabled(true) }
    }

    @Test
    fun bluetoothListsBondedScansAndConnectsSppByTheNameSeenInTheScan() {
        TestApp.start()
        val adapter = bluetooth()
        val bonded = adapter.getRemoteDevice("00:11:22:33:44:01").also { shadowOf(it).setName("SR6 bonded") }
        shadowOf(adapter).setBondedDevices(setOf(bonded))
        // A bonded device is listed with its address as both id and address.
        assertEquals("""[{"id":"00:11:22:33:44:01","address":"00:11:22:33:44:01","name":"SR6 bonded"}]""", core { BleBridge.listDevicesJson() })

        // Advertised once with its name, then seen again without one.
        val osr = adapter.getRemoteDevice("00:11:22:33:44:02")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(ScanResult(osr, ScanRecord.parseFromBytes(byteArrayOf(14, 9) + "DKSJ-OSR6-SPP".toByteArray()), -40, 1))
        // The scan blocks on the core thread while the test delivers results on the main thread.
        val scan = coreThread.submit<String> { BleBridge.scanDevicesJson(3, "DKSJ") }
        // Waits until the scan has registered its callback before calling it.
        TestApp.pump { scanner.scanCallbacks.isNotEmpty() }
        // This repeat must neither add a second entry nor replace the name seen first, which the
        // connect below depends on.
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(osr, null, -41, 2))
        // Advancing 3 s lets the scan end so scanDevicesJson returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val found = JSONArray(scan.await())
        // Two results for one device give a single entry.
        assertEquals(listOf(osr.address), (0 until found.length()).map { found.getJSONObject(it).getString("address") })

        // The kept name "...-SPP" picks RFCOMM without a GATT attempt.
        val handle = core { BleBridge.connect(osr.address) }
        // A Classic session owns an RFCOMM socket whose shadow streams play the device's side.
        val socket = (BleBridge.sessions[handle] as BleBridge.Session.Classic).socket
        assertTrue(shadowOf(osr).bluetoothGatts.isEmpty())
        assertEquals(6, BleBridge.write(handle, "L0500\n".toByteArray()))
        // The write count is the full 6 bytes and outputStreamSink shows exactly what went out.
        assertEquals("L0500\n", ByteArray(6).also { shadowOf(socket).outputStreamSink.read(it) }.decodeToString())
        shadowOf(socket).inputStreamFeeder.write("ok".toByteArray())
        val buf = ByteArray(8)
        // read returns the 2 bytes fed, not the 8-byte buffer size.
        assertEquals(2, BleBridge.read(handle, buf))
        BleBridge.close(handle)
        // After close the handle is gone and reads give -1.
        assertEquals(-1, BleBridge.read(handle, buf))
    }

    /** The peripheral's side once the app opened its GATT link: a Nordic UART service, then connected. */
    private fun answerAsUart(device: BluetoothDevice): BluetoothGattCharacteristic {
        // The app must already have opened exactly one GATT link to the device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val uart = BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), 0)
        val tx = BluetoothGattCharacteristic(BleBridge.UART_TX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0)
        val rx = BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // tx takes writes without response; rx notifies and has the CCCD the app writes to switch
        // notifications on.
        rx.addDescriptor(BluetoothGattDescriptor(BleBridge.CCCD, 0))
        uart.addCharacteristic(tx)
        uart.addCharacteristic(rx)
        shadowOf(gatt).addDiscoverableService(uart)
        shadowOf(gatt).allowCharacteristicNotification(rx)
        // The services are registered before this connected report, so discovery that follows it
        // finds them.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return rx
    }

    @Test
    fun bleConnectsThroughGattWritesReadsNotificationsAndCloses() {
        TestApp.start()
        val adapter = bluetooth()
        val device = adapter.getRemoteDevice("00:11:22:33:44:03")
        // An unknown handle gives -1 for read and write alike.
        assertEquals(-1, BleBridge.read(4242, ByteArray(1)))
        assertEquals(-1, BleBridge.write(4242, ByteArray(1)))
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // This scan runs on a separate thread and is never awaited; it only has to register a
        // callback.
        Executors.newSingleThreadExecutor().submit { BleBridge.scanDevicesJson(3, "") }
        TestApp.pump { scanner.scanCallbacks.isNotEmpty() }
        val connect = coreThread.submit<Int> { BleBridge.connect(device.address) }
        // connect blocks on the core thread; the test waits until it has opened its GATT link.
        TestApp.pump { shadowOf(device).bluetoothGatts.isNotEmpty() }
        // A scan result reaching the main thread while the connect waits for its link is taken at once.
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -40, 1))
        val gatt = shadowOf(device).bluetoothGatts.single()
        val rx = answerAsUart(device)
        val handle = connect.await()
        // BLE handles are at least 1000 here.
        assertTrue(handle >= 1000)
        // The CCCD holds the enable value, so setup switched notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(BleBridge.CCCD).value)
        // Connecting an address already open returns the same handle instead of a second link.
        assertEquals(handle, core { BleBridge.connect(device.address) })

        assertEquals(6, core { BleBridge.write(handle, "L0500\n".toByteArray()) })
        // The 6 bytes reach the GATT as one write.
        assertArrayEquals("L0500\n".toByteArray(), shadowOf(gatt).latestWrittenBytes)
        // A notification on rx is buffered until read collects it.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx, "ok".toByteArray())
        val buf = ByteArray(8)
        assertEquals(2, BleBridge.read(handle, buf))
        assertEquals("ok", buf.decodeToString(0, 2))
        BleBridge.close(handle)
        // Closing completes asynchronously, hence the pump until the shadow GATT reports closed.
        assertTrue(TestApp.pump { shadowOf(gatt).isClosed })
        assertEquals(-1, BleBridge.write(handle, ByteArray(1)))

        // Called on the main thread, the connect still opens the link, from its own thread.
        val other = adapter.getRemoteDevice("00:11:22:33:44:04")
        // Polls every 10 ms for the GATT and then answers as the peripheral; as a daemon it cannot
        // keep the JVM alive.
        Thread { while (shadowOf(other).bluetoothGatts.isEmpty()) Thread.sleep(10); answerAsUart(other) }.apply { isDaemon = true }.start()
        // connect is called straight from the test thread, and the handle it returns maps to a Ble
        // session.
        assertTrue(BleBridge.sessions[BleBridge.connect(other.address)] is BleBridge.Session.Ble)
    }

    @Test
    fun usbSerialListsOpensWritesReadsClosesAndBroadcastsToWhitelistedPorts() {
        val usb = TestApp.start().getSystemService(UsbManager::class.java)!!
        fun serial(name: String, permitted: Boolean) {
            // Each port has one CDC data interface with a bulk IN and a bulk OUT endpoint;
            // permitted decides whether USB permission is already granted.
            val data = UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            data.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
            val config = UsbConfiguration(1, "cdc", 0, 50).apply { setInterfaces(arrayOf(data)) }
            shadowOf(usb).addOrUpdateUsbDevice(UsbDevice.Builder(name, 0x2341, 0x43, 0, 0, 0, "Maker", "SR6", "1.0",
                arrayOf(config), "1", false, false, false, false, false).build(IUsbSerialReader.Default()), permitted)
        }
        serial("/dev/bus/usb/001/002", true)
        serial("/dev/bus/usb/001/003", false)
        val ports = JSONArray(core { UsbBridge.listPortsJson() })
        // Names are the device path plus ":0", sorted so the check does not depend on enumeration
        // order.
        assertEquals(listOf("/dev/bus/usb/001/002:0", "/dev/bus/usb/001/003:0"), (0 until ports.length()).map { ports.getJSONObject(it).getString("port_name") }.sorted())
        // A port without USB permission opens with -2.
        assertEquals(-2, core { UsbBridge.openPort("/dev/bus/usb/001/003:0", 115200) })

        val handle = core { UsbBridge.openPort("/dev/bus/usb/001/002:0", 115200) }
        assertTrue(handle > 0)
        assertEquals(6, core { UsbBridge.writePort(handle, "L0500\n".toByteArray()) })
        // sent shows the bytes that reached the bulk OUT endpoint.
        assertEquals("L0500\n", SerialLine.sent(6))
        SerialLine.fromDevice.add("ok".toByteArray())
        // readPort returns the 2 queued bytes.
        assertEquals(2, core { UsbBridge.readPort(handle, ByteArray(16)) })

        // The list takes names in the "serial_" form VrUsbRoutes builds, not raw port names.
        UsbBridge.setVrSr6Devices(listOf("serial__dev_bus_usb_001_002:0"))
        // The broadcast trims the text, ends it with a newline and returns how many ports it wrote
        // to.
        assertEquals(1, core { UsbBridge.broadcastVrUtf8(" L0999 ") })
        assertEquals("L0999\n", SerialLine.sent(6))
        assertEquals("""{"connected":1,"writes":1,"failures":0,"error":""}""", UsbBridge.vrStatusJson().toString())
        UsbBridge.closePort(handle)
        assertEquals(-1, core { UsbBridge.writePort(handle, "x".toByteArray()) })
        // connected drops to 0 once the only open port is closed.
        assertEquals(0, UsbBridge.vrStatusJson().getInt("connected"))

        // A port that fails a broadcast write is counted and closed.
        val again = core { UsbBridge.openPort("/dev/bus/usb/001/002:0", 9600) }
        SerialLine.broken = true
        assertEquals(0, core { UsbBridge.broadcastVrUtf8("L0000") })
        val status = UsbBridge.vrStatusJson()
        // writes stays at 1 from the earlier broadcast, the failed write adds a failure and the
        // port is no longer connected.
        assertEquals(listOf(0, 1, 1), listOf(status.getInt("connected"), status.getInt("writes"), status.getInt("failures")))
        assertTrue(status.getString("error").isNotEmpty())
        // The failed port was closed, so its handle reads -1.
        assertEquals(-1, UsbBridge.readPort(again, ByteArray(1)))
    }

    @Test
    fun gyroMapsSensorEventsToAxesOnlyWhileEnabledAndRecentresOnEnable() {
        val linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val appSensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // The sensors are added before start so they exist when the app looks them up; events then
        // go through the started app's manager.
        appSensors.addSensor(linear)
        appSensors.addSensor(rotation)
        val sensors = shadowOf(TestApp.start().getSystemService(SensorManager::class.java))
        fun send(sensor: Sensor, vararg values: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
        // Reads the six axes in a fixed order from the plugin's JSON.
        fun axes() = JSONObject(GyroPlugin.axesJson()).let { json -> listOf("L0", "L1", "L2", "R0", "R1", "R2").map { json.getDouble(it) } }
        // Compares within 0.001; zip stops at the shorter list.
        fun assertAxes(vararg expected: Double) = expected.zip(axes()).forEach { (e, a) -> assertEquals(e, a, 1e-3) }
        val tilt = Math.toRadians(15.0) // a 30° pitch as a rotation vector
        // The x, y, z and w parts of a rotation about x.
        val pitched = floatArrayOf(Math.sin(tilt).toFloat(), 0f, 0f, Math.cos(tilt).toFloat())

        GyroPlugin.setEnabled(true)
        // The identity orientation comes first as the rest pose.
        send(rotation, 0f, 0f, 0f, 1f)
        send(linear, 0f, 3f, 0f)
        send(rotation, *pitched)
        // Only L0 and R1 leave 50 after these three events.
        assertAxes(64.4375, 50.0, 50.0, 50.0, 38.3333, 50.0)
        // Each axis gets four digits and interval 100; here 50 gives 4999 and 64.4375 gives 6443.
        assertEquals("L06443I100 L14999I100 L24999I100 R04999I100 R13832I100 R24999I100", GyroPlugin.buildCommand())

        GyroPlugin.setEnabled(false)
        send(linear, 6f, 6f, 6f)
        // Events sent while disabled change nothing.
        assertAxes(64.4375, 50.0, 50.0, 50.0, 38.3333, 50.0)
        GyroPlugin.setEnabled(true)
        // Enabling again puts every axis back at 50.
        assertAxes(50.0, 50.0, 50.0, 50.0, 50.0, 50.0)
        send(rotation, *pitched)
        // The same pitch that moved R1 before now leaves every axis at 50, so the reference was
        // reset on enable.
        assertAxes(50.0, 50.0, 50.0, 50.0, 50.0, 50.0)

        // Facing about south, a 10° turn across ±180° moves R0 a little, not to an end.
        fun heading(deg: Double) = Math.toRadians(deg / 2).let { floatArrayOf(0f, 0f, Math.sin(it).toFloat(), Math.cos(it).toFloat()) }
        GyroPlugin.setEnabled(true)
        send(rotation, *heading(175.0))
        // 185° equals -175°, so a difference taken without wrapping would be 350° instead of 10°.
        send(rotation, *heading(185.0))
        assertEquals(3.889, Math.abs(axes()[3] - 50), 1e-2) // 35 % of the way to 10/90 of the span
    }

    @Test
    fun deovrClientKeepsAliveAppliesPlayerStateAndResendsOpenUntilConfirmedOrThrice() {
        TestApp.start()
        assertEquals("", VideoHttpServer.lanHost())
        ServerSocket().use { server ->
            server.reuseAddress = true
            server.bind(InetSocketAddress("127.0.0.1", 23554))
            // accept waits at most 10 s for the client.
            server.soTimeout = 10_000
            // The request is accepted before any player is connected; the client then connects to
            // this listener.
            assertTrue(DeovrRemoteBridge.requestOpenAndPlay("http://127.0.0.1:8080/v/other.mp4"))
            server.accept().use { peer ->
                peer.soTimeout = 5_000
                val input = DataInputStream(peer.getInputStream())
                // The length prefix is 4-byte little-endian, so the big-endian readInt is
                // byte-reversed before the body is read.
                fun frame() = String(input.readNBytes(Integer.reverseBytes(input.readInt())))
                // Reads frames until the deadline; a frame begun before it is still read in full.
                fun framesFor(ms: Long) = (System.currentTimeMillis() + ms).let { end -> buildList { while (System.currentTimeMillis() < end) add(frame()) } }
                // Empty frames are keep-alives; the rest are JSON requests whose path is
                // collected.
                fun opens(frames: List<String>) = frames.filter { it.isNotEmpty() }.map { JSONObject(it).getString("path") }
                // Replies use the same length-prefixed little-endian framing.
                fun send(json: String) = json.toByteArray().let {
                    peer.getOutputStream().write(ByteBuffer.allocate(4 + it.size).order(ByteOrder.LITTLE_ENDIAN).putInt(it.size).put(it).array())
                }

                // Never confirmed: sent three times, 3 s apart, with keep-alives in between.
                val unconfirmed = framesFor(9_800)
                // A fourth send would fall at about 9 s, inside the 9.8 s window, so its absence
                // shows the limit of three.
                assertEquals(List(3) { "http://127.0.0.1:8080/v/other.mp4" }, opens(unconfirmed))
                // At least 15 keep-alives arrive in that window.
                assertTrue(unconfirmed.count { it.isEmpty() } >= 15)

                DeovrRemoteBridge.requestOpenAndPlay("http://127.0.0.1:8080/v/Movie%20One.mp4")
                // Keep-alives are skipped until the new open frame arrives, so the state reply
                // follows it.
                while (frame().isEmpty()) Unit
                // The resource names the same file as the percent-encoded URL, in another case and
                // folder; playerState 0 counts as playing.
                send("""{"currentTime":12.5,"playbackSpeed":2.0,"playerState":0,"resource":"/media/movie one.mp4"}""")
                assertTrue(TestApp.pump { DeovrRemoteBridge.isPlaying() })
                val first = DeovrRemoteBridge.getPlaybackTimeMs()
                Thread.sleep(300)
                // At speed 2.0, 300 ms of wall time adds at least 550 ms of position, slack below
                // the ideal 600 ms.
                assertTrue(first >= 12_500 && DeovrRemoteBridge.getPlaybackTimeMs() - first >= 550)
                // The matching state confirmed the open: no resend in 3.5 s, past the 3 s
                // interval.
                assertEquals(emptyList<String>(), opens(framesFor(3_500)))
                send("""{"playerState":1}""")
                assertTrue(TestApp.pump { !DeovrRemoteBridge.isPlaying() })
                // Paused, the position is the last one the player sent, 12.5 s, not the
                // extrapolated one.
                assertEquals(12_500, DeovrRemoteBridge.getPlaybackTimeMs())
            }
        }
        // Stops the client once the listener is closed.
        DeovrRemoteBridge.stop()
    }
}
