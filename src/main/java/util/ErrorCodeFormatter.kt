/*
 * Turns a numeric platform error code into the code string used in error results, e.g. 2 with
 * the prefix "BLE_SCAN_" gives "BLE_SCAN_2".
 */
package util

object ErrorCodeFormatter {
    @JvmStatic
    fun format(errorCode: Int, prefix: String): String = prefix + errorCode
}
