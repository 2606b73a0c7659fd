/*
 * Defines the fixed menu-panel palette as packed Int colours from android.graphics.Color.rgb. That
 * call sets alpha to 255, so every token here is fully opaque.
 */
package com.sydetor.app

import android.graphics.Color

/** Menu-panel colour tokens. */
internal object VrHudTheme {
    /**
     * Each token is computed once, when the object is first accessed.
     */
    val colorPanel = Color.rgb(31, 39, 44)
    val colorSlate = Color.rgb(66, 82, 90)
    val colorSteel = Color.rgb(48, 66, 71)
    val colorInk = Color.rgb(23, 31, 36)
    val colorTealDeep = Color.rgb(27, 70, 69)
    val colorTealBright = Color.rgb(83, 218, 202)
    val colorSnow = Color.rgb(239, 246, 247)
    val colorMist = Color.rgb(181, 193, 199)
    val colorAsh = Color.rgb(134, 146, 152)
    /** Text, knobs and track fills of disabled entries: the ash grey. */
    val colorDisabled = colorAsh
    val colorCoral = Color.rgb(255, 155, 159)
    val colorNight = Color.rgb(19, 25, 29)
    val colorAbyss = Color.rgb(15, 21, 25)
    val colorMaroon = Color.rgb(77, 35, 42)

}
