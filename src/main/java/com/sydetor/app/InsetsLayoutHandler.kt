/*
 * Pads a view from window insets.
 */
package com.sydetor.app

import android.view.View
import android.view.Window

import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

internal class InsetsLayoutHandler : OnApplyWindowInsetsListener {
    private val view: View
    private val windowLocation: IntArray
    private val window: Window
    private val padding: MobileContentPadding

    constructor(view: View, windowLocation: IntArray, window: Window, padding: MobileContentPadding) {
        this.view = view
        this.windowLocation = windowLocation
        this.window = window
        this.padding = padding
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        applyInsets(this.view, windowLocation, window, padding, windowInsets)
        // the builder picks the implementation matching the running API level
        return WindowInsetsCompat.Builder(windowInsets)
            .setInsets(143, Insets.NONE)
            .setInsetsIgnoringVisibility(135, Insets.NONE)
            .build()
    }
}
