/*
 * Wraps a Context to create unattached, fixed-style views for Pace's full-screen UIs: text, cards,
 * hairlines, section titles, ripple buttons, setting rows, switches and segmented controls. Their
 * dp sizes go through px, their colours come from PaceStyle and their typefaces from PaceFonts.
 * Callers attach the returned views and supply layout params, except for the rows, which add
 * themselves to the card they are given.
 */
package com.bank.j5.pace.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/**
 * Imperative view kit: builds consistently styled plain Android views.
 */
internal class ScreenKit(private val c: Context) {
    private val density = c.resources.displayMetrics.density

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 22dp at density 2.75
     * gives 60.5, plus 0.5, which yields 61.
     */
    fun px(dp: Float): Int = (dp * density + 0.5f).toInt()

    /** [sp] in pixels, following the user's font scale; HudText's spans take absolute sizes. */
    fun spPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.resources.displayMetrics)

    // ── Typography ──
    /**
     * These getters call PaceFonts on every read, and its cache keeps repeated reads cheap.
     */
    val numBold: Typeface get() = PaceFonts.numBold(c)
    val numMedium: Typeface get() = PaceFonts.numMedium(c)
    val sans: Typeface get() = PaceFonts.sans(c)
    val sansMedium: Typeface get() = PaceFonts.sansMedium(c)

    fun text(s: CharSequence, sp: Float, color: Int, face: Typeface = sans): TextView =
        TextView(c).apply {
            text = s
            textSize = sp
            setTextColor(color)
            typeface = face
            includeFontPadding = true
        }

    /**
     * The defaults -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The top margin is given in dp and
     * converted with px.
     */
    fun lp(w: Int = -1, h: Int = -2, top: Float = 0f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(w, h).apply { topMargin = px(top) }

    /** Muted heading above a card; its own padding spaces it, so it also works as a list row. */
    fun sectionTitle(s: CharSequence): TextView =
        text(s, 15f, PaceStyle.MUTED, sansMedium).apply { setPadding(px(4f), px(28f), 0, px(10f)) }

    // ── Container ──
    /** A rounded card; the rows inside bring their own vertical padding. */
    fun card(): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(22f), px(4f), px(22f), px(4f))
        background = GradientDrawable().apply {
            setColor(PaceStyle.CARD)
            cornerRadius = px(22f).toFloat()
        }
    }

    /**
     * Has no content of its own, so its thickness comes from [hairlineParams].
     */
    fun hairline(): View = View(c).apply { setBackgroundColor(PaceStyle.CARD_LINE) }

    /** Full width, one dp but never thinner than a pixel. */
    fun hairlineParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(1f).coerceAtLeast(1))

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

    fun button(label: CharSequence, onClick: () -> Unit): TextView =
        TextView(c).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 17f
            setTextColor(PaceStyle.TEXT)
            typeface = sansMedium
            minHeight = px(52f)
            minWidth = px(96f)
            setPadding(px(22f), px(8f), px(22f), px(8f))
            // A 26dp radius on a 52dp minimum height gives fully rounded ends.
            background = ripple(PaceStyle.CONTROL, px(26f).toFloat())
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /** A 48dp round touch target around a 24dp tinted icon. */
    fun iconButton(icon: Int, description: String, onClick: () -> Unit): ImageView =
        ImageView(c).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(PaceStyle.TEXT)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(px(12f), px(12f), px(12f), px(12f))
            background = ripple(null, px(24f).toFloat())
            contentDescription = description
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(px(48f), px(48f))
        }

    // ── Rows: each adds itself to [card] ──
    /**
     * A title line with a sub-line below it. Returns the title line, so the caller can add a value
     * or a control at its end, and the sub-line, so it can be changed later. An empty [sub] is
     * left out of the layout.
     */
    fun settingRow(card: LinearLayout, title: String, sub: String): Pair<LinearLayout, TextView> {
        val line = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Weight 1 lets the title take whatever the value or control at the end leaves.
        line.addView(text(title, 18f, PaceStyle.TEXT), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val subView = text(sub, 14f, PaceStyle.MUTED).apply {
            setLineSpacing(0f, 1.2f)
            if (sub.isEmpty()) visibility = View.GONE
        }
        val row = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = px(64f)
            setPadding(0, px(14f), 0, px(14f))
            addView(line)
            addView(subView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(2f) })
        }
        card.addView(row)
        return line to subView
    }

    /** A [settingRow] whose title line ends in a figure; returns that figure's view. */
    fun valueRow(card: LinearLayout, title: String, sub: String): TextView {
        val (line, _) = settingRow(card, title, sub)
        return text("—", 20f, PaceStyle.TEXT, numBold).apply {
            // Tabular digits keep the value's width steady as it changes.
            fontFeatureSettings = "tnum"
        }.also { line.addView(it) }
    }

    /**
     * A switch tinted like the app. Its listener also fires when the caller sets it, so callers
     * that mirror state into it guard against writing that state back.
     */
    fun switchView(checked: Boolean, onChange: (Boolean) -> Unit): Switch = Switch(c).apply {
        isChecked = checked
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        thumbTintList = ColorStateList(states, intArrayOf(PaceStyle.TEXT, PaceStyle.MUTED))
        trackTintList = ColorStateList(states, intArrayOf(PaceStyle.ACCENT, PaceStyle.DIM_BAR))
        setOnCheckedChangeListener { _, on -> onChange(on) }
    }

    /** Segmented control: a tray of cells with the selected one highlighted. */
    fun <T> segmented(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(px(4f), px(4f), px(4f), px(4f))
            background = GradientDrawable().apply {
                setColor(PaceStyle.CONTROL)
                cornerRadius = px(26f).toFloat()
            }
            for ((option, label) in options) {
                val isSelected = option == selected
                addView(TextView(c).apply {
                    text = label
                    textSize = 16f
                    typeface = sansMedium
                    gravity = Gravity.CENTER
                    minHeight = px(44f)
                    minWidth = px(80f)
                    setPadding(px(16f), 0, px(16f), 0)
                    setTextColor(if (isSelected) PaceStyle.TEXT else PaceStyle.TEXT_SOFT)
                    // The inner 22dp radius sits inside the tray's 26dp radius and 4dp padding,
                    // which keeps the corners concentric.
                    background = ripple(if (isSelected) PaceStyle.ACCENT else null, px(22f).toFloat())
                    this.isSelected = isSelected
                    isClickable = true
                    isFocusable = true
                    // Tapping the selected cell does nothing. The control never moves its own
                    // highlight, so the caller must rebuild it with the new selection.
                    setOnClickListener { if (!isSelected) onSelect(option) }
                })
            }
        }
}
