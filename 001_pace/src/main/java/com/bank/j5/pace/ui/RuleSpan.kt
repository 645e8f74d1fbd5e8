package com.bank.j5.pace.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * A vertical rule of [widthPx] between a [gapBefore] and a [gapAfter], as tall as the figures it
 * separates: centred [midPx] above the baseline (half the figure height), so it spans 2 · [midPx].
 */
class RuleSpan(
    private val widthPx: Float,
    private val gapBefore: Float,
    private val gapAfter: Float,
    private val midPx: Float,
    private val color: Int,
) : ReplacementSpan() {

    // The line metrics are left to the surrounding text; the rule only takes its advance.
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (gapBefore + widthPx + gapAfter).roundToInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // The paint is shared with the rest of the line, so its colour and style are put back.
        val oldColor = paint.color; val oldStyle = paint.style
        paint.color = color; paint.style = Paint.Style.FILL
        val left = x + gapBefore
        canvas.drawRect(left, y - midPx * 2f, left + widthPx, y.toFloat(), paint)
        paint.color = oldColor; paint.style = oldStyle
    }
}
