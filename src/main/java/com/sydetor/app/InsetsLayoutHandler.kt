/*
 * Pads a view from window insets. The four Any? fields hold the constructor's arguments, and p
 * casts them back.
 */
package com.sydetor.app

import I.F0_2
import I.u0_2
import I.v0_2
import I.w0_2
import I.x0_2

import android.os.Build
import android.view.View
import android.view.Window

internal class InsetsLayoutHandler : I.u_2 {
    private val view: Any?
    private val floatingInsets: IntArray
    private val window: Any?
    private val padding: Any?

    constructor(view: View, floatingInsets: IntArray, window: Window?, padding: MobileContentPadding) {
        this.view = view
        this.floatingInsets = floatingInsets
        this.window = window
        this.padding = padding
    }

    override fun p(view: View, windowInsets: F0_2): F0_2 {
        val content = this.view as View
        val window = this.window as Window?
        val padding = this.padding as MobileContentPadding
        MobileWindowInsets.applyInsets(content, floatingInsets, window, padding, windowInsets)
        // builder matching the running API level
        val insets: x0_2 = if (Build.VERSION.SDK_INT > 29) w0_2(windowInsets) else if (Build.VERSION.SDK_INT == 29) v0_2(windowInsets) else u0_2(windowInsets)
        insets.c(143, A.d_2.e)
        insets.d(135, A.d_2.e)
        return insets.b()
    }
}
