/*
 * Creates, without connecting, an unauthenticated RFCOMM socket to the device's BleBridge.SPP_UUID
 * service record.
 */
package com.sydetor.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

internal class InsecureRfcommSocketFactory(
    private val device: BluetoothDevice,
) : Function0<BluetoothSocket?> {
    override fun invoke(): BluetoothSocket? = device.createInsecureRfcommSocketToServiceRecord(BleBridge.SPP_UUID)
}
