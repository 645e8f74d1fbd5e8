package com.bank.j5.pace.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bank.j5.pace.R
import com.bank.j5.pace.data.TripRecord
import com.bank.j5.pace.prefs.Lang
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Rows of the trip list: the day and time on the left, the figures in
 * aligned columns on the right. Each row also carries a content
 * description, so TalkBack speaks the whole trip in one go.
 */
internal class TripRows(
    private val a: Activity,
    private val k: ScreenKit,
    private val hud: HudText,
) {
    /**
     * Read on every access, so a change to the system clock setting shows on the next row built.
     */
    val is24: Boolean get() = DateFormat.is24HourFormat(a)

    /** Header labels paired with their column widths. */
    private val columns: List<Pair<String, Float>> by lazy {
        // zip keeps only as many pairs as the shorter list, so a label added without a width is
        // silently dropped.
        listOf(
            "km",
            "kWh/100km",
            a.getString(R.string.col_used),
            a.getString(R.string.col_smooth),
        ).zip(COLUMN_WIDTHS)
    }

    /** Glyph that leads the smoothness score. */
    private val smoothGlyph: Drawable by lazy {
        (a.getDrawable(R.drawable.ic_smooth)!!).mutate()
    }

    private val dayFmt: SimpleDateFormat by lazy {
        SimpleDateFormat("EEE d MMM", Lang.resolved(a))
    }

    /** Header row naming the figure columns. */
    fun heads(): View = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = k.px(44f)
        // This zero-width, weight-1 spacer matches the weighted day column in each row, so the
        // headers sit above the figures.
        addView(View(a), LinearLayout.LayoutParams(0, 1, 1f))
        for ((label, width) in columns) {
            addView(
                k.text(label, 13f, PaceStyle.MUTED).apply {
                    typeface = k.sansMedium
                    gravity = Gravity.END
                },
                LinearLayout.LayoutParams(k.px(width), LinearLayout.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    fun row(r: TripRecord): View = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = k.px(76f)
        setPadding(0, k.px(12f), 0, k.px(12f))
        // Figures the drive lacks are left out here, not spoken as dashes.
        contentDescription = buildString {
            append("${dayLabel(r.startMs)}, ${"%.1f".format(Locale.US, r.distanceKm)} km")
            r.kwhPer100?.let { append(", ${a.getString(R.string.row_desc_cons, "%.1f".format(Locale.US, it))}") }
            r.asTripEnd.battery?.let { append(", ${a.getString(R.string.row_desc_used, it.usedPct)}") }
            r.score?.let { append(", ${a.getString(R.string.row_desc_smooth, it)}") }
        }
        addView(
            LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(k.text(dayLabel(r.startMs), 18f, PaceStyle.TEXT))
                addView(TextView(a).apply {
                    text = SpannableStringBuilder().also { b ->
                        hud.whenLine(b, r.asTripEnd, is24, k.spPx(15f), k.spPx(13f))
                    }
                })
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        val figures = listOf(
            fig(if (r.distanceKm < 100) "%.1f".format(Locale.US, r.distanceKm) else "%.0f".format(Locale.US, r.distanceKm)),
            fig(r.kwhPer100?.let { "%.1f".format(Locale.US, it) }),
            fig(r.asTripEnd.battery?.usedPct?.toString()),
            SpannableStringBuilder().also { b ->
                scoreSpan(b, r.score, k.spPx(20f))
            },
        )
        // COLUMN_WIDTHS is indexed by position, so there must be exactly as many figures as
        // widths, or the lookup throws.
        for ((i, span) in figures.withIndex()) {
            addView(
                TextView(a).apply {
                    text = span
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    // Tabular digits give every digit the same width, so figures line up from row
                    // to row.
                    fontFeatureSettings = "tnum"
                },
                LinearLayout.LayoutParams(k.px(COLUMN_WIDTHS[i]), LinearLayout.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    /** A right-aligned table figure; an em dash where the drive has none. */
    private fun fig(v: String?) = SpannableStringBuilder().also {
        hud.span(it, v ?: "—", k.numMedium, k.spPx(20f), if (v != null) PaceStyle.TEXT_SOFT else PaceStyle.MUTED)
    }

    /** The smooth glyph followed by the score, or a dash when there is none. */
    fun scoreSpan(b: SpannableStringBuilder, score: Int?, size: Float) {
        hud.glyph(b, smoothGlyph, size, PaceStyle.MUTED, 1.45f)
        hud.span(b, score?.toString() ?: "—", k.numBold, size, if (score != null) PaceStyle.TEXT else PaceStyle.MUTED)
    }

    /** Appends a low-contrast word. */
    fun word(b: SpannableStringBuilder, s: String, size: Float) {
        hud.span(b, s, k.sans, size, PaceStyle.MUTED)
    }

    /** Today, yesterday, or the date for anything older. */
    fun dayLabel(ms: Long): String {
        // Midnight is found by clearing the fields of the local calendar rather than subtracting
        // 24 hours, so a 23- or 25-hour day at a clock change still splits at midnight. Timestamps
        // later than now also count as today.
        val now = Calendar.getInstance()
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        val startOfToday = now.timeInMillis
        // A calendar step back of one day gives the start of yesterday, even when that day is not
        // 24 hours long.
        now.add(Calendar.DAY_OF_YEAR, -1)
        return when {
            ms >= startOfToday -> a.getString(R.string.today)
            ms >= now.timeInMillis -> a.getString(R.string.yesterday)
            else -> dayFmt.format(ms)
        }
    }

    companion object {
        /** Column widths in dp; the header and every row share them. */
        val COLUMN_WIDTHS = listOf(84f, 104f, 76f, 88f)
    }
}
