/*
 * Builds a docked HUD panel as a view tree created once in init, then fills it from a HudState.
 * Each bind first hides the status row, meter and text lines, then hands off to a per-form binder
 * that shows only what that form uses. Text lines come from builder lambdas that take a scale
 * factor, so line() can rebuild them smaller until they fit infoWidth. setSlotSize and
 * setSurfaceColor change state (infoWidth, muted, faint) that binders only read on the next bind.
 * HeroView draws the large figure and its unit straight onto a canvas, shrinking either to the
 * view's width.
 */
package com.bank.j5.pace.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bank.j5.pace.R
import com.bank.j5.pace.data.DockLayout
import com.bank.j5.pace.data.DockLayout.CHOICE_H
import com.bank.j5.pace.data.DockLayout.CHOICE_LABEL_SIZE
import com.bank.j5.pace.data.DockLayout.HERO_GAP
import com.bank.j5.pace.data.DockLayout.HERO_SIZE
import com.bank.j5.pace.data.DockLayout.HERO_UNIT_SIZE
import com.bank.j5.pace.data.DockLayout.HERO_W
import com.bank.j5.pace.data.DockLayout.IDLE_ROW_GAP
import com.bank.j5.pace.data.DockLayout.IDLE_SIZE
import com.bank.j5.pace.data.DockLayout.IDLE_UNIT_SIZE
import com.bank.j5.pace.data.DockLayout.INFO_GAP
import com.bank.j5.pace.data.DockLayout.METER_GAP
import com.bank.j5.pace.data.DockLayout.METER_H
import com.bank.j5.pace.data.DockLayout.NOTE_GAP
import com.bank.j5.pace.data.DockLayout.NOTE_SIZE
import com.bank.j5.pace.data.DockLayout.NOTE_UNIT_SIZE
import com.bank.j5.pace.data.DockLayout.PAD_BOTTOM
import com.bank.j5.pace.data.DockLayout.PAD_END
import com.bank.j5.pace.data.DockLayout.PAD_START
import com.bank.j5.pace.data.DockLayout.PAD_TOP
import com.bank.j5.pace.data.DockLayout.PAUSED_SIZE
import com.bank.j5.pace.data.DockLayout.RANGE_GAP
import com.bank.j5.pace.data.DockLayout.RANGE_SIZE
import com.bank.j5.pace.data.DockLayout.RANGE_UNIT_SIZE
import com.bank.j5.pace.data.DockLayout.RULE_GAP
import com.bank.j5.pace.data.DockLayout.RULE_H
import com.bank.j5.pace.data.DockLayout.STATE_SIZE
import com.bank.j5.pace.data.DockLayout.SWITCH_H
import com.bank.j5.pace.data.DockLayout.SWITCH_W
import com.bank.j5.pace.data.DockLayout.TRIP_LINE_GAP
import com.bank.j5.pace.data.DockLayout.TRIP_LINE_SIZE
import com.bank.j5.pace.data.DockLayout.TRIP_PAD_TOP
import com.bank.j5.pace.data.DockLayout.TRIP_STATUS_SIZE
import com.bank.j5.pace.data.DockLayout.TRIP_UNIT_SIZE
import com.bank.j5.pace.data.DockLayout.WHEEL
import com.bank.j5.pace.data.DockSlot
import com.bank.j5.pace.data.HudForm
import com.bank.j5.pace.data.HudState
import java.util.Locale

/** Docked HUD panel: a large hero figure beside a column with the status row, the distance meter and
 * up to three text lines, plus a "continue" choice row that is only shown at trip end. */
class DockedPanel(context: Context, private val text: HudText) : FrameLayout(context) {

    /**
     * Holds the upper area and the choice section; it is the view faded by fadeThrough and padded
     * per form in bind.
     */
    private val body = LinearLayout(context)
    private val upper = LinearLayout(context)
    private val hero = HeroView(context, text)
    private val info = LinearLayout(context)
    private val statusRow = LinearLayout(context)
    private val wheelIcon = ImageView(context)
    private val statusText = TextView(context)
    private val meter = DistanceMeter(context)
    /**
     * Three reusable text lines: bind hides and clears all of them, and line() fills one by index
     * 0 to 2.
     */
    private val lines = List(3) { TextView(context) }

    // TRIP END only -----------------------------------------------------------------------------
    private val choice = LinearLayout(context)
    private val choiceRule = View(context)
    private val choiceRow = LinearLayout(context)
    private val choiceLabel = TextView(context)
    /**
     * Public; bindTripEnd sets its checked state from the trip end, and setSurfaceColor passes it
     * the opaque surface colour.
     */
    val choiceSwitch = HudSwitch(context)
    /**
     * mutate() gives each glyph its own drawable state, so changes made to it are not shared with
     * other drawables loaded from the same resource.
     */
    private val tripGlyph = context.getDrawable(R.drawable.ic_trip)!!.mutate()
    private val smoothGlyph = context.getDrawable(R.drawable.ic_smooth)!!.mutate()

    // Width of the info column; updated by [setSlotSize].
    private var infoWidth = DockLayout.infoWidth(DockSlot.DEFAULT.w)
    /**
     * Read by the binders on each bind and replaced by setSurfaceColor, so new inks only show
     * after the next bind.
     */
    private var muted = PaceStyle.MUTED
    private var faint = PaceStyle.FAINT

    init {
        // Lets children draw outside their own bounds instead of being clipped.
        clipChildren = false
        body.orientation = LinearLayout.VERTICAL
        upper.orientation = LinearLayout.HORIZONTAL
        upper.gravity = Gravity.CENTER_VERTICAL
        // The hero has a fixed width HERO_W; its height comes from DockLayout.heroHeight().
        upper.addView(hero, LinearLayout.LayoutParams(HERO_W, DockLayout.heroHeight()))

        info.orientation = LinearLayout.VERTICAL
        info.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        statusRow.orientation = LinearLayout.HORIZONTAL
        statusRow.gravity = Gravity.CENTER_VERTICAL
        wheelIcon.setImageResource(R.drawable.ic_wheel)
        statusText.typeface = text.numBold
        statusText.includeFontPadding = false
        statusText.isSingleLine = true
        statusText.letterSpacing = 0.05f
        statusRow.addView(wheelIcon, wrap().apply { width = WHEEL; height = WHEEL; marginEnd = 12 })
        statusRow.addView(statusText, wrap())
        info.addView(statusRow, wrap())
        meter.unit = 2.7692308f
        // -1 is MATCH_PARENT, so the meter spans the info column's width.
        info.addView(meter, LinearLayout.LayoutParams(-1, METER_H))
        for (line in lines) {
            line.isSingleLine = true
            line.includeFontPadding = false
            // Tabular figures keep every digit the same width, so changing numbers don't shift the
            // text.
            line.setFontFeatureSettings("tnum")
            info.addView(line, wrap())
        }
        // setSlotSize later rewrites the width on this same params object.
        upper.addView(info, LinearLayout.LayoutParams(infoWidth, -2).apply { marginStart = INFO_GAP })

        // Zero height with weight 1 makes upper take whatever height the choice section leaves.
        body.addView(upper, LinearLayout.LayoutParams(-1, 0, 1f))

        choice.orientation = LinearLayout.VERTICAL
        choiceRule.setBackgroundColor(PaceStyle.HUD_HAIRLINE)
        choice.addView(choiceRule, LinearLayout.LayoutParams(-1, RULE_H).apply { topMargin = RULE_GAP })
        choiceRow.orientation = LinearLayout.HORIZONTAL
        choiceRow.gravity = Gravity.CENTER_VERTICAL
        choiceLabel.text = context.getString(R.string.hud_continue)
        choiceLabel.typeface = PaceFonts.sans(context)
        choiceLabel.setTextColor(PaceStyle.TEXT)
        choiceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, CHOICE_LABEL_SIZE)
        choiceLabel.isSingleLine = true
        choiceLabel.includeFontPadding = false
        // Zero width with weight 1 lets the label fill the row and push the switch to the end.
        choiceRow.addView(choiceLabel, LinearLayout.LayoutParams(0, -2, 1f))
        choiceRow.addView(choiceSwitch,
            LinearLayout.LayoutParams(SWITCH_W, SWITCH_H).apply { marginStart = 24 })
        choice.addView(choiceRow, LinearLayout.LayoutParams(-1, CHOICE_H))
        body.addView(choice, LinearLayout.LayoutParams(-1, -2))

        addView(body, LayoutParams(-1, -1))
    }

    /**
     * Returns a new WRAP_CONTENT params object on each call, because each view needs its own.
     */
    private fun wrap() = LinearLayout.LayoutParams(-2, -2)

    /** Re-lays the panel for the slot's measured size. */
    fun setSlotSize(w: Int, h: Int) {
        // Only line() fitting on the next bind uses the new width; text already shown stays as it
        // was built.
        infoWidth = DockLayout.infoWidth(w)
        (info.layoutParams as LinearLayout.LayoutParams).width = infoWidth
        // Creates FrameLayout params when the panel has none yet, or when its params are of
        // another type.
        val lp = (layoutParams as? LayoutParams) ?: LayoutParams(w, h)
        lp.width = w
        lp.height = h
        layoutParams = lp
        requestLayout()
    }

    /** Muted and faint ink for the surface this panel is drawn on; called when the surface reports. */
    fun setSurfaceColor(c: Int) {
        // Forces the alpha byte to 0xFF and keeps the RGB, so the meter, the switch and the ink
        // helpers all get a fully opaque colour.
        val opaque = c or 0xFF000000.toInt()
        meter.surfaceColor = opaque
        choiceSwitch.surfaceColor = opaque
        muted = PaceStyle.mutedOn(opaque)
        faint = PaceStyle.faintOn(opaque)
    }

    /**
     * Hit test in panel coordinates: body.top, choice.top and choiceRule.top add up the nested
     * offsets. For example, with 0, 200 and 0 the choice starts at y = 200. It is true only while
     * the choice is visible.
     */
    fun inChoice(x: Float, y: Float): Boolean = choice.visibility == VISIBLE &&
        y >= body.top + choice.top + choiceRule.top && x >= 0 && x <= width && y <= height

    /** Cross-fade: dim the current body, let [bind] swap its content, then brighten. */
    fun fadeThrough(slowMotion: Float, bind: () -> Unit) {
        // Cancels a fade still running; per ViewPropertyAnimator, a cancelled animation does not
        // run its end action, so only the newest bind lambda runs.
        body.animate().cancel()
        // slowMotion scales both phases: at 1.0 they take 80 ms out and 220 ms in, at 2.0 they
        // take 160 ms and 440 ms.
        body.animate().alpha(0f).setStartDelay(0).setDuration((80 * slowMotion).toLong())
            .withEndAction {
                // The swap happens while body is fully transparent, so the old and new content
                // never show mixed.
                bind()
                body.animate().alpha(1f).setDuration((220 * slowMotion).toLong())
                    .setInterpolator(HudText.EMPHASIS).start()
            }.start()
    }

    /**
     * The reset below comes first so views shown for an earlier form don't linger into the new
     * one.
     */
    fun bind(state: HudState, v: Values, is24: Boolean) {
        val choiceShown = state.form == HudForm.TRIP_END
        // At trip end the top padding is TRIP_PAD_TOP and the bottom padding is 0, with the choice
        // section at the bottom.
        body.setPadding(PAD_START, if (choiceShown) TRIP_PAD_TOP else PAD_TOP, PAD_END, if (choiceShown) 0 else PAD_BOTTOM)
        choice.visibility = if (choiceShown) VISIBLE else GONE

        statusRow.visibility = GONE
        wheelIcon.visibility = GONE
        meter.visibility = GONE
        // Padding is zeroed because line() sets an indent as left padding, which would otherwise
        // carry over.
        for (line in lines) {
            line.visibility = GONE
            line.text = null
            line.setPadding(0, 0, 0, 0)
        }

        // Forms not listed leave the status row, meter and lines hidden and don't touch the hero.
        when (state.form) {
            HudForm.ENGAGED, HudForm.PAUSED -> bindAssist(state, v)
            HudForm.TRIP_END -> bindTripEnd(state, is24)
            HudForm.IDLE -> bindIdle(state, v)
            HudForm.NO_DATA -> {
                // NO_DATA shows a muted dash in the hero and one line with noDataText at 34 px
                // times the fit scale.
                hero.set("—", muted, "", muted)
                line(0, 0) { f -> SpannableStringBuilder().also {
                    text.span(it, v.noDataText, text.numMedium, 34f * f, muted) } }
            }
            else -> Unit
        }
    }

    private fun bindIdle(state: HudState, v: Values) {
        // Range is rounded to whole km, so 123.6 shows as "124"; null shows a dash in muted ink.
        hero.set(v.rangeKm?.let { "%.0f".format(Locale.US, it) } ?: "—",
            if (v.rangeKm != null) PaceStyle.TEXT else muted,
            context.getString(R.string.km_left), muted)

        line(0, 0) { f -> SpannableStringBuilder().also { text.tripLine(it, v.tripKm, null, tripGlyph,
            IDLE_SIZE * f, IDLE_UNIT_SIZE * f, muted, faint, false) } }
        line(1, IDLE_ROW_GAP, text.glyphAdvance(IDLE_SIZE)) { f -> SpannableStringBuilder().also { text.figure(it,
            v.kwhPer100, "%.1f", " kWh/100km", IDLE_SIZE * f, IDLE_UNIT_SIZE * f, muted) } }

        val resume = state.resumeSpeed
        val note = state.rideNote
        if (resume != null || note != null) {
            line(2, NOTE_GAP) { f ->
                SpannableStringBuilder().also {
                    val size = NOTE_SIZE * f
                    if (resume != null) {
                        text.span(it, "ACC ", text.numMedium, NOTE_UNIT_SIZE * f, muted)
                        text.span(it, resume.toString(), text.numBold, size, muted)
                    }
                    if (note != null) {
                        // The separator rule is drawn only when both the ACC speed and the note
                        // are present.
                        if (resume != null) text.rule(it, size, 2f)
                        text.glyph(it, smoothGlyph, size, muted, 1.45f)
                        val event = note.event
                        val score = note.score
                        // An event wins over a score; with neither, a muted dash is shown.
                        when {
                            event != null -> text.span(it, text.event(event), text.numBold, size, PaceStyle.TEXT)
                            score != null -> text.span(it, score.toString(), text.numBold, size,
                                PaceStyle.TEXT_SOFT)
                            else -> text.span(it, "—", text.numBold, size, muted)
                        }
                    }
                }
            }
        }
    }

    private fun bindAssist(state: HudState, v: Values) {
        val paused = state.form == HudForm.PAUSED
        val accent = accentOf(state)
        hero.set(state.setSpeed?.toString() ?: "—",
            if (paused) PaceStyle.PAUSED_SOFT else PaceStyle.TEXT, "km/h", muted)

        statusRow.visibility = VISIBLE
        // Order of precedence: paused, then holding, then steering (ICA), otherwise ACC.
        statusText.text = when {
            paused -> context.getString(R.string.hud_acc_off)
            state.holding -> context.getString(R.string.hud_hold)
            state.steering -> "ICA"
            else -> "ACC"
        }
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (paused) PAUSED_SIZE else STATE_SIZE)
        statusText.setTextColor(accent)
        // The wheel shows only while steering and not paused; it is tinted with the same accent as
        // the status text.
        wheelIcon.visibility = if (state.steering && !paused) VISIBLE else GONE
        wheelIcon.imageTintList = ColorStateList.valueOf(accent)

        // The meter shows only when not paused and the gap is positive; otherwise it stays hidden
        // from the reset.
        if (!paused && state.gap > 0) {
            meter.visibility = VISIBLE
            (meter.layoutParams as LinearLayout.LayoutParams).topMargin = METER_GAP
            meter.set(state.gap, accent, PaceStyle.DIM_BAR, PaceStyle.TEXT, muted)
        }

        // RANGE_SIZE * f is passed twice: once as the main size and once as a later size argument,
        // so both shrink together.
        line(0, RANGE_GAP) { f -> SpannableStringBuilder().also { text.rangeLine(it,
            v.rangeKm, v.tripKm, v.kwhPer100, tripGlyph,
            RANGE_SIZE * f, RANGE_UNIT_SIZE * f, PaceStyle.TEXT_SOFT, 2f, RANGE_SIZE * f, muted, faint, false) } }
    }

    private fun bindTripEnd(state: HudState, is24: Boolean) {
        // Without tripEnd data it returns at once; the reset views stay hidden, and the hero and
        // switch keep their earlier values.
        val end = state.tripEnd ?: return
        // Below 100 km one decimal is kept (42.36 gives "42.4"); from 100 km whole km are shown
        // (153.7 gives "154"). Locale.US keeps "." as the decimal separator.
        val distance = if (end.distanceKm < 100.0) "%.1f".format(Locale.US, end.distanceKm)
            else "%.0f".format(Locale.US, end.distanceKm)
        hero.set(distance, PaceStyle.TEXT, "km", muted)

        statusRow.visibility = VISIBLE
        statusText.text = context.getString(
            if (end.continueNext) R.string.hud_short_stop else R.string.hud_trip_ended)
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TRIP_STATUS_SIZE)
        statusText.setTextColor(PaceStyle.TEXT)

        line(0, TRIP_LINE_GAP) { f -> SpannableStringBuilder().also { text.whenLine(it, end, is24, TRIP_LINE_SIZE * f, TRIP_UNIT_SIZE * f) } }
        line(1, TRIP_LINE_GAP) { f -> SpannableStringBuilder().also { text.energyLine(it, end, TRIP_LINE_SIZE * f, TRIP_UNIT_SIZE * f) } }
        // The third line is shown only when the trip has a ride with a non-null score.
        end.ride?.takeIf { it.score != null }?.let { ride -> line(2, TRIP_LINE_GAP) { f ->
            SpannableStringBuilder().also { text.smoothLine(it, ride, smoothGlyph,
                TRIP_LINE_SIZE * f, TRIP_UNIT_SIZE * f, (TRIP_LINE_SIZE - 2f) * f) } } }

        choiceSwitch.setChecked(end.continueNext, false)
        // The content description follows continueNext, so accessibility services report the
        // switch's current state.
        choiceRow.contentDescription = context.getString(
            if (end.continueNext) R.string.hud_continue_on else R.string.hud_continue_off)
    }

    // ------------------------------------------------------------------ //
    // Lines: shrink-to-fit
    // ------------------------------------------------------------------ //

    private fun line(index: Int, topMargin: Int, indent: Float = 0f, build: (Float) -> CharSequence) {
        val view = lines[index]
        // The indent is taken off the width, because it is applied as left padding below.
        val available = infoWidth - indent
        var scale = 1f
        var fitted = build(scale)
        // Shrink in steps until the line fits, but not below 0.72.
        while (scale > 0.72f && Layout.getDesiredWidth(fitted, view.paint) > available) {
            scale -= 0.04f
            fitted = build(scale)
        }
        view.text = fitted
        // Adding 0.5 before toInt rounds the non-negative indent to the nearest pixel.
        view.setPadding((indent + 0.5f).toInt(), 0, 0, 0)
        view.visibility = VISIBLE
        (view.layoutParams as LinearLayout.LayoutParams).topMargin = topMargin
    }

    /**
     * Uses the same paused-then-steering order as the status text; holding does not change the
     * accent.
     */
    private fun accentOf(state: HudState): Int = when {
        state.form == HudForm.PAUSED -> PaceStyle.PAUSED
        state.steering -> PaceStyle.ICA
        else -> PaceStyle.ACC
    }

    // ------------------------------------------------------------------ //
    // Hero: one big figure with a small unit underneath
    // ------------------------------------------------------------------ //

    private class HeroView(context: Context, private val text: HudText) : View(context) {

        /**
         * Cached so that set() can skip invalidating when nothing changed.
         */
        private var value = "—"
        private var unit = ""

        private val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = text.numBold
            setFontFeatureSettings("tnum")
            letterSpacing = -0.01f
            textAlign = Paint.Align.CENTER
        }
        private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = text.numMedium; letterSpacing = 0.04f; textAlign = Paint.Align.CENTER
            textSize = HERO_UNIT_SIZE
        }

        fun set(value: String, color: Int, unit: String, unitColor: Int) {
            // The paints' current colours serve as the stored colour state in this comparison.
            if (value == this.value && color == numPaint.color &&
                unit == this.unit && unitColor == unitPaint.color) return
            this.value = value
            this.unit = unit
            numPaint.color = color
            unitPaint.color = unitColor
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            // Reset on every draw, because an earlier draw may have shrunk the size.
            numPaint.textSize = HERO_SIZE
            val measured = numPaint.measureText(value)
            // Scales the size so the text just fits: width 200 with a measured 250 gives 0.8 ×
            // HERO_SIZE.
            if (measured > width) numPaint.textSize = width * HERO_SIZE / measured
            // The baseline is fixed from the full-size figure, so the unit's position doesn't move
            // when the figure shrinks.
            val baseline = text.figureRatio * HERO_SIZE
            val cx = width / 2f
            // Lifts a shrunk figure by half the lost height. At 0.8 × HERO_SIZE it moves up by 0.1
            // × HERO_SIZE × figureRatio, which keeps it centred on the full-size slot.
            canvas.drawText(value, cx, baseline - (HERO_SIZE - numPaint.textSize) * text.figureRatio / 2f, numPaint)
            if (unit.isNotEmpty()) {
                unitPaint.textSize = HERO_UNIT_SIZE
                val unitWidth = unitPaint.measureText(unit)
                if (unitWidth > width) {
                    // The same proportional shrink as the figure, but for the unit at
                    // HERO_UNIT_SIZE.
                    unitPaint.textSize = width * HERO_UNIT_SIZE / unitWidth
                }
                // The unit sits HERO_GAP plus figureRatio × HERO_UNIT_SIZE below the full-size
                // baseline, whatever the figure's drawn size.
                canvas.drawText(unit, cx,
                    baseline + HERO_GAP + text.figureRatio * HERO_UNIT_SIZE, unitPaint)
            }
        }
    }

    /** The values shown by the panel. */
    data class Values(
        val rangeKm: Double?,
        val tripKm: Double?,
        val kwhPer100: Double?,
        val noDataText: String
    )
}
