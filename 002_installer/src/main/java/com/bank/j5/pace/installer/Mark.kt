package com.bank.j5.pace.installer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * The status mark beside a step or a check, one dot: filled for what is done or holds, a ring
 * for what runs now, is still to come, or is for the user to check.
 */
internal class Mark(context: Context, status: Status) : View(context) {

    enum class Status(val color: Int, val filled: Boolean) {
        DONE(0xFF4FDB8E.toInt(), true),
        NOW(0xFFF3F5F8.toInt(), false),
        TODO(0xFF3A404C.toInt(), false),
        CHECK(0xFFFFB547.toInt(), false),
    }

    private val size = (18 * resources.displayMetrics.density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = status.color
        style = if (status.filled) Paint.Style.FILL else Paint.Style.STROKE
        strokeWidth = size / 9f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(size, size)

    // The ring is inset by its stroke so it is not clipped at the view's edge.
    override fun onDraw(canvas: Canvas) =
        canvas.drawCircle(width / 2f, height / 2f, width / 2f - paint.strokeWidth, paint)
}
