/*
 * Binds one BLE session so each chunk goes to BleBridge.bleWriteChunk.
 */
package com.sydetor.app

internal class BleWriteChunkLambda(
    private val ble: BleBridge.Session.Ble,
) : Function1<ByteArray, Boolean> {
    override fun invoke(chunk: ByteArray): Boolean = BleBridge.bleWriteChunk(ble, chunk)
}
