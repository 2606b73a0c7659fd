/*
 * Sharpening modes of the headset video layer; value is the code handed to the native runtime.
 */
package com.sydetor.app

enum class VrClarityMode(val value: Int, val label: String) {
    OFF(0, "原始画质"),
    NORMAL(1, "标准锐化"),
    QUALITY(2, "高清 MQSR"),
}
