/*
 * Draws subtitle text on the headset's subtitle surface (1600x320). The activity clears the canvas
 * and decides visibility; this only holds the surface and lays out the lines.
 */
package com.sydetor.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Surface

class OpenXrSubtitleRenderer(val surface: Surface) {

    enum class Size(val label: String, val textPx: Float) {
        SMALL("小", 44f),
        NORMAL("标准", 56f),
        LARGE("大", 72f),
    }

    companion object {
        /** Centres each line of [text] horizontally, the last line 36 px above the bottom edge. */
        fun drawText(canvas: Canvas, text: String, size: Size) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = size.textPx
                textAlign = Paint.Align.CENTER
                setShadowLayer(6f, 0f, 2f, Color.BLACK)
            }
            val lines = text.split('\n')
            val lineHeight = size.textPx * 1.25f
            var y = canvas.height - 36f - (lines.size - 1) * lineHeight
            for (line in lines) {
                canvas.drawText(line, canvas.width / 2f, y, paint)
                y += lineHeight
            }
        }
    }
}
