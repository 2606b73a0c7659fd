/*
 * Holds four integer side amounts, used by applyInsets as base padding and as computed overlap.
 */
package com.sydetor.app

internal data class MobileContentPadding(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
