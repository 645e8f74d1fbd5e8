package com.bank.j5.pace.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.max

class ChargeBar(context: Context) : View(context) {

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PaceStyle.CONTROL }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PaceStyle.TEXT_SOFT }
    private val bounds = RectF()

    /** 0f-1f, or null when there is no reading. */
    var level: Float? = null
        set(value) {
            // Skips the redraw when the reading is unchanged.
            if (field == value) return
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        bounds.set(0f, 0f, width.toFloat(), h)
        // A corner radius of half the height gives fully round ends.
        canvas.drawRoundRect(bounds, h / 2, h / 2, track)

        val value = level ?: return
        // Out-of-range readings are clamped; 1.3 fills the full width.
        val fillWidth = width * value.coerceIn(0f, 1f)
        // A zero level leaves only the track.
        if (fillWidth <= 0f) return
        // Never draw the fill narrower than one rounded cap, or low charge
        // vanishes entirely.
        bounds.set(0f, 0f, max(fillWidth, h), h)
        canvas.drawRoundRect(bounds, h / 2, h / 2, fill)
    }
}
