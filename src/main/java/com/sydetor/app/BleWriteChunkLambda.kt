/*
 * Binds one BLE session so each chunk goes to BleBridge.bleWriteChunk.
 */
package com.sydetor.app

internal class BleWriteChunkLambda(
    private val ble: BleBridge.Session.Ble,
) : Function1<ByteArray, Int> {
    override fun invoke(chunk: ByteArray): Int = BleBridge.bleWriteChunk(ble, chunk)
}
