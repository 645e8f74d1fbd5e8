package com.bank.j5.pace.ui

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.animation.PathInterpolator
import com.bank.j5.pace.R
import com.bank.j5.pace.data.DockLayout
import com.bank.j5.pace.data.RideEvent
import com.bank.j5.pace.data.RideStats
import com.bank.j5.pace.data.TripEnd
import java.util.Calendar
import java.util.Locale

/**
 * Rich-text assembly for the HUD: style spans (numeric font + size + color),
 * the resource-driven trip sentences, the rule and glyph atoms and the
 * clock/energy formatting. [numBold]/[numMedium] are already-loaded faces.
 */
class HudText(
    private val ctx: Context,
    val numBold: Typeface,
    val numMedium: Typeface,
) {
    /** Height of the bold "0" relative to its text size; 0.7 when the measurement falls outside 0.5..0.9. */
    val figureRatio: Float = run {
        // The probe is measured at a text size of 100, so the bounds height divided by 100 is the
        // ratio itself.
        val probe = Paint().apply { typeface = numBold; textSize = 100f }
        val b = Rect().also { probe.getTextBounds("0", 0, 1, it) }
        (b.height() / 100f).takeIf { it in 0.5f..0.9f } ?: DockLayout.FIGURE_RATIO
    }

    fun span(b: SpannableStringBuilder, text: String, face: Typeface, px: Float, color: Int) {
        val s = b.length
        b.append(text)
        // Exclusive-exclusive spans cover only this run, so text appended later does not pick up
        // its font, size or color.
        b.setSpan(TypefaceSpan(face), s, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(AbsoluteSizeSpan(px.toInt()), s, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(ForegroundColorSpan(color), s, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun fillWords(sep: () -> Unit, word: (String) -> Unit, s: String) {
        // A separator next to a placeholder leaves an empty piece. For example, " · x" splits into
        // "" and "x", which gives sep() then word("x"), so the separator is still emitted while
        // empty words are dropped.
        s.split(" · ").forEachIndexed { i, p ->
            if (i > 0) sep()
            if (p.isNotEmpty()) word(p)
        }
    }

    /**
     * Walks `%N$s` placeholders of [template], emitting literal text through
     * [word] (split on " · ", each separator emitted through [sep]) and
     * argument slots, as zero-based indices, through [arg].
     */
    fun fill(
        template: String,
        word: (String) -> Unit,
        sep: () -> Unit,
        arg: (Int) -> Unit,
    ) {
        var last = 0
        for (m in PLACEHOLDER.findAll(template)) {
            fillWords(sep, word, template.substring(last, m.range.first))
            // Placeholders are 1-based in the template, so %1$s reaches [arg] as 0 and %2$s as 1.
            arg(m.groupValues[1].toInt() - 1)
            // The match range is inclusive, so literal text resumes one past its last character.
            last = m.range.last + 1
        }
        fillWords(sep, word, template.substring(last))
    }

    /** Localized name of a driving event. */
    fun event(e: RideEvent): String = ctx.getString(
        when (e) {
            RideEvent.HARD_BRAKE -> R.string.event_hard_brake
            RideEvent.HARD_START -> R.string.event_hard_start
            RideEvent.SHARP_TURN -> R.string.event_sharp_turn
        },
    )

    /** Per-kind plural parts of a ride's driving events ([R.string.no_harsh] when there are none). */
    fun eventParts(r: RideStats): List<String> {
        val res = ctx.resources
        return buildList {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            if (r.hardBrakes > 0) add(res.getQuantityString(R.plurals.hard_brakes, r.hardBrakes, r.hardBrakes))
            if (r.hardStarts > 0) add(res.getQuantityString(R.plurals.hard_starts, r.hardStarts, r.hardStarts))
            if (r.sharpTurns > 0) add(res.getQuantityString(R.plurals.sharp_turns, r.sharpTurns, r.sharpTurns))
        }.ifEmpty { listOf(ctx.getString(R.string.no_harsh)) }
    }

    /**
     * Appends a rule of [widthPx]: a space wearing a [RuleSpan], spaced by
     * 14/24 and 11/24 of [leadSize] and placed at half the figure height,
     * drawn in the hairline color.
     */
    fun rule(b: SpannableStringBuilder, leadSize: Float, widthPx: Float) {
        val s = b.length
        // The space only carries the replacement span, which does the drawing and sets the width.
        b.append(' ')
        b.setSpan(
            RuleSpan(widthPx, leadSize * 14f / 24f, leadSize * 11f / 24f, leadSize * figureRatio / 2f, PaceStyle.HUD_HAIRLINE),
            s, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    /**
     * Appends the drawable [d] as a space wearing a [GlyphSpan], sized
     * `figureSize · figureRatio · scale` and placed at half the figure height.
     */
    fun glyph(b: SpannableStringBuilder, d: Drawable, figureSize: Float, color: Int, scale: Float = 1.22f) {
        val s = b.length
        b.append(' ')
        val h = figureSize * figureRatio * scale
        // The second size, 0.38 of the glyph height, is the gap that [glyphAdvance] counts as the
        // extra 0.38 in its 1.38 factor. Both must change together.
        b.setSpan(GlyphSpan(d, h, h * 0.38f, figureSize * figureRatio / 2f, color), s, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Range row: the range figure ("—" when unknown) with its km-left unit,
     * a rule, then the [tripLine].
     */
    fun rangeLine(
        b: SpannableStringBuilder,
        rangeKm: Double?,
        tripKm: Double?,
        kwhPer100: Double?,
        tripGlyph: Drawable,
        valueSize: Float,
        unitSize: Float,
        valueColor: Int,
        ruleW: Float,
        tripSize: Float = valueSize,
        muted: Int = PaceStyle.MUTED,
        faint: Int = PaceStyle.FAINT,
        withConsumption: Boolean = true,
    ) {
        // Locale.US keeps the figures in ASCII digits with a "." decimal point whatever the device
        // locale is, and %.0f rounds to whole kilometres.
        val km = if (rangeKm != null) String.format(Locale.US, "%.0f", rangeKm) else "—"
        span(b, km, numBold, valueSize, if (rangeKm != null) valueColor else muted)
        span(b, " " + ctx.getString(R.string.km_left), numMedium, unitSize, muted)
        rule(b, valueSize, ruleW)
        tripLine(b, tripKm, kwhPer100, tripGlyph, tripSize, unitSize, muted, faint, withConsumption)
    }

    /**
     * Trip line: `[glyph] [trip-km] km  ·  [kWh/100km] kWh/100km`.
     * [withConsumption] drops the trailing consumption part.
     */
    fun tripLine(
        b: SpannableStringBuilder,
        tripKm: Double?,
        kwhPer100: Double?,
        tripGlyph: Drawable,
        size: Float,
        unitSize: Float,
        muted: Int = PaceStyle.MUTED,
        faint: Int = PaceStyle.FAINT,
        withConsumption: Boolean = true,
    ) {
        glyph(b, tripGlyph, size, muted)
        figure(b, tripKm, "%.1f", " km", size, unitSize, muted)
        if (!withConsumption) return
        span(b, "  ·  ", numMedium, unitSize, faint)
        figure(b, kwhPer100, "%.1f", " kWh/100km", size, unitSize, muted)
    }

    /**
     * One figure with its unit: a muted "—" when [v] is unknown, TEXT_SOFT
     * once numeric.
     */
    fun figure(b: SpannableStringBuilder, v: Double?, format: String, unit: String, size: Float, unitSize: Float, muted: Int = PaceStyle.MUTED) {
        val t = if (v != null) String.format(Locale.US, format, v) else "—"
        span(b, t, numMedium, size, if (v != null) PaceStyle.TEXT_SOFT else muted)
        span(b, unit, numMedium, unitSize, muted)
    }

    /**
     * How far one leading [glyph] of the same size and scale advances:
     * `figureSize · figureRatio · scale · 1.38`.
     */
    fun glyphAdvance(figureSize: Float, scale: Float = 1.22f): Float = figureSize * figureRatio * scale * 1.38f

    /**
     * Trip time line: `11:10 PM – 1:07 AM  ·  6 min`.
     * [value]/[unit] are the sizes of values and of units.
     */
    fun whenLine(b: SpannableStringBuilder, end: TripEnd, is24: Boolean, value: Float, unit: Float) {
        val from = clock(end.startMs, is24)
        val to = clock(end.endMs, is24)
        span(b, from.first, numMedium, value, PaceStyle.TEXT_SOFT)
        // In 12-hour mode the start meridiem is shown only when it differs from the end one,
        // giving "11:10 PM – 1:07 AM" but "1:00 – 2:00 PM". The end meridiem is always shown.
        if (!is24 && from.second != to.second) span(b, " " + from.second, numMedium, unit, PaceStyle.MUTED)
        span(b, "  –  ", numMedium, unit, PaceStyle.MUTED)
        span(b, to.first, numMedium, value, PaceStyle.TEXT_SOFT)
        if (!is24) span(b, " " + to.second, numMedium, unit, PaceStyle.MUTED)
        span(b, "  ·  ", numMedium, unit, PaceStyle.FAINT)
        // "<1" for under a minute, hours and minutes from an hour on.
        val mins = end.minutes
        when {
            mins == 0L -> span(b, "<1", numMedium, value, PaceStyle.TEXT_SOFT)
            mins >= 60 -> {
                // For example, 125 minutes reads "2 h 5 min". The remainder is printed without
                // padding, so 61 minutes reads "1 h 1 min".
                span(b, (mins / 60).toString(), numMedium, value, PaceStyle.TEXT_SOFT)
                span(b, " h ", numMedium, unit, PaceStyle.MUTED)
                span(b, (mins % 60).toString(), numMedium, value, PaceStyle.TEXT_SOFT)
            }
            else -> span(b, mins.toString(), numMedium, value, PaceStyle.TEXT_SOFT)
        }
        span(b, " min", numMedium, unit, PaceStyle.MUTED)
    }

    /**
     * Energy line: `31 → 27 %  ·  [used_pct]  ·  5.0 kWh/100km`. The battery
     * parts appear only when the trip has battery data, the start/end pair
     * only when both ends are known.
     */
    fun energyLine(b: SpannableStringBuilder, end: TripEnd, value: Float, unit: Float) {
        val e = end.battery
        if (e != null) {
            if (e.fromPct != null && e.toPct != null) {
                span(b, "${e.fromPct}", numMedium, value, PaceStyle.TEXT_SOFT)
                // The arrow is drawn at 85% of the value size so it sits lighter between the two
                // percentages.
                span(b, " → ", numMedium, value * 0.85f, PaceStyle.MUTED)
                span(b, "${e.toPct}", numMedium, value, PaceStyle.TEXT_SOFT)
                span(b, " %", numMedium, unit, PaceStyle.MUTED)
                span(b, "  ·  ", numMedium, unit, PaceStyle.FAINT)
            }
            // Every placeholder of the template is filled with the used percentage.
            fill(
                ctx.getString(R.string.used_pct),
                word = { span(b, it, numMedium, unit, PaceStyle.MUTED) },
                sep = { span(b, "  ·  ", numMedium, unit, PaceStyle.FAINT) },
                arg = {
                    span(b, "${e.usedPct}", numMedium, value, PaceStyle.TEXT_SOFT)
                    span(b, " %", numMedium, unit, PaceStyle.MUTED)
                },
            )
            // This separator keeps the consumption figure apart from the battery parts. It is
            // appended only when battery data exists.
            span(b, "  ·  ", numMedium, unit, PaceStyle.FAINT)
        }
        figure(b, end.kwhPer100, "%.1f", " kWh/100km", value, unit)
    }

    /**
     * Driving score line: the [smoothGlyph], the score in bold, then each of
     * [eventParts] at [eventSize]. Nothing is appended when the ride has no score.
     */
    fun smoothLine(b: SpannableStringBuilder, ride: RideStats, smoothGlyph: Drawable, value: Float, unit: Float, eventSize: Float) {
        ride.score?.let { score ->
            glyph(b, smoothGlyph, value, PaceStyle.MUTED, 1.45f)
            span(b, "$score", numBold, value, PaceStyle.TEXT_SOFT)
            for (part in eventParts(ride)) {
                span(b, "  ·  ", numMedium, unit, PaceStyle.FAINT)
                // Every part takes its color from ride.events alone, not from the count behind
                // that part.
                span(b, part, numMedium, eventSize, if (ride.events > 0) PaceStyle.TEXT_SOFT else PaceStyle.MUTED)
            }
        }
    }

    /** Time-of-day for trip endpoints: (clock-digits, meridiem-or-empty). */
    fun clock(ms: Long, is24: Boolean): Pair<String, String> {
        // The hour and minute come from the device's default time zone.
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        val h = c.get(Calendar.HOUR_OF_DAY)
        val min = c.get(Calendar.MINUTE)
        return if (is24) "%02d:%02d".format(Locale.US, h, min) to ""
        else "%d:%02d".format(Locale.US, (h + 11) % 12 + 1, min) to ctx.getString(if (h < 12) R.string.am else R.string.pm)
    }

    companion object {
        /**
         * Only a single digit is captured, so the slots run from %1$s to %9$s, and a longer index
         * is not read as one placeholder.
         */
        private val PLACEHOLDER = Regex("%(\\d)\\\$s")
        /** Shared emphasis interpolator. */
        val EMPHASIS = PathInterpolator(0.4f, 0.0f, 0.2f, 1.0f)
    }
}
