package com.bank.j5.pace.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.View
import com.bank.j5.pace.R
import java.util.Locale

/**
 * The trips' average kWh/100: one stem and dot per trip, the latest trip's dot larger and brighter with
 * its value, plus a dashed average line labelled in the left gutter.
 *
 * The y-scale spans min..max of the values and the average (plus padding), so the average line can never
 * leave the plot.
 */
class TripChart(
    context: Context,
    num: Typeface,
    private val dpPx: Float,
) : View(context) {

    private var values: List<Double> = emptyList()
    private var avg: Double? = null

    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stem = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = PaceStyle.MUTED; strokeCap = Paint.Cap.ROUND
    }
    private val avgLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PaceStyle.MUTED; style = Paint.Style.STROKE }
    private val dash = DashPathEffect(floatArrayOf(6f * dpPx, 5f * dpPx), 0f)
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = num; fontFeatureSettings = "tnum"
    }
    private val path = Path()

    fun set(kwhPer100: List<Double>, average: Double?) {
        // Lists compare by content, so re-sending the same data skips rebuilding the description
        // and the redraw.
        if (kwhPer100 == values && average == avg) return
        values = kwhPer100
        avg = average
        // Numbers use Locale.US, so the decimal point is always a dot.
        contentDescription = buildString {
            append(context.getString(R.string.chart_desc, kwhPer100.size,
                kwhPer100.joinToString(", ") { String.format(Locale.US, "%.1f", it) }))
            if (average != null) append(". " + context.getString(R.string.chart_desc_avg,
                String.format(Locale.US, "%.1f", average)))
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Also guards values.min() and max(), which throw on an empty list.
        if (values.isEmpty()) return
        val w = width.toFloat()
        val h = height.toFloat()
        // Text size first: the caps padding below tracks it.
        val lh = h * 0.15f
        label.textSize = lh
        // No average given: the dashed line shows the average of what's plotted.
        val avgV = avg ?: values.average()
        // Fit with the average included so its line can never leave the plot; flat drives
        // (all equal) still get breathing room off the 0.6 floor.
        val lo = minOf(values.min(), avgV)
        // Values 14.0 and 16.0 with average 15.0 give pad max(0.6, 0.24) = 0.6, so the scale runs
        // 13.4..16.6.
        val hi = maxOf(values.max(), avgV)
        // The 0.6 floor keeps yHi − yLo above zero when every value is equal, so yOf never divides
        // by zero.
        val pad = maxOf(0.6, (hi - lo) * 0.12)
        val yLo = lo - pad; val yHi = hi + pad
        // A margin of 1.4 line heights at top and bottom leaves room for the latest value's label
        // above or below its dot.
        val capPad = lh * 1.4f
        val top = capPad
        val bottom = h - capPad

        // Left label gutter, sized for the average label.
        val avgLabelRaw = context.getString(
            if (avg != null) R.string.chart_avg else R.string.chart_mean,
            String.format(Locale.US, "%.1f", avgV))
        val gutter = label.measureText(avgLabelRaw) + dpPx * 12f
        val left = gutter
        val right = w
        // yLo maps to bottom and yHi to top.
        fun yOf(v: Double) = (bottom - (bottom - top) * ((v - yLo) / (yHi - yLo))).toFloat()
        val plotW = right - left

        val avgY = yOf(avgV)
        avgLine.strokeWidth = maxOf(1f, dpPx * 1.5f)
        avgLine.pathEffect = dash
        path.reset(); path.moveTo(left - dpPx * 6f, avgY); path.lineTo(right, avgY); canvas.drawPath(path, avgLine)
        label.color = PaceStyle.MUTED
        label.textAlign = Paint.Align.LEFT
        canvas.drawText(avgLabelRaw, 0f, avgY + lh * 0.35f, label)

        // At least 10 slots: trips right-align to the newest slot, so the x-step stays fixed
        // until history exceeds the slot count.
        val slots = maxOf(values.size, SLOTS)
        // With 4 trips and plotW 300, slots is 10 and step is 30; the newest trip sits at left +
        // 285.
        val step = plotW / slots
        stem.strokeWidth = dpPx * 2f
        values.forEachIndexed { i, v ->
            val fromRight = values.size - 1 - i
            // fromRight 0 is the newest trip, centred in the last slot.
            val x = left + (slots - 0.5f - fromRight) * step
            val y = yOf(v)
            canvas.drawLine(x, avgY, x, y, stem) // stem from the average line
            dot.color = if (i == values.lastIndex) PaceStyle.TEXT else PaceStyle.MUTED
            canvas.drawCircle(x, y, (if (i == values.lastIndex) 7f else 5f) * dpPx, dot)
            if (i == values.lastIndex) {
                label.color = PaceStyle.TEXT
                label.textAlign = Paint.Align.CENTER
                // The label goes above the dot when the value is at or above the average, and
                // below otherwise; 7dp clears the larger dot.
                val ty = if (v >= avgV) y - dpPx * 7f - lh * 0.35f else y + dpPx * 7f + lh * 0.95f
                // Clamped by half the width of "00.0", so labels up to that width stay inside the
                // right edge.
                canvas.drawText(String.format(Locale.US, "%.1f", v), x.coerceAtMost(w - label.measureText("00.0") / 2), ty, label)
            }
        }
    }

    private companion object {
        const val SLOTS = 10
    }
}
