/*
 * Shows a draggable overlay window of live driving-assist, range and trip readouts that can also
 * snap into a fixed dock slot and show a docked panel there. Callers push data through
 * applySettings, setTrip, setRide, setDock and render; each stores its input and calls render,
 * which derives a HudState and picks one path: a dock switch, a fade to or from hidden, a resize
 * morph, or a plain rebind. applySettings must have run once, or render stores the telemetry and
 * returns without drawing. While the transitioning flag is set, render records state but leaves
 * the views alone; every animation clears the flag at its end and re-renders so samples that
 * arrived meanwhile are shown. The shared geometry lives in params, cx/cy and the drawn* colour
 * fields, which the animators read as start values.
 */
package com.bank.j5.pace.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bank.j5.pace.R
import com.bank.j5.pace.data.AssistTracker
import com.bank.j5.pace.data.CarAccess
import com.bank.j5.pace.data.DockSlot
import com.bank.j5.pace.data.DockSnap
import com.bank.j5.pace.data.EnergyModel
import com.bank.j5.pace.data.HudForm
import com.bank.j5.pace.data.HudState
import com.bank.j5.pace.data.RideOverlay
import com.bank.j5.pace.data.RideStats
import com.bank.j5.pace.data.TripEnd
import com.bank.j5.pace.data.TripStats
import com.bank.j5.pace.data.VehicleTelemetry
import com.bank.j5.pace.data.VhalConstants
import com.bank.j5.pace.prefs.Settings
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The floating HUD overlay window. While Android Auto is in front and docking is enabled
 * it can be dragged into a fixed slot, where the same window shows the docked panel
 * instead of the floating card or chip.
 */
class FloatingHudView(
    private val context: Context,
    private val wm: WindowManager,
    private val listener: Listener,
) {
    /**
     * Callbacks out of the view. onMoved gets the window centre in screen pixels and fires when a
     * default centre is derived, after a drop and on undock; onContinueChanged gets the new switch
     * state after a tap on the continue row.
     */
    interface Listener {
        fun onMoved(cx: Int, cy: Int)
        fun onOpenSettings()
        fun onContinueChanged(on: Boolean)
        /** A drag dropped the HUD into or out of the dock slot - persist the new preference. */
        fun onDockedChanged(docked: Boolean)
    }

    companion object {
        /**
         * The longest gap, in MotionEvent eventTime milliseconds, between two tap releases that
         * still counts as a double tap.
         */
        private const val DOUBLE_TAP_MS = 400L
        /**
         * Base length of the morph, glide and colour crossfade animators before scaleMs stretches
         * it.
         */
        private const val MORPH_MS = 300L
        private val EMPHASIS: PathInterpolator = HudText.EMPHASIS
        /**
         * A fully transparent stroke colour for docked forms without a border, so a crossfade from
         * a coloured border fades its alpha out rather than cutting to none.
         */
        private val NO_STROKE = PaceStyle.withAlpha(PaceStyle.TEXT, 0f)

        /**
         * On API 30 and newer, clearing fitInsetsTypes lets the window be positioned without being
         * pushed inside the system-bar insets; older versions keep their default.
         */
        private fun ignoreSystemBars(p: WindowManager.LayoutParams) {
            if (Build.VERSION.SDK_INT >= 30) p.fitInsetsTypes = 0
        }

        /**
         * One frame of the morph (FloatingHudBoundsUpdateListener): surface size from w0 x h0 to
         * w1 x h1, translation, corner, fill and stroke all from the same fraction, so the surface
         * changes as one.
         */
        internal fun applyBoundsFrame(
            hud: FloatingHudView, w0: Int, h0: Int, w1: Int, h1: Int, r0: Float, r1: Float,
            wx0: Float, wx1: Float, wy0: Float, wy1: Float, fill0: Int, fill1: Int,
            stroke0: Int, stroke1: Int, sw0: Int, sw1: Int, animation: ValueAnimator,
        ) = with(hud) {
            val t = animation.animatedValue as Float
            setSurfaceSize((w0 + (w1 - w0) * t).toInt(), (h0 + (h1 - h0) * t).toInt())
            surface.translationX = (wx1 - wx0) * t + wx0
            surface.translationY = (wy1 - wy0) * t + wy0
            background.cornerRadius = r0 + (r1 - r0) * t
            val fill = argb.evaluate(t, fill0, fill1) as Int
            val stroke = argb.evaluate(t, stroke0, stroke1) as Int
            paintSurface(fill, stroke, sw0 + ((sw1 - sw0) * t + 0.5f).toInt())
        }

        /**
         * One frame of animateSurface (FloatingHudRectUpdateListener): window and surface between
         * two screen rects, with corner, colours, elevation and alpha. Elevation and alpha come in
         * the listener's order: elev0, alpha0, elev1, alpha1.
         */
        internal fun applyRectFrame(
            from: Rect, to: Rect, hud: FloatingHudView, animator: ValueAnimator, r0: Float, r1: Float,
            fill0: Int, fill1: Int, stroke0: Int, stroke1: Int, sw0: Int, sw1: Int,
            elev0: Float, alpha0: Float, elev1: Float, alpha1: Float, animation: ValueAnimator,
        ) = with(hud) {
            val t = animation.animatedValue as Float
            val ww = lerp(from.width(), to.width(), t)
            val wh = lerp(from.height(), to.height(), t)
            setSurfaceSize(ww, wh)
            params.width = ww + inset * 2; params.height = wh + inset * 2
            params.x = lerp(from.left, to.left, t) - inset
            params.y = lerp(from.top, to.top, t) - inset
            if (attached) runCatching { wm.updateViewLayout(frame, params) }
            background.cornerRadius = r0 + (r1 - r0) * t
            paintSurface(
                argb.evaluate(t, fill0, fill1) as Int,
                argb.evaluate(t, stroke0, stroke1) as Int,
                sw0 + ((sw1 - sw0) * t).roundToInt(),
            )
            surface.elevation = elev0 + (elev1 - elev0) * t
            frame.alpha = alpha0 + (alpha1 - alpha0) * t
        }
    }

    /**
     * dp rounds to the nearest pixel and includes the user's HUD scale. Example: density 2 and
     * scale 1.5 give dp(6f) = (18 + 0.5).toInt() = 18; dpf keeps the fraction for text sizes.
     */
    private val density = context.resources.displayMetrics.density
    private var scale = 1f
    private fun dp(v: Float): Int = (v * density * scale + 0.5f).toInt()
    private fun dpf(v: Float): Float = v * density * scale
    /**
     * A getter, so the shadow inset follows scale changes; every window size and clamp below adds
     * or allows this margin on each side.
     */
    private val inset get() = dp(6f)   // shadow headroom around the surface

    private val numBold = PaceStyle.numeralsBold(context)
    private val numMedium = PaceStyle.numerals(context)

    private val hudText = HudText(context, numBold, numMedium)

    /**
     * frame is the window root, padded by inset; surface carries the rounded background and clips
     * its children to it; content is the vertical column of card, continue row and chip row.
     */
    private val frame = FrameLayout(context)
    internal val surface = FrameLayout(context)
    internal val background = GradientDrawable()
    internal val content = LinearLayout(context)

    private val card = LinearLayout(context)
    private val speedText = TextView(context)
    private val unitText = TextView(context)
    private val infoCol = LinearLayout(context)
    private val statusRow = LinearLayout(context)
    private val wheelIcon = ImageView(context)
    private val statusText = TextView(context)
    private val gapMeter = DistanceMeter(context)
    private val cardRangeText = TextView(context)
    private val cardConsText = TextView(context)
    private val cardMetaText = TextView(context)

    private val choice = LinearLayout(context)
    private val choiceRule = View(context)
    private val choiceRow = LinearLayout(context)
    private val choiceLabel = TextView(context)
    private val choiceSwitch = HudSwitch(context)

    private val chipRow = LinearLayout(context)   // the non-card forms' compact row
    private val chipText = TextView(context)
    /**
     * mutate gives each glyph its own drawable state, so the tints applied while building spans do
     * not reach other users of the same resource.
     */
    private val tripGlyph = context.getDrawable(R.drawable.ic_trip)!!.mutate()
    private val smoothGlyph = context.getDrawable(R.drawable.ic_smooth)!!.mutate()

    /**
     * An overlay window that never takes focus, so key input stays with the app beneath;
     * NOT_TOUCH_MODAL lets touches outside the window reach other windows. Gravity TOP|START makes
     * x and y the window's top-left offset on screen.
     */
    val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        title = "Pace"
    }

    /**
     * True once the window has the docked slot geometry; it only changes at the end of a dock
     * animation or an instant switch, so it can lag wantDocked while a transition runs.
     */
    internal var docked = false

    /**
     * Besides blocking render, it keeps a drag from starting and makes inChoice ignore taps.
     */
    internal var transitioning = false              // a fade, morph or dock glide is running
    /**
     * shownForm is the form last bound; shownShape is compared with shapeOf (floating) or
     * dockShape (docked) to decide on a morph or fade-through, and null makes the next render
     * treat the layout as new.
     */
    internal var shownForm: HudForm? = null
    internal var shownShape: Any? = null

    private var hidden = false
    private var aaInFront = false
    private var asideForQr = false
    private var paceScreenInFront = false
    private var steppedAside = false
    /**
     * The touchability the current form asked for, remembered so that ending a step-aside can
     * restore it.
     */
    private var wantTouchable = true
    private var asideAnim: ValueAnimator? = null

    internal var lastTelemetry = VehicleTelemetry()
    private var lastSettings: Settings? = null
    private var lastTrip = TripStats()
    private var lastRide: RideStats = RideStats()
    private var lastState: HudState? = null
    private val tracker = AssistTracker()

    /**
     * The floating window's centre in screen pixels; -1 means unknown until place or undock picks
     * a default.
     */
    private var cx = -1
    private var cy = -1
    /**
     * A top-left position from the older preference format; place turns it into a centre the first
     * time it knows the window size.
     */
    private var legacyX = -1   // migrated top-left position, used until the centre is known
    private var legacyY = -1

    private var attached = false
    val isAttached get() = attached

    // ---- dock ----

    internal val panel = DockedPanel(context, hudText)

    // Outline of the dock slot shown while dragging; its own non-touchable window.
    private val ghost = SlotGhost(context)
    /**
     * Starts at zero size; attach, startDrag and setDock set it to the slot's rectangle.
     */
    private val ghostParams = WindowManager.LayoutParams(
        0, 0,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        title = "Pace slot"
        ignoreSystemBars(this)
    }

    private var slot: DockSlot = DockSlot.DEFAULT
    private var dockEnabled = false
    /**
     * The user's dock choice. endDrag sets it locally before the listener persists it, so the
     * render right after the drop already acts on it.
     */
    private var dockedPref = false
    /**
     * True from startDrag to endDrag; render does not switch dock mode during a drag, and endDrag
     * re-renders afterwards.
     */
    private var dragActive = false
    /**
     * The docked surface's colour-only crossfade; animateSurface cancels it so two animators never
     * paint at once.
     */
    private var fillAnim: ValueAnimator? = null

    val view: View get() = frame

    /**
     * Posted by render to wake when a timed state expires; detach removes it.
     */
    private val rerender = Runnable { render(lastTelemetry) }

    // Stretches every animation duration by this factor.
    var slowMotion = 1f

    /**
     * Example: slowMotion 2 turns MORPH_MS 300 into 600. fadeVisibility and pulse use fixed
     * durations and are not stretched.
     */
    private fun scaleMs(t: Long): Long = (t * slowMotion).toLong()

    init { build() }

    // -- window -----------------------------------------------------------------------

    private fun build() {
        // With clipping off, the surface's elevation shadow can draw into the frame's inset
        // padding.
        frame.clipChildren = false
        frame.clipToPadding = false

        surface.background = background
        // The surface is clipped to the GradientDrawable's rounded outline, so content and panel
        // take on its corners and its size tweens.
        surface.clipToOutline = true
        background.setColor(PaceStyle.HUD_SURFACE)
        background.setStroke(1, PaceStyle.HUD_HAIRLINE)

        content.orientation = LinearLayout.VERTICAL

        // The card row: speed on the left, status and readouts to the right.
        card.orientation = LinearLayout.HORIZONTAL
        card.gravity = Gravity.CENTER_VERTICAL

        // The unit sits stacked under the number it qualifies.
        val speedCol = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        speedText.apply {
            typeface = numBold
            // Tabular figures keep every digit the same width, so the speed does not shift
            // sideways as it changes.
            fontFeatureSettings = "tnum"
            includeFontPadding = false
            gravity = Gravity.CENTER
            letterSpacing = -0.01f
        }
        unitText.apply {
            text = "km/h"
            typeface = numMedium
            includeFontPadding = false
            letterSpacing = 0.04f
        }
        speedCol.addView(speedText, wrap())
        speedCol.addView(unitText, wrap())

        infoCol.orientation = LinearLayout.VERTICAL
        infoCol.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        statusRow.orientation = LinearLayout.HORIZONTAL
        statusRow.gravity = Gravity.CENTER_VERTICAL
        wheelIcon.setImageResource(R.drawable.ic_wheel)
        statusText.apply {
            typeface = numBold
            includeFontPadding = false
            isSingleLine = true
            letterSpacing = 0.05f
        }
        statusRow.addView(wheelIcon)
        statusRow.addView(statusText, wrap())
        cardRangeText.apply { isSingleLine = true; includeFontPadding = false; fontFeatureSettings = "tnum" }
        cardConsText.apply { isSingleLine = true; includeFontPadding = false; fontFeatureSettings = "tnum" }
        cardMetaText.apply { isSingleLine = true; includeFontPadding = false; fontFeatureSettings = "tnum" }
        infoCol.addView(statusRow, wrap())
        infoCol.addView(gapMeter)
        infoCol.addView(cardRangeText)
        infoCol.addView(cardConsText)
        infoCol.addView(cardMetaText)
        card.addView(speedCol, wrap())
        card.addView(infoCol)

        // The continue row: a hairline rule, then a label with a switch pinned right.
        choice.orientation = LinearLayout.VERTICAL
        choiceRule.setBackgroundColor(PaceStyle.HUD_HAIRLINE)
        choiceRow.orientation = LinearLayout.HORIZONTAL
        choiceRow.gravity = Gravity.CENTER_VERTICAL
        choiceLabel.text = context.getString(R.string.hud_continue)
        choiceLabel.typeface = PaceFonts.sans(context)
        choiceLabel.setTextColor(PaceStyle.TEXT)
        choiceLabel.isSingleLine = true
        choiceLabel.includeFontPadding = false
        // The weight-1 label takes the remaining width and pushes the switch to the right edge.
        choiceRow.addView(choiceLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        choiceRow.addView(choiceSwitch)
        choice.addView(choiceRule)
        choice.addView(choiceRow)

        // The non-card row: one line of spans.
        chipText.isSingleLine = true
        chipText.includeFontPadding = false
        chipText.gravity = Gravity.CENTER_VERTICAL
        chipText.fontFeatureSettings = "tnum"
        chipRow.orientation = LinearLayout.HORIZONTAL
        chipRow.gravity = Gravity.CENTER_VERTICAL
        chipRow.addView(chipText, wrap())

        content.addView(card, wrap())
        content.addView(choice, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(chipRow, wrap())

        surface.addView(content, FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The docked panel shares the surface and stays GONE until the HUD is docked.
        panel.visibility = View.GONE
        // The panel starts at the slot's size; setSlotSize resizes it when the slot changes.
        surface.addView(panel, FrameLayout.LayoutParams(slot.w, slot.h, Gravity.CENTER))
        frame.addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // applySizes casts unitText.layoutParams to LinearLayout.LayoutParams, which exist only
        // after the addView calls above, so it has to come last.
        applySizes()
        installTouch()
    }

    /**
     * Builds a new params object on each call, since every view needs its own.
     */
    private fun wrap() =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

    /**
     * Sets every pixel size from dp values times density and HUD scale; applySettings runs it
     * again whenever the scale changes.
     */
    private fun applySizes() {
        frame.setPadding(inset, inset, inset, inset)
        surface.elevation = dpf(4f)

        speedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(50f))
        speedText.minWidth = dp(64f)
        unitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(12f))
        (unitText.layoutParams as LinearLayout.LayoutParams).topMargin = dp(1f)
        wheelIcon.layoutParams = LinearLayout.LayoutParams(dp(16f), dp(16f)).also { it.marginEnd = dp(6f) }
        gapMeter.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(13f)).also { it.topMargin = dp(8f) }
        gapMeter.unit = dpf(1f)
        infoCol.layoutParams = wrap().also { it.marginStart = dp(16f) }
        infoCol.minimumWidth = dp(120f)
        cardRangeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(13f))
        cardRangeText.layoutParams = wrap().also { it.topMargin = dp(9f) }
        cardConsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(14f))
        cardConsText.layoutParams = wrap().also { it.topMargin = dp(6f) }
        cardMetaText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(14f))
        cardMetaText.layoutParams = wrap().also { it.topMargin = dp(7f) }
        // The continue row: rule + a touch-tall label row, switch pinned right.
        choiceRule.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(1f).coerceAtLeast(1)).also { it.topMargin = dp(13f) }
        choiceRow.layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44f))
        choiceLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(15f))
        choiceSwitch.layoutParams = LinearLayout.LayoutParams(dp(40f), dp(22f)).also { it.marginStart = dp(18f) }
        chipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(12.5f))
    }

    /**
     * The three forms that use the card layout; every other form uses the one-line chip row.
     */
    private fun isCard(form: HudForm) = form == HudForm.ENGAGED || form == HudForm.PAUSED || form == HudForm.TRIP_END

    // Cards get a fixed corner radius; chips are fully rounded.
    private fun cornerFor(form: HudForm, h: Int) = if (isCard(form)) dpf(26f) else h / 2f

    // What forces a resize morph: the form and which optional chip parts are present.
    private fun shapeOf(state: HudState): Any = Triple(state.form, state.resumeSpeed != null, state.rideNote != null)

    private fun applyPadding(form: HudForm) {
        when {
            // The trip-end card has almost no bottom padding because the 44 dp continue row below
            // the card provides that space.
            form == HudForm.TRIP_END -> content.setPadding(dp(18f), dp(12f), dp(20f), dp(2f))
            isCard(form) -> content.setPadding(dp(18f), dp(12f), dp(20f), dp(13f))
            else -> content.setPadding(dp(18f), dp(10f), dp(20f), dp(11f))
        }
    }

    /**
     * Does nothing when already attached. The ghost window is added inside runCatching, so failing
     * to add it does not stop the HUD; a failure adding the frame propagates and leaves attached
     * false.
     */
    fun attach(centerX: Int, centerY: Int, oldX: Int, oldY: Int) {
        if (attached) return
        cx = centerX; cy = centerY
        legacyX = oldX; legacyY = oldY
        ghostParams.apply { x = slot.x; y = slot.y; width = slot.w; height = slot.h }
        ghost.radius = slot.r.toFloat()
        ghost.visibility = View.INVISIBLE
        runCatching { wm.addView(ghost, ghostParams) }
        wm.addView(frame, params); attached = true
        // When floating, fitWindow sizes the window, and the explicit place positions it even when
        // fitWindow returned early because its size had not changed.
        if (docked) applyDockedWindow()
        else { fitWindow(); place(params.width.coerceAtLeast(0), params.height.coerceAtLeast(0)) }
    }

    /**
     * Removes the pending timed re-render, cancels the geometry and colour animators, and removes
     * both windows at once; failures from the window manager are ignored.
     */
    fun detach() {
        if (!attached) return
        frame.removeCallbacks(rerender)
        morphAnim?.cancel(); fillAnim?.cancel()
        runCatching { wm.removeViewImmediate(frame) }
        runCatching { wm.removeViewImmediate(ghost) }
        attached = false
    }

    // -- placement ---------------------------------------------------------------------

    private fun place(w: Int, h: Int) {
        val res = context.resources
        val sw = res.displayMetrics.widthPixels
        val sh = res.displayMetrics.heightPixels
        if (cx < 0 || cy < 0) {
            if (legacyX >= 0 && legacyY >= 0) { cx = legacyX + w / 2; cy = legacyY + h / 2 }
            else { cx = sw - (24 * density).toInt() - w / 2; cy = (sh * 0.70f).toInt() }
            // The derived centre is reported once so it gets stored like a user-chosen one.
            listener.onMoved(cx, cy)
        }
        // Keep the window on screen, allowing only the shadow inset to overhang.
        params.x = (cx - w / 2).coerceIn(-inset, (sw - w + inset).coerceAtLeast(-inset))
        params.y = (cy - h / 2).coerceIn(-inset, (sh - h + inset).coerceAtLeast(-inset))
        // A placement before attach is only stored in params and takes effect when the window is
        // added.
        if (attached) runCatching { wm.updateViewLayout(frame, params) }
    }

    // -- touch -------------------------------------------------------------------------

    private fun installTouch() {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f; var downY = 0f; var originX = 0; var originY = 0
        var dragging = false
        var lastTap = 0L
        // Drag moves the window, a tap on the continue row toggles it, a double tap opens settings.
        frame.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // Returning true claims the gesture so that the move and up events arrive here as
                // well.
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX; downY = ev.rawY
                    originX = params.x; originY = params.y; dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Raw screen coordinates are used because the window moves under the finger,
                    // so view-relative coordinates would shift during a drag.
                    val dx = ev.rawX - downX; val dy = ev.rawY - downY
                    // A drag starts only once the finger passes the system touch slop on either
                    // axis, and never while an animation runs.
                    if (!dragging && !transitioning && (abs(dx) > slop || abs(dy) > slop)) {
                        dragging = true
                        startDrag()
                    }
                    if (dragging) {
                        // The window follows the finger from its position at ACTION_DOWN, so it
                        // keeps its offset from the finger.
                        params.x = originX + dx.toInt(); params.y = originY + dy.toInt()
                        runCatching { wm.updateViewLayout(frame, params) }
                        // The outline is re-armed on each move, and SlotGhost redraws only when
                        // the armed state flips.
                        if (ghost.visibility == View.VISIBLE) ghost.armed = snapArmed()
                    }
                    true
                }
                // ACTION_CANCEL ends a drag but never counts as a tap.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragging) { dragging = false; endDrag() }
                    else if (ev.actionMasked == MotionEvent.ACTION_UP) {
                        val now = ev.eventTime
                        // A tap on the continue row flips whichever switch is showing, animated,
                        // and reports the new value; clearing lastTap keeps the next tap from
                        // completing a double tap.
                        if (inChoice(ev.x, ev.y)) {
                            lastTap = 0
                            val sw = if (docked) panel.choiceSwitch else choiceSwitch
                            val on = !sw.checked
                            sw.setChecked(on, true)
                            listener.onContinueChanged(on)
                        } else if (lastTap != 0L && now - lastTap <= DOUBLE_TAP_MS) {
                            lastTap = 0; listener.onOpenSettings()
                        } else lastTap = now
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Starts drag mode; the outline appears only when docking is possible here and the windows are
     * attached.
     */
    private fun startDrag() {
        dragActive = true
        // The docked surface has no elevation; give it back while it is being dragged.
        if (docked) surface.elevation = dpf(4f)
        // Show the slot outline while dragging, when docking is possible.
        if (canDockHere && attached) {
            // The ghost is re-fitted to the current slot before it is shown, in case the slot
            // moved while the ghost was hidden.
            ghostParams.apply { x = slot.x; y = slot.y; width = slot.w; height = slot.h }
            ghost.radius = slot.r.toFloat()
            runCatching { wm.updateViewLayout(ghost, ghostParams) }
            ghost.armed = snapArmed()
            ghost.visibility = View.VISIBLE
        }
    }

    /**
     * The window centre is taken from params; for a docked window these include the inset on both
     * sides, so the centre is also the slot surface's centre.
     */
    private fun endDrag() {
        dragActive = false
        ghost.visibility = View.INVISIBLE
        val w = params.width.coerceAtLeast(0); val h = params.height.coerceAtLeast(0)
        val mx = params.x + w / 2; val my = params.y + h / 2
        // Inside the armed slot: an already docked window just glides back. Otherwise setting the
        // preference makes wantDocked true (canDockHere already holds), so render goes through
        // switchDock to dockIn.
        if (canDockHere && snapArmed()) {
            if (docked) glideToSlot() else {
                dockedPref = true
                listener.onDockedChanged(true)
                render(lastTelemetry)
            }
        } else {
            // Dropped outside the slot: the drop point becomes the floating position.
            cx = mx; cy = my
            // A docked window dropped outside clears the preference; the render then reaches
            // switchDock, which undocks from the dragged rectangle to the window's spot around the
            // new centre.
            if (docked) {
                dockedPref = false
                listener.onDockedChanged(false)
                listener.onMoved(cx, cy)
                render(lastTelemetry)
            } else {
                // Here the window is already at the drop point; place only pulls it back on screen
                // if needed.
                place(w, h)                     // clamping only
                // Persist the clamped position, not the raw drop point.
                cx = params.x + w / 2; cy = params.y + h / 2
                listener.onMoved(cx, cy)
            }
        }
    }

    /**
     * Asks DockSnap whether the window's current centre is close enough to the slot for a drop to
     * snap.
     */
    private fun snapArmed(): Boolean {
        val w = params.width.coerceAtLeast(0); val h = params.height.coerceAtLeast(0)
        return DockSnap.armed(params.x + w / 2, params.y + h / 2, slot)
    }

    // Whether a tap at frame coordinates hits the continue row of the trip-end card.
    private fun inChoice(x: Float, y: Float): Boolean {
        if (docked) {
            if (shownForm != HudForm.TRIP_END || transitioning) return false
            return panel.inChoice(x - surface.left - panel.left, y - surface.top - panel.top)
        }
        // No hit while hidden, mid-animation, or when the row is not showing, so those taps fall
        // through to the double-tap logic.
        if (shownForm != HudForm.TRIP_END || hidden || transitioning || choice.visibility != View.VISIBLE) return false
        val rule = Rect()
        choiceRule.getDrawingRect(rule); frame.offsetDescendantRectToMyCoords(choiceRule, rule)
        // From the rule down to the bottom of the surface, across its full width.
        return x >= surface.left + surface.translationX &&
            x <= surface.right + surface.translationX &&
            y >= rule.top && y <= surface.bottom + surface.translationY
    }

    // -- data --------------------------------------------------------------------------

    fun applySettings(s: Settings) {
        val prev = lastSettings
        lastSettings = s
        if (prev == null || prev.hudScale != s.hudScale) {
            scale = s.hudScale
            applySizes()
            if (docked && !transitioning) applyDockedWindow()
        }
        // Frame alpha is left to the animators while a transition runs; otherwise the new opacity
        // applies at once.
        if (!transitioning) frame.alpha = if (hidden) 0f else opacity(s)
        render(lastTelemetry)
    }

    /**
     * Returns early when no input changed. A new slot moves and resizes the outline and, if docked
     * and idle, re-lays the docked window.
     */
    fun setDock(enabled: Boolean, aaInFront: Boolean, dockedPref: Boolean, slot: DockSlot) {
        if (enabled == dockEnabled && aaInFront == this.aaInFront && dockedPref == this.dockedPref && slot == this.slot) return
        dockEnabled = enabled; this.aaInFront = aaInFront; this.dockedPref = dockedPref
        if (slot != this.slot) {
            this.slot = slot
            ghostParams.apply { x = slot.x; y = slot.y; width = slot.w; height = slot.h }
            ghost.radius = slot.r.toFloat()
            if (attached) runCatching { wm.updateViewLayout(ghost, ghostParams) }
            if (docked && !transitioning) applyDockedWindow()
        }
        // Hides an outline left showing once docking stops being possible.
        if (!canDockHere) ghost.visibility = View.INVISIBLE
        render(lastTelemetry)
    }

    // Docked is always opaque; floating uses the configured opacity.
    private fun opacity(s: Settings): Float = if (docked) 1f else s.hudOpacity

    /**
     * Skips the render when the new stats equal the last ones by ==.
     */
    fun setTrip(s: TripStats) {
        if (s == lastTrip) return
        lastTrip = s
        render(lastTelemetry)
    }

    /**
     * Same equality guard as setTrip, for ride statistics.
     */
    fun setRide(stats: RideStats) {
        if (stats == lastRide) return
        lastRide = stats
        render(lastTelemetry)
    }

    // A short scale bounce as feedback.
    fun pulse() {
        if (hidden || transitioning) return
        surface.animate().cancel()
        surface.animate().scaleX(1.03f).scaleY(1.03f).setDuration(120)
            .withEndAction {
                surface.animate().scaleX(1f).scaleY(1f).setDuration(200)
                    .setInterpolator(DecelerateInterpolator()).start()
            }.start()
    }

    private val argb = ArgbEvaluator()
    /**
     * The drawn fields hold what paintSurface last applied to the background and are the start
     * values of every colour tween; the target fields hold the floating look that show last
     * computed, which morph and undock animate towards.
     */
    private var drawnFill = PaceStyle.HUD_SURFACE; private var drawnStroke = PaceStyle.HUD_HAIRLINE; private var drawnStrokeW = 1
    private var targetFill = PaceStyle.HUD_SURFACE; private var targetStroke = PaceStyle.HUD_HAIRLINE; private var targetStrokeW = 1

    /**
     * Derives the state from the assist tracker, ride data and trip end, schedules a timed
     * re-render, updates the step-aside, then chooses a dock switch, a docked bind, a hide fade, a
     * morph or a plain show.
     */
    fun render(t: VehicleTelemetry) {
        lastTelemetry = t
        val s = lastSettings ?: return
        val now = SystemClock.elapsedRealtime()

        // TripEnd.of gets the trip stats and the telemetry gear converted through
        // VhalConstants.vcuGearToAaos.
        val tripEnd = TripEnd.of(lastTrip, VhalConstants.vcuGearToAaos(t.gear))
        val state = RideOverlay.apply(
            tracker.update(t, VhalConstants.ACC_ENGAGED_MIN, VhalConstants.ICA_STEERING_MIN, now),
            s.smoothness, lastRide, tripEnd, now,
        )

        // Re-render when the paused linger or the state's expiry runs out.
        frame.removeCallbacks(rerender)
        // PAUSED wakes at the end of its linger, other forms at their expiry; a value of 0 or less
        // means no timer. Example: now 10 000 and expiresMs 12 500 post the re-render after 2 530
        // ms; an expiry already passed posts it after 30 ms.
        val wakeAt = if (state.form == HudForm.PAUSED) state.pausedUntilMs else state.expiresMs
        if (wakeAt > 0) frame.postDelayed(rerender, (wakeAt - now).coerceAtLeast(0) + 30L)

        // The aside is updated before the transition check, so stepping aside still follows assist
        // changes during an animation.
        lastState = state
        updateAside()

        if (transitioning) return

        // A dock mismatch takes priority over all other paths; during a drag it waits, and
        // endDrag's render handles it.
        if (wantDocked != docked && !dragActive) { switchDock(state, s); return }
        if (docked) { renderDocked(state, s); return }

        val shouldHide = state.form == HudForm.IDLE && !s.showIdleChip
        // Animations need a form already shown in an attached window; the first render falls
        // through to a plain show.
        if (shouldHide != hidden && attached && shownForm != null) {
            fadeVisibility(state, s, shouldHide)
        } else if (!shouldHide && shapeOf(state) != shownShape && attached && shownForm != null && !hidden) {
            morph(state, s)
        } else {
            // The plain path resets content alpha, which a fade may have left at 0, and restores
            // frame alpha when leaving hidden without an animation.
            val wasHidden = hidden
            content.alpha = 1f
            show(state, s, shouldHide)
            if (wasHidden && !shouldHide) frame.alpha = opacity(s)
        }
    }

    /**
     * Hiding fades the frame out over 160 ms, then show marks the HUD hidden and untouchable and
     * render runs again. Showing binds first so the window has its final size, then fades the
     * frame in while the surface grows from 92%.
     */
    private fun fadeVisibility(state: HudState, s: Settings, shouldHide: Boolean) {
        transitioning = true
        if (shouldHide) frame.animate().alpha(0f).setDuration(160).withEndAction {
            transitioning = false
            show(state, s, true)
            render(lastTelemetry)
        }.start()
        else {
            show(state, s, false)
            frame.alpha = 0f
            surface.scaleX = 0.92f; surface.scaleY = 0.92f
            surface.animate().scaleX(1f).scaleY(1f).setDuration(240)
                .setInterpolator(DecelerateInterpolator(2f)).start()
            frame.animate().alpha(opacity(s)).setDuration(200).withEndAction {
                transitioning = false
                render(lastTelemetry)
            }.start()
        }
    }

    // Form changes morph: the old content fades out, the surface tweens size, corner and
    // colours under one animator, and the new content fades in.
    private var morphAnim: ValueAnimator? = null

    /**
     * When the surface has no laid-out size there is nothing to tween from, so the new form is
     * simply bound.
     */
    private fun morph(state: HudState, s: Settings) {
        val w0 = surface.width; val h0 = surface.height
        if (w0 <= 0 || h0 <= 0) { show(state, s, false); return }
        transitioning = true
        // The start radius is capped at half the smaller side, the most the corner can show.
        // Example: a stored 52 px radius on a 60 x 40 surface starts the tween at 20.
        val r0 = min(background.cornerRadius, min(h0 / 2f, w0 / 2f))
        val fill0 = drawnFill; val stroke0 = drawnStroke; val sw0 = drawnStrokeW
        content.animate().cancel()
        // The old content fades out over 80 ms. The new form is then bound with resize = false, so
        // show neither repaints nor refits and the animator stays in charge of geometry.
        content.animate().alpha(0f).setStartDelay(0).setDuration(scaleMs(80)).withEndAction {
            show(state, s, hidden = false, resize = false)
            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            // forceLayoutDeep makes every view measure afresh rather than reuse a cached size from
            // the old form.
            forceLayoutDeep(content)
            content.measure(spec, spec)
            val w1 = content.measuredWidth; val h1 = content.measuredHeight
            val r1 = cornerFor(state.form, h1)
            val fill1 = targetFill; val stroke1 = targetStroke; val sw1 = targetStrokeW

            // Pin the content at its new size and grow the window to fit both sizes; the
            // surface is then offset so it starts where it was and ends where it belongs.
            val contentLp = content.layoutParams as FrameLayout.LayoutParams
            // Pinning the content at its final size stops it reflowing while the clipped surface
            // grows or shrinks around it.
            contentLp.width = w1; contentLp.height = h1; content.layoutParams = contentLp
            setSurfaceSize(w0, h0)
            // The window takes the larger width and height of the two surfaces plus inset, so
            // neither end of the tween is clipped; setWindowSize re-places it around the centre.
            val winW1 = maxOf(w0, w1) + inset * 2; val winH1 = maxOf(h0, h1) + inset * 2
            setWindowSize(winW1, winH1)
            // Each offset is the clamped centre of a window sized for one end minus that of the
            // large window. Example: sw 1000, inset 6, cx 950, old window 212 wide gives centre
            // 900, large window 312 wide gives 850, so the surface starts 50 px right and stays
            // where it was.
            val wx0 = (centreX(w0 + inset * 2) - centreX(winW1)).toFloat()
            val wy0 = (centreY(h0 + inset * 2) - centreY(winH1)).toFloat()
            val wx1 = (centreX(w1 + inset * 2) - centreX(winW1)).toFloat()
            val wy1 = (centreY(h1 + inset * 2) - centreY(winH1)).toFloat()
            surface.translationX = wx0; surface.translationY = wy0

            // Each frame sets surface size, translation, corner, fill and stroke from the same
            // fraction, so the surface changes as one.
            morphAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = scaleMs(MORPH_MS); interpolator = EMPHASIS
                addUpdateListener(FloatingHudBoundsUpdateListener(this@FloatingHudView,
                    w0, h0, w1, h1, r0, r1, wx0, wx1, wy0, wy1, fill0, fill1, stroke0, stroke1, sw0, sw1))
                // At the end content and surface go back to wrap-content, the translation is
                // cleared, the final corner and colours are painted and the window refits.
                addListener(FloatingHudMorphEndListener(this@FloatingHudView, r1, fill1, stroke1, sw1))
                start()
            }
            // The new content starts fading in 75 ms into the morph and takes 225 ms.
            content.animate().alpha(1f).setStartDelay(scaleMs(75)).setDuration(scaleMs(225)).start()
        }.start()
    }

    // -- dock choreography -------------------------------------------------------------

    /** The docked panel's identity: a form change triggers a fade-through. */
    internal fun dockShape(state: HudState): Any =
        "dock" to state.form

    /** Fill, stroke colour and stroke width of the docked surface for a state. */
    private fun dockLook(state: HudState): Triple<Int, Int, Int> = when (state.form) {
        // These stroke widths are raw pixels, not scaled by dp as in the floating look.
        HudForm.ENGAGED -> Triple(
            if (state.steering) PaceStyle.AA_CARD_ICA else PaceStyle.AA_CARD_ACC, accentOf(state), 4)
        HudForm.PAUSED -> Triple(PaceStyle.AA_CARD_PAUSED, PaceStyle.PAUSED, 6)
        else -> Triple(PaceStyle.AA_CARD, NO_STROKE, 0)
    }

    /**
     * Range, active-trip distance, drive consumption and the no-data message, gathered for the
     * docked panel's bind.
     */
    private fun panelValues() = DockedPanel.Values(
        rangeKm(), tripKm(),
        lastTrip.driveKwhPer100,
        noDataText(),
    )

    /**
     * VENDOR_DENIED access chooses its own message; every other access value gets the generic
     * no-data text.
     */
    private fun noDataText(): String = context.getString(
        if (lastTelemetry.access == CarAccess.VENDOR_DENIED) R.string.hud_no_acc_data
        else R.string.hud_no_car_data)

    private fun is24Hour() = DateFormat.is24HourFormat(context)

    /**
     * A docked HUD is always shown and touchable, and opacity is 1 while docked; alpha is left
     * alone during a drag.
     */
    private fun renderDocked(state: HudState, s: Settings) {
        hidden = false
        setTouchable(true)
        if (!dragActive) frame.alpha = opacity(s)

        val shape = dockShape(state)
        // A form change fades the panel through; when shownShape is null, as right after docking,
        // the panel binds directly.
        val shapeChanged = shownShape != null && shownShape != shape
        shownForm = state.form; shownShape = shape
        val (fill, stroke, strokeW) = dockLook(state)
        val lookChanged = attached && shownShape != null &&
            (fill != drawnFill || stroke != drawnStroke || strokeW != drawnStrokeW)
        // The panel gets its new fill at once, whichever branch paints the surface.
        panel.setSurfaceColor(fill)
        if (shapeChanged && attached) {
            // The bind runs at the middle of the fade, so the newest state replaces what was
            // current when it began.
            panel.fadeThrough(slowMotion) {
                // Bind the newest state, which may have arrived during the fade.
                panel.bind(lastState ?: state, panelValues(), is24Hour())
            }
            crossfadeLook(fill, stroke, strokeW)
        } else {
            panel.bind(state, panelValues(), is24Hour())
            // A running crossfade owns the surface colours.
            when {
                lookChanged && fillAnim == null -> crossfadeLook(fill, stroke, strokeW)
                fillAnim == null -> paintSurface(fill, stroke, strokeW)
            }
        }
    }

    // Glides the docked surface's fill and stroke to a new look.
    private fun crossfadeLook(fill1: Int, stroke1: Int, sw1: Int) {
        fillAnim?.cancel()
        val fill0 = drawnFill; val stroke0 = drawnStroke; val sw0 = drawnStrokeW
        fillAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = scaleMs(MORPH_MS); interpolator = EMPHASIS
            addUpdateListener {
                val t = it.animatedValue as Float
                paintSurface(
                    argb.evaluate(t, fill0, fill1) as Int,
                    argb.evaluate(t, stroke0, stroke1) as Int,
                    sw0 + ((sw1 - sw0) * t).roundToInt(),
                )
            }
            // On end (or cancel) repaint the current docked look.
            addListener(object : AnimatorListenerAdapter() {
                // ValueAnimator reports end after a cancel too; the last state's docked look is
                // repainted, if still docked, so a state change during the fade still ends on the
                // right colours.
                override fun onAnimationEnd(a: Animator) { fillAnim = null
                    val state = lastState ?: return
                    if (!docked) return
                    val (fill, stroke, strokeW) = dockLook(state); paintSurface(fill, stroke, strokeW) }
            })
            start()
        }
    }

    // Docked only when docking is enabled, Android Auto is in front and the user chose the dock.
    private val wantDocked get() = dockEnabled && aaInFront && dockedPref

    // Whether dropping into the slot is possible right now.
    private val canDockHere get() = dockEnabled && aaInFront

    /**
     * Called only when wantDocked differs from docked. settled means a floating form is visible on
     * a laid-out surface, which gives the glide a start rectangle.
     */
    private fun switchDock(state: HudState, s: Settings) {
        val settled = attached && shownForm != null && !hidden && surface.width > 0
        val hide = state.form == HudForm.IDLE && !s.showIdleChip
        when {
            wantDocked && settled -> dockIn(state)
            // From a hidden floating state there is no surface to glide from, so the docked window
            // appears at once and fades in from 92% scale.
            wantDocked && attached && hidden -> {   // hidden: no glide, fade in docked
                docked = true; applyDockedWindow()
                shownShape = null; renderDocked(state, s)
                frame.alpha = 0f; surface.scaleX = 0.92f; surface.scaleY = 0.92f
                surface.animate().scaleX(1f).scaleY(1f).setDuration(240)
                    .setInterpolator(DecelerateInterpolator(2f)).start()
                frame.animate().alpha(1f).setDuration(200).start()
            }
            // Not attached or not yet shown: dock instantly; clearing shownShape makes
            // renderDocked bind without a fade-through.
            wantDocked -> {                           // not yet settled: instant dock
                docked = true; applyDockedWindow()
                shownShape = null; renderDocked(state, s)
            }
            // A glide back is used only when the floating form will be visible.
            !wantDocked && settled && docked && !hide -> undock(state, s)
            // The new floating state is hidden, so the docked window fades out and the floating
            // layout is restored and bound hidden, with no glide.
            !wantDocked && settled && docked -> {     // undocking into a hidden state: fade out
                transitioning = true
                frame.animate().alpha(0f).setDuration(scaleMs(160)).withEndAction {
                    docked = false; restoreFloating(); content.alpha = 1f
                    show(state, s, hidden = true)
                    transitioning = false
                    render(lastTelemetry)
                }.start()
            }
            else -> {                                 // not yet settled: instant undock
                docked = false; restoreFloating(); content.alpha = 1f
                show(state, s, hidden = hide)
                if (!hide) frame.alpha = s.hudOpacity
            }
        }
    }

    /**
     * Captures the start rectangle, corner, colours, elevation and alpha before anything changes,
     * fades the content out, then shows the bound panel and glides the surface into the slot.
     */
    private fun dockIn(state: HudState) {
        transitioning = true
        val fromRect = surfaceRect()
        val r0 = min(background.cornerRadius, min(fromRect.height() / 2f, fromRect.width() / 2f))
        val fill0 = drawnFill; val stroke0 = drawnStroke; val sw0 = drawnStrokeW
        val elev0 = surface.elevation; val alpha0 = frame.alpha
        content.animate().cancel()
        content.animate().alpha(0f).setStartDelay(0).setDuration(scaleMs(80)).withEndAction {
            content.visibility = View.GONE
            panel.setSlotSize(slot.w, slot.h)
            panel.visibility = View.VISIBLE
            panel.alpha = 0f
            panel.bind(state, panelValues(), is24Hour())
            val (fillTo, strokeTo, swTo) = dockLook(state)
            panel.setSurfaceColor(fillTo)
            // Letting the window cover the system bars before the glide lets it reach slots there;
            // animateSurface's layout updates apply the change.
            setOverBars(true)
            animateSurface(
                from = fromRect,
                to = Rect(slot.x, slot.y, slot.right, slot.bottom),
                r0 = r0, r1 = slot.r.toFloat(),
                fill0 = fill0, fill1 = fillTo, stroke0 = stroke0, stroke1 = strokeTo,
                sw0 = sw0, sw1 = swTo,
                elev0 = elev0, elev1 = 0f, alpha0 = alpha0, alpha1 = 1f,
                // applyDockedWindow sets the exact final geometry, and recording dockShape here
                // keeps the next renderDocked from fading through.
                onEnd = FloatingHudDockInAction(this, state),
            )
            panel.animate().alpha(1f).setStartDelay(scaleMs(75)).setDuration(scaleMs(225)).start()
        }.start()
    }

    /**
     * Reverse of dockIn: fades the panel, binds and measures the floating content at its natural
     * size, and glides the surface to where the floating window will sit.
     */
    private fun undock(state: HudState, s: Settings) {
        transitioning = true
        val fromRect = surfaceRect()
        val fill0 = drawnFill; val stroke0 = drawnStroke; val sw0 = drawnStrokeW
        val alpha0 = frame.alpha
        panel.animate().cancel()
        // Fade the panel out before the surface glides back to its floating place.
        panel.animate().alpha(0f).setStartDelay(0).setDuration(scaleMs(80)).withEndAction {
            content.visibility = View.VISIBLE; content.alpha = 0f
            show(state, s, hidden = false, resize = false)   // binds the form without resizing
            val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            forceLayoutDeep(content)
            content.measure(spec, spec)
            val w1 = content.measuredWidth; val h1 = content.measuredHeight
            content.layoutParams = (content.layoutParams as FrameLayout.LayoutParams).apply {
                width = w1; height = h1
            }
            val winW = w1 + inset * 2; val winH = h1 + inset * 2
            // Without a floating position yet, use the lower-right default.
            if (cx < 0 || cy < 0) {
                val res = context.resources
                val sw = res.displayMetrics.widthPixels; val sh = res.displayMetrics.heightPixels
                cx = sw - (24 * density).toInt() - winW / 2; cy = (sh * 0.70f).toInt()
                listener.onMoved(cx, cy)
            }
            // Example: window width 212, inset 6 and a clamped centre of 900 give the surface's
            // left edge 900 - 106 + 6 = 800.
            val wx = centreX(winW) - winW / 2 + inset   // surface left edge in screen coordinates
            val wy = centreY(winH) - winH / 2 + inset   // surface top edge in screen coordinates
            val r1 = cornerFor(state.form, h1)
            val fillTo = targetFill; val strokeTo = targetStroke; val swTo = targetStrokeW
            animateSurface(
                from = fromRect,
                to = Rect(wx, wy, wx + w1, wy + h1),
                r0 = slot.r.toFloat(), r1 = r1,
                fill0 = fill0, fill1 = fillTo, stroke0 = stroke0, stroke1 = strokeTo,
                sw0 = sw0, sw1 = swTo,
                elev0 = 0f, elev1 = dpf(4f), alpha0 = alpha0, alpha1 = s.hudOpacity,
                // Back to wrap-content with the floating shape kept, so the render that follows
                // binds in place rather than morphing again.
                onEnd = FloatingHudUndockAction(this, r1, fillTo, strokeTo, swTo),
            )
            content.animate().alpha(1f).setStartDelay(scaleMs(75)).setDuration(scaleMs(225)).start()
        }.start()
    }

    /**
     * An already docked window dropped back in its slot: only position, elevation and alpha tween
     * back; corner and colours stay the same.
     */
    private fun glideToSlot() {
        transitioning = true
        val r = slot.r.toFloat()
        animateSurface(
            from = surfaceRect(),
            to = Rect(slot.x, slot.y, slot.right, slot.bottom),
            r0 = r, r1 = r,
            fill0 = drawnFill, fill1 = drawnFill, stroke0 = drawnStroke, stroke1 = drawnStroke,
            sw0 = drawnStrokeW, sw1 = drawnStrokeW,
            elev0 = surface.elevation, elev1 = 0f, alpha0 = frame.alpha, alpha1 = 1f,
        ) {
            applyDockedWindow()
            transitioning = false
            render(lastTelemetry)
        }
    }

    // Moves and resizes the window and surface between two screen rects while tweening
    // corner, colours, elevation and alpha.
    private fun animateSurface(
        from: Rect, to: Rect, r0: Float, r1: Float,
        fill0: Int, fill1: Int, stroke0: Int, stroke1: Int, sw0: Int, sw1: Int,
        elev0: Float, elev1: Float, alpha0: Float, alpha1: Float,
        onEnd: () -> Unit,
    ) {
        fillAnim?.cancel()
        surface.translationX = 0f; surface.translationY = 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = scaleMs(MORPH_MS); interpolator = EMPHASIS
            addUpdateListener(FloatingHudRectUpdateListener(from, to, this@FloatingHudView, this,
                r0, r1, fill0, fill1, stroke0, stroke1, sw0, sw1, elev0, alpha0, elev1, alpha1))
            addListener(SurfaceEndListener(onEnd))
            start(); morphAnim = this
        }
    }

    /**
     * Rounds to the nearest pixel. Example: lerp(100, 200, 0.25f) = 125.
     */
    private fun lerp(a: Int, b: Int, t: Float) = (a + (b - a) * t).roundToInt()

    /**
     * The surface's screen rectangle: window origin plus the surface's offset in the frame plus
     * any translation.
     */
    private fun surfaceRect(): Rect {
        val ox = params.x + surface.left + surface.translationX.roundToInt()
        val oy = params.y + surface.top + surface.translationY.roundToInt()
        return Rect(ox, oy, ox + surface.width, oy + surface.height)
    }

    // Lets the window extend over the system bars while docked.
    internal fun setOverBars(on: Boolean) {
        if (Build.VERSION.SDK_INT < 30) return
        val types = if (on) 0 else WindowInsets.Type.systemBars()
        if (params.fitInsetsTypes != types) params.fitInsetsTypes = types
    }

    // Permanent docked geometry: the window exactly covers the slot plus the inset.
    internal fun applyDockedWindow() {
        setOverBars(true)
        content.visibility = View.GONE; content.alpha = 1f
        panel.visibility = View.VISIBLE; panel.alpha = 1f
        panel.setSlotSize(slot.w, slot.h)
        setSurfaceSize(slot.w, slot.h)
        surface.translationX = 0f; surface.translationY = 0f
        surface.elevation = 0f
        background.cornerRadius = slot.r.toFloat()
        params.width = slot.w + inset * 2; params.height = slot.h + inset * 2
        params.x = slot.x - inset; params.y = slot.y - inset
        if (attached) runCatching { wm.updateViewLayout(frame, params) }
    }

    // Resets the docked geometry back to the floating, content-sized layout.
    private fun restoreFloating() {
        setOverBars(false)
        panel.visibility = View.GONE
        content.visibility = View.VISIBLE
        (content.layoutParams as FrameLayout.LayoutParams).apply {
            width = FrameLayout.LayoutParams.WRAP_CONTENT; height = FrameLayout.LayoutParams.WRAP_CONTENT
        }.let { content.layoutParams = it }
        (surface.layoutParams as FrameLayout.LayoutParams).apply {
            width = FrameLayout.LayoutParams.WRAP_CONTENT; height = FrameLayout.LayoutParams.WRAP_CONTENT
        }.let { surface.layoutParams = it }
        surface.translationX = 0f; surface.translationY = 0f
        surface.elevation = dpf(4f)
        shownShape = null
    }

    // The clamped on-screen centre a window of the given size would get around (cx, cy).
    private fun centreX(w: Int): Int {
        val sw = context.resources.displayMetrics.widthPixels
        val left = (cx - w / 2).coerceIn(-inset, (sw - w + inset).coerceAtLeast(-inset))
        return left + w / 2
    }
    private fun centreY(h: Int): Int {
        val sh = context.resources.displayMetrics.heightPixels
        val top = (cy - h / 2).coerceIn(-inset, (sh - h + inset).coerceAtLeast(-inset))
        return top + h / 2
    }

    // Paints fill and stroke, touching the drawable only for values that changed.
    internal fun paintSurface(fill: Int, stroke: Int, sw: Int) {
        if (fill != drawnFill) background.setColor(fill)
        if (stroke != drawnStroke || sw != drawnStrokeW) background.setStroke(sw, stroke)
        drawnFill = fill; drawnStroke = stroke; drawnStrokeW = sw
    }

    private fun setSurfaceSize(w: Int, h: Int) {
        val lp = surface.layoutParams as FrameLayout.LayoutParams
        lp.width = w; lp.height = h
        surface.layoutParams = lp
    }

    /**
     * Re-places only when the size actually changes and the window is attached.
     */
    private fun setWindowSize(w: Int, h: Int) {
        if (w == params.width && h == params.height) return
        params.width = w; params.height = h
        if (attached) place(w, h)
    }

    /**
     * Binds a floating form. Hidden only sets alpha 0 and makes the window untouchable, keeping
     * the bound views and shownShape. Otherwise it picks layout, text and target look; resize =
     * false stores the targets without painting or refitting.
     */
    private fun show(state: HudState, s: Settings, hidden: Boolean, resize: Boolean = true) {
        this.hidden = hidden
        shownForm = state.form
        setTouchable(!hidden)
        if (hidden) { frame.alpha = 0f; return }
        shownShape = shapeOf(state)

        val cardShown = isCard(state.form)
        applyPadding(state.form)
        card.visibility = if (cardShown) View.VISIBLE else View.GONE
        chipRow.visibility = if (cardShown) View.GONE else View.VISIBLE
        choice.visibility = if (state.form == HudForm.TRIP_END) View.VISIBLE else View.GONE

        if (state.form == HudForm.TRIP_END) bindTripEnd(state)
        else if (cardShown) bindCard(state) else bindChip(state)

        targetFill = surfaceFill(state)
        targetStrokeW = when (state.form) {
            // Stroke width grows with the form's weight, with 2, 3 and 1 px minimums so the border
            // survives small scales.
            HudForm.ENGAGED -> dp(2f).coerceAtLeast(2)
            HudForm.PAUSED -> dp(3f).coerceAtLeast(3)
            else -> dp(1f).coerceAtLeast(1)
        }
        targetStroke = when (state.form) {
            HudForm.ENGAGED -> if (state.steering) PaceStyle.ICA else PaceStyle.ACC
            HudForm.PAUSED -> PaceStyle.PAUSED
            else -> PaceStyle.HUD_HAIRLINE
        }
        // During a morph the animator paints the surface instead.
        if (resize) paintSurface(targetFill, targetStroke, targetStrokeW)

        if (resize) {
            fitWindow()
            // The corner uses the surface height measured by fitWindow just above.
            background.cornerRadius = cornerFor(state.form, surface.measuredHeight)
        }
    }

    /**
     * PAUSED takes precedence over steering when the accent colour is chosen.
     */
    private fun accentOf(state: HudState): Int =
        if (state.form == HudForm.PAUSED) PaceStyle.PAUSED
        else if (state.steering) PaceStyle.ICA else PaceStyle.ACC

    private fun surfaceFill(state: HudState): Int = when (state.form) {
        HudForm.ENGAGED -> if (state.steering) PaceStyle.HUD_SURFACE_ICA else PaceStyle.HUD_SURFACE_ACC
        HudForm.PAUSED -> PaceStyle.HUD_SURFACE_PAUSED
        else -> PaceStyle.HUD_SURFACE
    }

    /**
     * Binds the assist card: set speed, status label, gap meter and range line, all coloured
     * against the form's surface fill.
     */
    private fun bindCard(state: HudState) {
        cardMetaText.visibility = View.GONE
        cardConsText.visibility = View.GONE
        val accent = accentOf(state)
        val paused = state.form == HudForm.PAUSED

        // The set speed, or a dash when none is known.
        unitText.text = "km/h"
        speedText.text = state.setSpeed?.toString() ?: "—"
        speedText.setTextColor(if (paused) PaceStyle.PAUSED_SOFT else PaceStyle.TEXT)
        val surfaceFill = surfaceFill(state)
        val mutedOn = PaceStyle.mutedOn(surfaceFill)
        unitText.setTextColor(mutedOn)

        statusText.text = when {
            paused -> context.getString(R.string.hud_acc_off)
            state.holding -> context.getString(R.string.hud_hold)
            state.steering -> "ICA"
            else -> "ACC"
        }
        // The paused status text is larger than the 17 dp used when engaged.
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(if (paused) 22f else 17f))
        statusText.setTextColor(accent)
        // The wheel icon shows only while steering and not paused.
        wheelIcon.visibility = if (!state.steering || paused) View.GONE else View.VISIBLE
        wheelIcon.imageTintList = ColorStateList.valueOf(accent)

        // The gap meter draws on an opaque version of the surface fill.
        gapMeter.visibility = if (paused || state.gap <= 0) View.GONE else View.VISIBLE
        // ORing in 0xff000000 forces full alpha, e.g. 0x80202020 becomes 0xff202020.
        gapMeter.surfaceColor = 0xff000000.toInt() or surfaceFill
        gapMeter.set(state.gap, accent, PaceStyle.DIM_BAR, PaceStyle.TEXT, mutedOn)

        cardRangeText.text = rangeLine(dpf(13f), dpf(11f), PaceStyle.TEXT_SOFT, muted = mutedOn, faint = PaceStyle.faintOn(surfaceFill))
    }

    private fun bindTripEnd(state: HudState) {
        // Without trip-end data the views keep their previous contents.
        val end = state.tripEnd ?: return
        // One decimal under 100 km.
        // Locale.US keeps the decimal point fixed. Example: 12.34 km gives "12.3", 123.4 km
        // gives "123".
        speedText.text = String.format(Locale.US, if (end.distanceKm < 100.0) "%.1f" else "%.0f", end.distanceKm)
        speedText.setTextColor(PaceStyle.TEXT)
        unitText.text = "km"
        unitText.setTextColor(PaceStyle.MUTED)
        statusText.text = context.getString(
            if (end.continueNext) R.string.hud_short_stop else R.string.hud_trip_ended)
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(17f))
        statusText.setTextColor(PaceStyle.TEXT)
        wheelIcon.visibility = View.GONE
        gapMeter.visibility = View.GONE
        val big = dpf(14f); val small = dpf(11f)
        val is24 = is24Hour()
        cardRangeText.text = SpannableStringBuilder().apply { hudText.whenLine(this, end, is24, big, small) }

        cardConsText.visibility = View.VISIBLE
        cardConsText.text = SpannableStringBuilder().apply { hudText.energyLine(this, end, big, small) }

        // The smoothness line shows only when the ride has a score.
        val ride = end.ride
        cardMetaText.visibility = if (ride?.score != null) View.VISIBLE else View.GONE
        if (ride != null && ride.score != null) {
            cardMetaText.text = SpannableStringBuilder().apply { hudText.smoothLine(this, ride, smoothGlyph, big, small, dpf(13f)) }
        }

        // Set without animation, so the switch matches the data whenever the card is rebound.
        choiceSwitch.setChecked(end.continueNext, false)
        choiceRow.contentDescription = context.getString(
            if (end.continueNext) R.string.hud_continue_on else R.string.hud_continue_off)
    }

    /**
     * Builds the chip line: the no-data message or the range line, then a ruled resume-speed part
     * and a ruled ride note when present.
     */
    private fun bindChip(state: HudState) {
        val b = SpannableStringBuilder()
        val fig = dpf(24f)
        if (state.form == HudForm.NO_DATA) span(b, noDataText(), numMedium, dpf(16f), PaceStyle.MUTED)
        else b.append(rangeLine(fig, dpf(12.5f), PaceStyle.TEXT, dpf(17f)))
        if (state.resumeSpeed != null) {
            rule(b, fig)
            span(b, "ACC ", numMedium, dpf(12.5f), PaceStyle.MUTED)
            span(b, state.resumeSpeed.toString(), numBold, dpf(14.5f), PaceStyle.MUTED)
        }
        // The last ride note: an event, else a score, else a dash.
        state.rideNote?.let { note ->
            rule(b, fig)
            val gp = dpf(14.5f)
            glyph(b, smoothGlyph, gp, PaceStyle.MUTED, 1.45f)
            val event = note.event
            val score = note.score
            if (event != null) span(b, hudText.event(event), numBold, gp, PaceStyle.TEXT)
            else if (score != null) span(b, score.toString(), numBold, gp, PaceStyle.TEXT_SOFT)
            else span(b, "—", numBold, gp, PaceStyle.MUTED)
        }
        chipText.text = b
    }

    // Estimated remaining range from the state of charge and the best known consumption.
    private fun rangeKm(): Double? {
        val s = lastSettings ?: return null
        val kwh100 = lastTrip.bestKwhPer100 ?: return null
        return EnergyModel.estimate(lastTelemetry.socPercent, s.batteryCapacityKwh, kwh100.toFloat())?.rangeKm?.toDouble()
    }

    // Distance of the active trip, if any.
    private fun tripKm(): Double? = if (lastTrip.active) lastTrip.distanceKm else null

    /** Builds the range / trip / consumption line. */
    private fun rangeLine(valueSize: Float, unitSize: Float, valueColor: Int, tripSize: Float = valueSize,
                          muted: Int = PaceStyle.MUTED, faint: Int = PaceStyle.FAINT): CharSequence =
        SpannableStringBuilder().apply {
            hudText.rangeLine(this, rangeKm(), tripKm(), lastTrip.driveKwhPer100, tripGlyph,
                valueSize, unitSize, valueColor, dp(1f).coerceAtLeast(1).toFloat(), tripSize, muted, faint)
        }

    /**
     * The divider between chip parts, sized from the figure height and at least 1 px thick.
     */
    private fun rule(b: SpannableStringBuilder, valuePx: Float) = hudText.rule(b, valuePx, dp(1f).coerceAtLeast(1).toFloat())

    private fun glyph(b: SpannableStringBuilder, drawable: Drawable, anchorPx: Float, color: Int, scale: Float = 1.22f) =
        hudText.glyph(b, drawable, anchorPx, color, scale)

    private fun span(b: SpannableStringBuilder, text: String, tf: Typeface, px: Float, color: Int) = hudText.span(b, text, tf, px, color)

    // -- aside -------------------------------------------------------------------------

    fun stepAside(on: Boolean) {
        asideForQr = on
        updateAside()
    }

    fun setPaceScreenInFront(on: Boolean) {
        paceScreenInFront = on
        updateAside()
    }

    // Step aside for a QR code, or while the Pace screen is in front and no assist is active.
    private fun updateAside() {
        val form = lastState?.form
        val assisting = form == HudForm.ENGAGED || form == HudForm.PAUSED
        setAside(asideForQr || paceScreenInFront && !assisting)
    }

    // Fades the whole window out (and makes it untouchable) or back in.
    private fun setAside(on: Boolean) {
        if (on == steppedAside) return
        steppedAside = on
        setTouchable(wantTouchable)
        asideAnim?.cancel()
        asideAnim = ValueAnimator.ofFloat(params.alpha, if (on) 0f else 1f).apply {
            duration = if (on) 160L else 200L
            addUpdateListener {
                params.alpha = it.animatedValue as Float
                if (attached) runCatching { wm.updateViewLayout(frame, params) }
            }
            start()
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE is set whenever the window is stepped aside or touch is not wanted, and
     * the window is updated only when the flags change.
     */
    private fun setTouchable(want: Boolean) {
        wantTouchable = want
        val flags = if (want && !steppedAside) params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            else params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        if (flags != params.flags) {
            params.flags = flags
            if (attached) runCatching { wm.updateViewLayout(frame, params) }
        }
    }

    // Sizes the window to the measured frame.
    internal fun fitWindow() {
        forceLayoutDeep(frame)
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        frame.measure(spec, spec)
        val w = frame.measuredWidth; val h = frame.measuredHeight
        if (w == params.width && h == params.height && cx >= 0) {
            frame.requestLayout()
            return
        }
        params.width = w; params.height = h
        if (attached) place(w, h)
    }

    /**
     * Marks the view and all its descendants for layout so the next measure recomputes rather than
     * reuse cached results.
     */
    private fun forceLayoutDeep(v: View) {
        v.forceLayout()
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) forceLayoutDeep(v.getChildAt(i))
        }
    }

    // Outline of the dock slot; filled faintly when a drop would snap into it.
    private class SlotGhost(context: Context) : View(context) {
        var armed = false
            set(v) {
                if (v != field) {
                    field = v
                    invalidate()
                }
            }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        var radius = 32f

        override fun onDraw(canvas: Canvas) {
            rect.set(1f, 1f, width - 1f, height - 1f)
            val r = radius - 1f
            if (armed) {
                paint.style = Paint.Style.FILL
                paint.color = PaceStyle.withAlpha(PaceStyle.TEXT, 0.04f)
                canvas.drawRoundRect(rect, r, r, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = if (armed) PaceStyle.withAlpha(PaceStyle.TEXT, 0.4f) else PaceStyle.HUD_HAIRLINE
            canvas.drawRoundRect(rect, r, r, paint)
        }
    }
}
