/*
 * One entry of a menu page. Consecutive buttons with the same non-empty row share a line; value
 * and upper are the slider or range positions (0..1) and valueText the text shown beside them.
 */
package com.sydetor.app

data class VrMenuEntry(
    val id: String,
    val label: String,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val kind: VrMenuKind = VrMenuKind.BUTTON,
    val row: String = "",
    val value: Float = 0f,
    val upper: Float = 1f,
    val valueText: String = "",
)
