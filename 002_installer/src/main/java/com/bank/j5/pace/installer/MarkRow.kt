package com.bank.j5.pace.installer

import android.widget.LinearLayout
import android.widget.TextView

/**
 * Pins a status [mark] to the middle of the first line of a label that wraps.
 *
 * The position comes from the label's own text geometry: its first line top, baseline and
 * descent. For a single-line label the default layout is kept.
 */
internal class MarkRow(
    activity: MainActivity,
    private val label: TextView,
    private val mark: Mark,
) : LinearLayout(activity) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val layout = label.layout ?: return
        if (layout.lineCount < 2) return
        // Midpoint of line top and baseline plus descent, less half the mark; top 0, baseline 30,
        // descent 8, mark 20 gives 9.
        val markTop = (label.top + label.totalPaddingTop +
            (layout.getLineTop(0) + layout.getLineBaseline(0) +
                label.paint.fontMetrics.descent) / 2f - mark.measuredHeight / 2f).toInt()
        // Only the vertical position moves; left and right stay where super.onLayout placed them.
        mark.layout(mark.left, markTop, mark.right, markTop + mark.measuredHeight)
    }
}
