/*
 * Turns GATT events for one BLE session into session state and a one-shot wait signal. A
 * connection failure, a failed discovery start, a disconnect or finished discovery releases latch
 * exactly once, guarded by finished. Disconnects after that schedule reconnects instead. Write and
 * descriptor results release the session's pending-write and notification latches, and
 * notifications go to the incoming buffer.
 */
package com.sydetor.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class BleGattCallback(
    private val sessionKey: Int,
    private val ble: BleBridge.Session.Ble,
    private val device: BluetoothDevice,
    private val connected: AtomicBoolean,
    private val errorStatus: AtomicInteger,
    private val finished: AtomicBoolean,
    private val latch: CountDownLatch,
    private val hint: String,
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Events from a replaced session or an older gatt object are ignored; every callback opens
        // with this guard.
        if (BleBridge.sessions[sessionKey] !== ble || gatt !== ble.gatt) return
        Log.i("BleBridge", "GATT state address=${device.address} status=$status state=$newState")
        // This check comes first, so a failing status before any successful connect records the
        // error and ends the wait instead of retrying.
        if (status != BluetoothGatt.GATT_SUCCESS && !connected.get()) {
            errorStatus.set(status)
            if (finished.compareAndSet(false, true)) latch.countDown()
        } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            connected.set(true)
            ble.gattConnected = true
            ble.linkLost = false
            // If discovery cannot start, the waiter is released now; otherwise
            // onServicesDiscovered releases it.
            if (!gatt.discoverServices() && finished.compareAndSet(false, true)) {
                latch.countDown()
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            ble.ready.set(false)
            ble.notified = false
            // A disconnect before the wait has finished only ends the wait; a drop after that
            // schedules a reconnect in 800 ms.
            if (finished.compareAndSet(false, true)) {
                latch.countDown()
            } else if (BleBridge.sessions[sessionKey] === ble) {
                // Retry the connection shortly while this session is still the active one.
                BleBridge.mainHandler.postDelayed(
                    GattReconnectRunnable(
                        sessionKey,
                        ble,
                        device,
                        gatt,
                    ),
                    800L,
                )
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (BleBridge.sessions[sessionKey] !== ble || gatt !== ble.gatt) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (finished.compareAndSet(false, true)) latch.countDown()
            return
        }
        // Readiness is cleared before the new profile is chosen, so a rediscovery starts from not
        // ready.
        ble.ready.set(false)
        ble.notified = false
        ble.notificationStatus = null
        val tx = BleBridge.findWritableTxCharacteristic(gatt, hint)
        ble.txCharacteristic = tx
        ble.txUuid = tx?.uuid?.toString().orEmpty()
        if (tx != null) {
            // Checked in order: the legacy characteristic first, then the exact UART and ME
            // service/characteristic pairs, then the hint's family, then zx-uart.
            ble.transportFamily = when {
                tx.uuid == BleBridge.LEGACY_00FE_CHAR -> "dk-00fe"
                tx.service?.uuid == BleBridge.UART_SERVICE && tx.uuid == BleBridge.UART_TX -> "nordic-uart"
                tx.service?.uuid == BleBridge.ME_SERVICE && tx.uuid == BleBridge.ME_CHAR -> "mechanical-era-custom"
                else -> BleBridge.bleHardwareFamily(hint) ?: "zx-uart"
            }
            val rx = BleBridge.findUartRxCharacteristic(tx)
            ble.notifyUuid = rx?.uuid?.toString().orEmpty()
            // ready takes enableRxNotify's result; onDescriptorWrite can clear it later if the
            // CCCD write fails.
            ble.ready.set(BleBridge.enableRxNotify(ble, gatt, rx))
            Log.i(
                "BleBridge",
                "BLE UART family=${ble.transportFamily} service=${tx.service?.uuid} " +
                    "write=${ble.txUuid} notify=${ble.notifyUuid} on ${device.address}",
            )
        } else {
            Log.w(
                "BleBridge",
                "BLE profile failed stage=service-characteristic family=${BleBridge.bleHardwareFamily(hint) ?: "ordinary"} on ${device.address}",
            )
        }
        // The wait ends after discovery even when no writable characteristic was found, so callers
        // must check txCharacteristic or ready.
        if (finished.compareAndSet(false, true)) latch.countDown()
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (BleBridge.sessions[sessionKey] !== ble || gatt !== ble.gatt) return
        // Payload is the MTU minus the 3-byte ATT header, capped at 512: MTU 247 gives 244 and MTU
        // 517 gives 512. A failed negotiation or an MTU below 23 keeps the previous size.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu >= 23) {
            ble.attPayloadMax = (mtu - 3).coerceAtMost(512)
        }
    }

    /**
     * This form receives the value directly from newer Android versions.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (BleBridge.sessions[sessionKey] !== ble || gatt !== ble.gatt) return
        BleBridge.appendIncoming(ble, value)
    }

    /**
     * This older form reads the value from the characteristic; both forms feed appendIncoming.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        if (BleBridge.sessions[sessionKey] !== ble || gatt !== ble.gatt) return
        BleBridge.appendIncoming(ble, characteristic.value)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        if (BleBridge.sessions[sessionKey] !== ble || gatt !== ble.gatt) return
        // The status is stored before the latch is released, so the waiting writer reads this
        // write's result.
        if (characteristic.uuid == ble.txCharacteristic?.uuid) {
            ble.pendingWriteStatus.set(status)
            ble.pendingWriteLatch?.countDown()
        }
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        if (BleBridge.sessions[sessionKey] !== ble || gatt !== ble.gatt) return
        if (descriptor.uuid == BleBridge.CCCD) {
            ble.notificationStatus = status
            // A failed CCCD write clears ready, and notifySetupLatch is released on success and
            // failure alike.
            ble.notified = status == BluetoothGatt.GATT_SUCCESS
            if (!ble.notified) ble.ready.set(false)
            Log.i("BleBridge", "BLE notification setup completed notified=${ble.notified} status=$status")
            ble.notifySetupLatch?.countDown()
        }
    }
}
