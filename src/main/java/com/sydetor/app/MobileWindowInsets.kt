/*
 * Pads a view so that its content clears the insets overlapping it on each side, on top of a
 * caller-supplied base padding. It reads the view's position in the window and the window bounds,
 * then turns each inset into the part that actually reaches inside the view. The view is only
 * changed when the resulting padding differs. The file name annotation makes the function callable
 * from Java as a static member of MobileWindowInsets.
 */
@file:JvmName("MobileWindowInsets")

package com.sydetor.app

import android.view.View
import android.view.Window
import androidx.core.view.WindowInsetsCompat

/**
 * windowLocation must hold at least two ints; it is overwritten with the view's window position.
 */
internal fun applyInsets(
    target: View,
    windowLocation: IntArray,
    window: Window,
    contentPadding: MobileContentPadding,
    insetsHolder: WindowInsetsCompat,
) {
    val targetWidth = target.width
    val targetHeight = target.height

    // A view not yet laid out has zero size, so its padding is left untouched.
    if (targetWidth <= 0 || targetHeight <= 0) {
        return
    }

    // 143 = system bars | IME | display cutout
    val windowInsets = insetsHolder.getInsets(143)

    target.getLocationInWindow(windowLocation)

    val windowMetrics = window.windowManager.currentWindowMetrics
    val windowBounds = windowMetrics.bounds
    val windowWidth = windowBounds.width()
    val windowHeight = windowBounds.height()

    val leftLocation = windowLocation[0]
    val topLocation = windowLocation[1]

    val geometry =
        if (
            windowWidth > 0 &&
            windowHeight > 0 &&
            targetWidth > 0 &&
            targetHeight > 0
        ) {
            // Each edge of the insets against the same edge of the view. Example for the right
            // side: window width 1080, view at x 0 with width 1000, so the gap is 80; an
            // inset of 48 gives −32, clamped to 0.
            MobileContentPadding(
                (windowInsets.left - leftLocation).coerceIn(0, targetWidth),
                (windowInsets.top - topLocation).coerceIn(0, targetHeight),
                (
                    windowInsets.right -
                        (windowWidth - leftLocation - targetWidth)
                    ).coerceIn(0, targetWidth),
                (
                    windowInsets.bottom -
                        (windowHeight - topLocation - targetHeight)
                    ).coerceIn(0, targetHeight),
            )
        } else {
            // Without usable window bounds, only the base padding is applied.
            MobileContentPadding(0, 0, 0, 0)
        }

    val paddingLeft = contentPadding.left + geometry.left
    val paddingTop = contentPadding.top + geometry.top
    val paddingRight = contentPadding.right + geometry.right
    val paddingBottom = contentPadding.bottom + geometry.bottom

    // Skipping the write when nothing changed keeps repeated calls from touching the view.
    if (
        target.paddingLeft != paddingLeft ||
        target.paddingTop != paddingTop ||
        target.paddingRight != paddingRight ||
        target.paddingBottom != paddingBottom
    ) {
        target.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }
}
