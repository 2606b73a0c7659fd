/*
 * Pads a view from window insets. The four Any? fields hold the constructor's arguments, and
 * onApplyWindowInsets casts them back.
 */
package com.sydetor.app

import android.view.View
import android.view.Window

import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

internal class InsetsLayoutHandler : OnApplyWindowInsetsListener {
    private val view: Any?
    private val windowLocation: IntArray
    private val window: Any?
    private val padding: Any?

    constructor(view: View, windowLocation: IntArray, window: Window, padding: MobileContentPadding) {
        this.view = view
        this.windowLocation = windowLocation
        this.window = window
        this.padding = padding
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val content = this.view as View
        val window = this.window as Window
        val padding = this.padding as MobileContentPadding
        applyInsets(content, windowLocation, window, padding, windowInsets)
        // the builder picks the implementation matching the running API level
        return WindowInsetsCompat.Builder(windowInsets)
            .setInsets(143, Insets.NONE)
            .setInsetsIgnoringVisibility(135, Insets.NONE)
            .build()
    }
}
