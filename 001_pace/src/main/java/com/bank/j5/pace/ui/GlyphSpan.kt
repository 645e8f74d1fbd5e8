package com.bank.j5.pace.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * The drawable [d] as a square glyph of [sizePx], tinted [color] and centred [midPx] above the
 * baseline (half the figure height), followed by a [gapPx] before the text after it.
 * HudText.glyphAdvance counts on the advance being sizePx + gapPx.
 */
class GlyphSpan(
    private val d: Drawable,
    private val sizePx: Float,
    private val gapPx: Float,
    private val midPx: Float,
    private val color: Int,
) : ReplacementSpan() {

    // The line metrics are left to the surrounding text; the glyph only takes its advance.
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (sizePx + gapPx).roundToInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // One drawable can back several spans of different colours, so the tint and bounds are
        // set at each draw rather than when the span is made.
        val s = sizePx.roundToInt()
        d.setBounds(0, 0, s, s)
        d.setTint(color)
        val save = canvas.save()
        canvas.translate(x, y - midPx - sizePx / 2f)
        d.draw(canvas)
        canvas.restoreToCount(save)
    }
}
