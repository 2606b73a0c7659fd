/*
 * Re-applies window insets to the view after every layout change, using the same helper as
 * InsetsLayoutHandler.onApplyWindowInsets. When no insets can be read for the view yet, the
 * change is ignored.
 */
package com.sydetor.app

import android.view.View
import android.view.Window

import androidx.core.view.ViewCompat

internal class LayoutChangeListener(
    private val view: View,
    private val windowLocation: IntArray,
    private val window: Window,
    private val padding: MobileContentPadding,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val insets = ViewCompat.getRootWindowInsets(view) ?: return
        applyInsets(view, windowLocation, window, padding, insets)
    }
}
