/*
 * Formats a byte as two lowercase hex digits, negative bytes as their unsigned value, so -1 gives
 * ff.
 */
package com.sydetor.app

internal class HexByteFormatter : (Byte) -> String {
    override fun invoke(byte: Byte): String = "%02x".format(byte)

    companion object {
        val HEX_FORMATTER: (Byte) -> String = HexByteFormatter()
    }
}
