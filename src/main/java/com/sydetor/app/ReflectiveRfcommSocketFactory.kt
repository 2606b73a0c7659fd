/*
 * Looks up createRfcommSocket(int) on the device's class by reflection and invokes it for channel
 * 1; lookup failures throw.
 */
package com.sydetor.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

internal class ReflectiveRfcommSocketFactory(
    private val device: BluetoothDevice,
) : Function0<BluetoothSocket?> {
    override fun invoke(): BluetoothSocket = device.javaClass
        .getMethod("createRfcommSocket", Integer.TYPE)
        .invoke(device, 1) as BluetoothSocket
}
