/*
 * Serves two unrelated roles, chosen by constructor: one instance pads a view from window insets,
 * the other builds a list of q0.m_2 entries for a group. The four Any? fields hold whichever
 * constructor's arguments were given, and each method casts them back: onApplyWindowInsets needs
 * the first constructor, a the second. The list builder first finds a pixel limit across the
 * group's entries, then marks each entry as within or beyond it.
 */
package com.sydetor.app

import a0.T_2

import android.graphics.Point
import android.view.View
import android.view.Window

import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import d0.I_2

import u2.B_2
import u2.E_2
import u2.V_2

internal class InsetsLayoutHandler : OnApplyWindowInsetsListener, q0.k_2<q0.m_2> {
    private val view: Any?
    private val floatingInsets: IntArray
    private val window: Any?
    private val padding: Any?

    constructor(view: View, floatingInsets: IntArray, window: Window, padding: MobileContentPadding) {
        this.view = view
        this.floatingInsets = floatingInsets
        this.window = window
        this.padding = padding
    }

    /**
     * Reuses the shared fields: params goes into view, text into window and sizeOverride into
     * padding, matching the casts in a.
     */
    constructor(params: q0.i_2, text: String?, valuesByIndex: IntArray, sizeOverride: Point?) {
        this.view = params
        this.window = text
        this.floatingInsets = valuesByIndex
        this.padding = sizeOverride
    }

    override fun a(index: Int, group: T_2, support: IntArray): V_2<q0.m_2> {
        val params = view as q0.i_2
        val text = window as String?
        val sizeOverride = padding as Point?
        val indexValue = floatingInsets[index]
        // Both axes come from the override when one is given, otherwise from params; Int.MAX_VALUE
        // on either axis turns the limit off below.
        val width = sizeOverride?.x ?: params.e
        val height = sizeOverride?.y ?: params.f
        val mayRotate = params.h
        // Int.MAX_VALUE means no size limit applies
        var maxPixels = Int.MAX_VALUE
        if (width != Int.MAX_VALUE && height != Int.MAX_VALUE) {
            // smallest pixel count among formats that nearly fill the fitted size
            for (i in 0 until group.a) {
                val format = group.d[i]
                val formatWidth = format.v
                val formatHeight = format.w
                if (formatWidth > 0 && formatHeight > 0) {
                    val fitWidth: Int
                    val fitHeight: Int
                    // When rotation is allowed and the entry's orientation differs from the
                    // target's, the target is swapped, so a 720x1280 entry checked against
                    // 1920x1080 is fitted into 1080x1920.
                    if (mayRotate && (formatWidth > formatHeight) != (width > height)) {
                        fitWidth = height
                        fitHeight = width
                    } else {
                        fitWidth = width
                        fitHeight = height
                    }
                    val scaledWidth = formatWidth * fitHeight
                    val scaledHeight = formatHeight * fitWidth
                    val fitted = if (scaledWidth >= scaledHeight) {
                        Point(fitWidth, I_2.e(scaledHeight, formatWidth))
                    } else {
                        Point(I_2.e(scaledWidth, formatHeight), fitHeight)
                    }
                    val pixels = formatWidth * formatHeight
                    // An entry counts only if both its sides reach 98% of the fitted size,
                    // truncated to an int; for a fitted width of 1920 that is 1881.
                    if (formatWidth >= (fitted.x * 0.98f).toInt() && formatHeight >= (fitted.y * 0.98f).toInt() && pixels < maxPixels) {
                        maxPixels = pixels
                    }
                }
            }
        }
        val builder: B_2<q0.m_2> = E_2.i()
        for (i in 0 until group.a) {
            val format = group.d[i]
            val pixelCount = if (format.v != -1 && format.w != -1) format.v * format.w else -1
            // && binds first, so with no limit every entry is within size; otherwise an entry with
            // an unknown (-1) side never is.
            val withinSize = maxPixels == Int.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixels
            builder.b(q0.m_2(index, group, i, params, support[i], text, indexValue, withinSize))
        }
        return builder.f()
    }

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val content = this.view as View
        val window = this.window as Window
        val padding = this.padding as MobileContentPadding
        applyInsets(content, floatingInsets, window, padding, windowInsets)
        // the builder picks the implementation matching the running API level
        return WindowInsetsCompat.Builder(windowInsets)
            .setInsets(143, Insets.NONE)
            .setInsetsIgnoringVisibility(135, Insets.NONE)
            .build()
    }
}
