/*
 * Redraws whenever setWaveData hands it a new array: one vertical line per byte, spread evenly
 * across the width and centred on the middle row. An empty array draws nothing.
 */
package com.welbenia.japa.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the recorder's spectrum bytes as vertical bars around the middle line.
 */
class AudioView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var waveData = ByteArray(0)
        private set
    private val paint = Paint().apply { color = Color.parseColor("#1E88E5") }

    fun setWaveData(data: ByteArray) {
        waveData = data
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val middle = height / 2f
        val step = width.toFloat() / waveData.size.coerceAtLeast(1)
        paint.strokeWidth = step.coerceAtLeast(1f)
        waveData.forEachIndexed { i, b ->
            val half = (b.toInt() and 0xFF) * middle / 255
            canvas.drawLine(i * step, middle - half, i * step, middle + half, paint)
        }
    }
}
