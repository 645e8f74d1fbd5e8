/*
 * Wraps a Context to create unattached, fixed-style views: text, cards, hairlines, ripple buttons,
 * segmented controls and chevrons. Their dp sizes go through px, and their typefaces come from
 * Fonts. The spannable helpers style digit runs or appended pieces through FaceSpan, which sets
 * the typeface and optional tabular figures on the paint. Callers attach the returned views and
 * supply layout params, for example from lp.
 */
package com.bank.j5.pace.installer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Imperative view kit: builds consistently styled plain Android views.
 */
internal class Kit(private val c: Context) {
    private val density = c.resources.displayMetrics.density
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 22dp at density 2.75
     * gives 60.5, plus 0.5, which yields 61.
     */
    fun px(dp: Float): Int = (dp * density + 0.5f).toInt()

    // ── Typography ──
    val barlow: Typeface get() = Fonts.numBold(c)
    /**
     * These getters call Fonts on every read, and its cache keeps repeated reads cheap.
     */
    val barlowMedium: Typeface get() = Fonts.numMedium(c)
    val sans: Typeface get() = Fonts.sans(c)
    val sansMedium: Typeface get() = Fonts.sansMedium(c)

    fun text(s: CharSequence, sp: Float, color: Int, face: Typeface = sans): TextView =
        TextView(c).apply {
            text = s
            textSize = sp
            setTextColor(color)
            typeface = face
            includeFontPadding = true
        }

    fun body(s: CharSequence, sp: Float = 15f, color: Int = MainActivity.DIM): TextView =
        text(s, sp, color).apply { setLineSpacing(0f, 1.25f) }

    fun title(s: CharSequence, color: Int = MainActivity.TEXT): TextView =
        text(s, 20f, color)

    fun number(s: CharSequence, sp: Float, color: Int = MainActivity.TEXT, bold: Boolean = true): TextView =
        text(s, sp, color, if (bold) barlow else barlowMedium).apply { setFontFeatureSettings("tnum") }

    /**
     * The defaults -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The top margin is given in dp and
     * converted with px.
     */
    fun lp(w: Int = -1, h: Int = -2, top: Float = 0f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(w, h).apply { topMargin = px(top) }

    // ── Container ──
    fun card(): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            setColor(-14868442)
            cornerRadius = px(22f).toFloat()
        }
    }

    /**
     * Has no content of its own, so its thickness comes from the layout params the caller sets.
     */
    fun hairline(): View = View(c).apply { setBackgroundColor(352321535) }

    // ── Pressables: tinted fill behind a ripple ──
    fun ripple(fill: Int?, radius: Float): Drawable {
        val content = GradientDrawable().apply {
            cornerRadius = radius
            setColor(fill ?: Color.TRANSPARENT)
        }
        val mask = GradientDrawable().apply {
            cornerRadius = radius
            setColor(Color.WHITE)
        }
        // The mask clips the ripple to the rounded shape. With a null fill, the content layer is
        // omitted, so the view stays transparent until it is pressed.
        return RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), if (fill == null) null else content, mask)
    }

    fun button(label: CharSequence, primary: Boolean, labelColor: Int = MainActivity.TEXT, onClick: () -> Unit): TextView =
        TextView(c).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 17f
            setTextColor(labelColor)
            typeface = sansMedium
            minHeight = px(52f)
            minWidth = px(96f)
            setPadding(px(22f), px(8f), px(22f), px(8f))
            // A 26dp radius on a 52dp minimum height gives fully rounded ends while the button
            // stays at its minimum height.
            background = ripple(if (primary) -12743681 else -14012874, px(26f).toFloat())
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /** Segmented control: a tray of cells with the selected one highlighted. */
    fun <T> segmented(options: List<Pair<T, String>>, selected: T, compact: Boolean = false, onSelect: (T) -> Unit): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(px(4f), px(4f), px(4f), px(4f))
            background = GradientDrawable().apply {
                setColor(-14012874)
                cornerRadius = px(if (compact) 24f else 26f).toFloat()
            }
            // Creates one cell per option, in list order. Selection uses ==, so if no option
            // equals selected nothing is highlighted, and equal duplicates are all highlighted.
            for ((option, label) in options) {
                val isSelected = option == selected
                addView(TextView(c).apply {
                    text = label
                    textSize = if (compact) 15f else 16f
                    typeface = sansMedium
                    gravity = Gravity.CENTER
                    minHeight = px(if (compact) 40f else 44f)
                    minWidth = px(if (compact) 48f else 80f)
                    setPadding(px(if (compact) 12f else 16f), 0, px(if (compact) 12f else 16f), 0)
                    setTextColor(if (isSelected) MainActivity.TEXT else -3551528)
                    // The inner radius of 20/22dp sits inside the tray's 24/26dp radius and 4dp
                    // padding, which keeps the corners concentric.
                    background = ripple(if (isSelected) -12743681 else null, px(if (compact) 20f else 22f).toFloat())
                    this.isSelected = isSelected
                    isClickable = true
                    isFocusable = true
                    // Tapping the selected cell does nothing. The control never moves its own
                    // highlight, so the caller must rebuild it with the new selection.
                    setOnClickListener { if (!isSelected) onSelect(option) }
                })
            }
        }

    /** Rotatable section chevron. */
    fun chevron(open: Boolean = false): ImageView = ImageView(c).apply {
        setImageResource(R.drawable.ic_chevron)
        imageTintList = ColorStateList.valueOf(MainActivity.DIM)
        // Closed points at 0°, open is rotated 90°.
        rotation = if (open) 90f else 0f
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // ── Digits stay Barlow — even inside Thai paragraphs ──
    /** Styles every run of digits (optionally with , . :) in the number face. */
    fun figures(s: CharSequence, figureColor: Int? = null, medium: Boolean = false): CharSequence {
        val out = android.text.SpannableStringBuilder(s)
        // A match must start with a digit and absorbs any trailing punctuation; in "at 12:30." the
        // span covers "12:30." including the final period.
        Regex("[0-9][0-9.,:]*").findAll(s).forEach { m ->
            out.setSpan(FaceSpan(if (medium) barlowMedium else barlow, tnum = true), m.range.first, m.range.last + 1,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (figureColor != null)
                out.setSpan(android.text.style.ForegroundColorSpan(figureColor), m.range.first, m.range.last + 1,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    /** Appends a piece with the given face and color. */
    fun span(b: android.text.SpannableStringBuilder, s: String, face: Typeface, color: Int, tnum: Boolean = false): android.text.SpannableStringBuilder {
        // The start is captured before appending so the spans cover only the new piece. The
        // builder is returned for chaining.
        val start = b.length
        b.append(s)
        b.setSpan(FaceSpan(face, tnum), start, b.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(android.text.style.ForegroundColorSpan(color), start, b.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return b
    }

    class FaceSpan(private val face: Typeface, private val tnum: Boolean = false) :
        MetricAffectingSpan() {
        /**
         * Both overrides apply the same face, so text is measured with the same metrics it is
         * drawn with.
         */
        override fun updateDrawState(p: TextPaint) = apply(p)
        override fun updateMeasureState(p: TextPaint) = apply(p)
        private fun apply(p: TextPaint) {
            p.typeface = face
            if (tnum) p.setFontFeatureSettings("tnum")
        }
    }
}
