/*
 * Carries either a GATT reconnect or an SMB host probe as a Runnable, with the token choosing
 * which. The secondary constructors fix both the token and the argument order, so the untyped
 * first, second and third fields cast back correctly only when the object is built through them.
 */
package com.sydetor.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch

internal class GattReconnectRunnable(
    private val token: Int,
    private val handle: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) : Runnable {
    constructor(
        handle: Int,
        session: BleBridge.Session.Ble,
        device: BluetoothDevice,
        gatt: BluetoothGatt,
    ) : this(0, handle, session, device, gatt)

    constructor(
        host: String,
        handle: Int,
        done: CountDownLatch,
        out: ConcurrentLinkedQueue<Pair<String, Int>>,
    ) : this(1, handle, host, done, out)

    override fun run() {
        when (token) {
            0 -> {
                val session = first as BleBridge.Session.Ble
                val device = second as BluetoothDevice
                val gatt = third as BluetoothGatt
                // Reconnect only while this session is still the registered, open one for the handle.
                if (BleBridge.sessions[handle] === session && !session.closed.get()) {
                    // A false return from gatt.connect() or an exception is only logged; this
                    // runnable never retries or rethrows.
                    try {
                        Log.i("BleBridge", "reconnecting GATT address=" + device.address + " handle=" + handle)
                        if (!gatt.connect()) {
                            Log.w("BleBridge", "GATT reconnect was not queued address=" + device.address)
                        }
                    } catch (e: Exception) {
                        Log.w("BleBridge", "GATT reconnect failed address=" + device.address + ": " + e.message)
                    }
                }
            }
            else -> SmbBridge.probeSmbHost(first as String, handle, second as CountDownLatch, third as ConcurrentLinkedQueue<Pair<String, Int>>)
        }
    }
}
