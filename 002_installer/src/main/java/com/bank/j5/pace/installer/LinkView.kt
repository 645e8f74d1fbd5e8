package com.bank.j5.pace.installer

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import kotlin.math.abs
import kotlin.math.min

/**
 * Phone ↔ car “link line” drawn as a plain `View`.
 *
 * State:
 *  - IDLE        — faint dotted line
 *  - SEARCHING   — dashed line animating phone → car (looking for the car)
 *  - BROKEN_ATTENTION / BROKEN_ERROR — gap in the line with amber / red end marks
 *  - CONNECTED   — solid connected line
 *  - WORKING     — solid line filling left→right (optional `progress` 0..1)
 *  - DONE        — line + check badge on the car
 */
class LinkView(
    context: Context,
) : View(context) {

    enum class State { IDLE, SEARCHING, BROKEN_ATTENTION, BROKEN_ERROR, CONNECTED, WORKING, DONE }

    private val density = context.resources.displayMetrics.density
    private fun dp(v: Float): Float = v * density

    var state: State = State.IDLE
        private set
    private var prev: State = State.IDLE

    private var mix = 1f          // 1 = showing `state`; 0 = showing `prev` (crossfade progress)
    private var phase = 0f        // looping 0→1 drives the dash / fill animation
    private var progress: Float? = null   // null = indeterminate marching fill
    private var shownProgress = 0f        // eased value actually drawn (smooths big % jumps)

    /**
     * Read once at construction, so a later change to the system animator setting is not picked
     * up. When animators are off, crossfades jump straight to the new state and nothing marches.
     */
    private val motion = ValueAnimator.areAnimatorsEnabled()

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val carPath = Path()
    private val glassPath = Path()
    private val linePath = Path()
    private val rect = RectF()

    private val crossfade = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 280
        interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
        addUpdateListener { mix = it.animatedValue as Float; invalidate() }
    }
    private val march = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /** Set the link state. `progress` (0..1) drives a real-% fill on WORKING. */
    fun set(newState: State, newProgress: Float? = null) {
        // Out-of-range values are clamped, and null stays null.
        val p = newProgress?.coerceIn(0f, 1f)
        if (newState != state) {
            prev = state
            state = newState
            // Cancelling before resetting mix makes a change in the middle of a fade start a fresh
            // fade from the current prev. Without motion, mix stays 1 and prev is never drawn.
            if (motion) { crossfade.cancel(); mix = 0f; crossfade.start() } else mix = 1f
            // Entering WORKING: animate the eased fill up from 0 to the first real value.
            if (newState == State.WORKING) shownProgress = 0f
        }
        // Keep the latest reported % — but while WORKING with motion on, don't snap it;
        // onDraw eases shownProgress toward `progress` so a big jump glides instead of teleporting.
        if (p != null && !(motion && newState == State.WORKING)) shownProgress = p
        // A null progress is stored too, so the same WORKING state switches between the real fill
        // and the marching streak.
        progress = p
        val animate = motion && (state == State.SEARCHING ||
            (state == State.WORKING && progress == null))
        if (animate) {
            // The isStarted check keeps repeated set() calls from restarting the loop, which would
            // reset phase to 0 and make the dashes jump.
            if (!march.isStarted) march.start()
        } else if (march.isStarted) {
            march.cancel()
        }
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling here stops per-frame invalidation once the view is detached; a cut crossfade
        // settles on the new state, and march starts again when the view is attached.
        march.cancel(); crossfade.cancel(); mix = 1f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        set(state, progress)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The view takes the full offered width in every measure mode and asks for a 100dp height.
        setMeasuredDimension(w, resolveSize(dp(100f).toInt(), heightMeasureSpec))
    }

    private val phoneW get() = dp(36f)
    private val phoneH get() = dp(62f)
    private val carW get() = dp(104f)
    private val carH get() = dp(44f)
    private val side get() = dp(12f)
    private val cy get() = height / 2f
    private val lineStart get() = side + phoneW + dp(16f)
    /**
     * At density 1 and width 360, the line runs from x=64 to x=228.
     */
    private val lineEnd get() = width - side - carW - dp(16f)

    override fun onDraw(canvas: Canvas) {
        val target = progress
        // Without motion, set() already wrote the reported value into shownProgress, so no easing
        // is needed here.
        if (state == State.WORKING && target != null && motion) {
            val diff = target - shownProgress
            // Each frame closes 18% of the remaining gap, then snaps once within 0.002. For
            // example, going from 0 to 0.5 shows 0.09, then about 0.164, and so on.
            if (abs(diff) > 0.002f) {
                shownProgress += diff * 0.18f          // ease toward the target each frame
                postInvalidateOnAnimation()            // keep gliding until we arrive
            } else {
                shownProgress = target
            }
        }
        drawPhone(canvas)
        drawCar(canvas)
        // line from the outgoing state fades out as the incoming fades in
        if (mix < 1f) drawLine(canvas, prev, 1f - mix)
        drawLine(canvas, state, mix)
        // mix drives the badge, so it settles in together with the line crossfade.
        if (state == State.DONE) drawCheck(canvas, mix)
    }

    private fun drawPhone(c: Canvas) {
        val x = side; val ty = cy - phoneH / 2
        // The shared stroke may still carry a dash effect from the previous frame's line.
        stroke.color = 0xFFC9CED8.toInt(); stroke.strokeWidth = dp(2.5f); stroke.pathEffect = null
        rect.set(x, ty, x + phoneW, ty + phoneH)
        c.drawRoundRect(rect, dp(8f), dp(8f), stroke)
        stroke.strokeWidth = dp(2f)
        c.drawLine(x + phoneW / 2 - dp(5f), ty + dp(7f), x + phoneW / 2 + dp(5f), ty + dp(7f), stroke)
    }

    // Sedan outline on a 104-unit grid, scaled uniformly to carW.
    private fun drawCar(c: Canvas) {
        // Because carW is 104dp, s equals the density, so one grid unit is one dp.
        val s = carW / 104f
        val left = width - side - carW
        val top = cy - carH * 0.55f
        fun x(u: Float) = left + u * s
        fun y(v: Float) = top + v * s
        val body = if (state == State.DONE) 0xFFF3F5F8.toInt() else 0xFFC9CED8.toInt()

        // Body silhouette first, then the glass drawn on top of it.
        carPath.reset()
        carPath.moveTo(x(5f), y(33f))
        carPath.lineTo(x(4f), y(24f))
        carPath.quadTo(x(4.5f), y(19.5f), x(10f), y(18.5f))
        carPath.lineTo(x(31f), y(15.5f))
        carPath.quadTo(x(39f), y(5.5f), x(46f), y(4.5f))
        carPath.lineTo(x(88f), y(4f))
        carPath.quadTo(x(93f), y(4.2f), x(95f), y(8f))
        carPath.lineTo(x(99f), y(19f))
        carPath.lineTo(x(100f), y(31f))
        carPath.quadTo(x(100f), y(34f), x(97f), y(34f))
        carPath.lineTo(x(8f), y(34f))
        carPath.quadTo(x(5.5f), y(34f), x(5f), y(33f))
        carPath.close()
        fill.color = body; c.drawPath(carPath, fill)

        glassPath.reset()
        glassPath.moveTo(x(36f), y(15f))
        glassPath.quadTo(x(41f), y(8f), x(47f), y(7.5f))
        glassPath.lineTo(x(64f), y(7.5f))
        glassPath.lineTo(x(64f), y(15f))
        glassPath.close()
        glassPath.moveTo(x(67f), y(7.5f))
        glassPath.lineTo(x(87f), y(7.3f))
        glassPath.quadTo(x(90f), y(7.5f), x(91.5f), y(10f))
        glassPath.lineTo(x(93f), y(15f))
        glassPath.lineTo(x(67f), y(15f))
        glassPath.close()
        fill.color = 0xFF121418.toInt(); c.drawPath(glassPath, fill)

        // Wheels: tyre, hub, axle
        for (cx in floatArrayOf(23f, 81f)) {
            // Drawing the hub in the body colour over the tyre leaves a dark ring.
            fill.color = 0xFF121418.toInt(); c.drawCircle(x(cx), y(34f), 12f * s, fill)
            fill.color = body; c.drawCircle(x(cx), y(34f), 9f * s, fill)
            fill.color = 0xFF121418.toInt(); c.drawCircle(x(cx), y(34f), 3.2f * s, fill)
        }
    }

    private fun drawLine(c: Canvas, st: State, alpha: Float) {
        if (alpha <= 0f) return
        val a = (255 * alpha).toInt()
        val start = lineStart; val end = lineEnd
        // The line needs a width above 196dp (2×12 + 36 + 104 + 2×16). Narrower views draw only
        // the phone and car.
        if (end <= start) return
        val y = cy
        stroke.pathEffect = null

        when (st) {
            State.IDLE -> {   // faint dotted line
                // Setting color also resets alpha, so alpha must be applied after color on the
                // shared paints.
                stroke.color = 0xFF3A404C.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3f)
                // With round caps, a 0.1px dash renders as a dot every 9dp.
                stroke.pathEffect = DashPathEffect(floatArrayOf(0.1f, dp(9f)), 0f)
                c.drawLine(start, y, end, y, stroke)
            }
            State.SEARCHING -> {   // dashed line animating towards the car
                stroke.color = 0xFF8E96A6.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3f)
                val period = dp(18f)
                // A negative phase shifts the dash pattern toward the car by one 18dp period for
                // each march cycle.
                stroke.pathEffect = DashPathEffect(floatArrayOf(dp(9f), dp(9f)), -phase * period)
                c.drawLine(start, y, end, y, stroke)
            }
            State.BROKEN_ATTENTION, State.BROKEN_ERROR -> {   // gap in the line with warn / error end marks
                val mid = (start + end) / 2
                val gap = dp(15f)
                stroke.color = 0xFF3A404C.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3f)
                stroke.pathEffect = DashPathEffect(floatArrayOf(dp(9f), dp(9f)), 0f)
                c.drawLine(start, y, mid - gap, y, stroke)
                c.drawLine(mid + gap, y, end, y, stroke)
                stroke.pathEffect = null
                stroke.color = if (st == State.BROKEN_ERROR) 0xFFFF7A70.toInt() else 0xFFFFB547.toInt()
                stroke.alpha = a; stroke.strokeWidth = dp(2.5f)
                val h = dp(9f)
                c.drawLine(mid - gap + dp(5f), y - h, mid - gap + dp(5f), y + h, stroke)
                c.drawLine(mid + gap - dp(5f), y - h, mid + gap - dp(5f), y + h, stroke)
            }
            State.CONNECTED,
            State.DONE -> {
                stroke.color = 0xFF4FDB8E.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3f)
                c.drawLine(start, y, end, y, stroke)
                fill.color = 0xFF4FDB8E.toInt(); fill.alpha = a
                c.drawCircle(start, y, dp(4.5f), fill); c.drawCircle(end, y, dp(4.5f), fill)
                // fill is shared with the car and the badge, so its opacity is restored after
                // every faded use.
                fill.alpha = 255
            }
            State.WORKING -> {
                val p = progress
                if (p == null) {
                    // indeterminate: a streak travels across
                    stroke.color = 0xFF3A404C.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3f)
                    c.drawLine(start, y, end, y, stroke)
                    stroke.color = 0xFFF3F5F8.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3.5f)
                    val streak = dp(44f)
                    val span = end - start
                    val s = min(streak, span / 3)
                    // start2 runs from start to end + s, so the streak slides fully in and out. At
                    // span 164, the streak is 44 long and travels 208.
                    val start2 = start + phase * (span + s)
                    // clipped line segment, bounded to the line's extent
                    linePath.reset()
                    c.save()
                    // The clip extends 4dp past each end so the round caps are not cut off.
                    c.clipRect(start - dp(4f), y - dp(6f), end + dp(4f), y + dp(6f))
                    c.drawLine((start2 - s).coerceAtLeast(start), y,
                        start2.coerceAtMost(end), y, stroke)
                    c.restore()
                } else {
                    // real progress: dim full baseline, filled up to the eased value with a dot at its head
                    val px = start + (end - start) * shownProgress
                    stroke.color = 0xFF3A404C.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3f)
                    c.drawLine(start, y, end, y, stroke)                 // dim baseline (full line)
                    stroke.color = 0xFFF3F5F8.toInt(); stroke.alpha = a; stroke.strokeWidth = dp(3.5f)
                    // Skipping tiny lengths avoids a stray cap dot under the head circle.
                    if (px > start + 1f) c.drawLine(start, y, px, y, stroke)  // completed part
                    fill.color = 0xFFF3F5F8.toInt(); fill.alpha = a; c.drawCircle(px, y, dp(5f), fill)
                    fill.alpha = 255
                }
            }
        }
        // Alpha is reset so the phone outline on the next frame draws opaque.
        stroke.alpha = 255
    }

    // Check badge on the car's roofline.
    private fun drawCheck(c: Canvas, alpha: Float) {
        val s = carW / 104f
        fun x(u: Float) = width - side - carW + s * u
        fun y(v: Float) = cy - carH * 0.55f + s * v

        // badge hugging the roofline; it drops into place and fades in as the crossfade arrives.
        val cx = x(92f)
        // The badge starts 14dp above its rest spot at alpha 0 and lands on it at alpha 1.
        val badgeY = y(1f) - dp(14f) * (1f - alpha)
        val r = dp(12f)
        // The ring is always opaque, so it cuts out the roof behind the badge even while the badge
        // is still fading in.
        fill.color = 0xFF121418.toInt(); c.drawCircle(cx, badgeY, r + dp(3f), fill)          // knock-out ring
        fill.color = 0xFF4FDB8E.toInt(); fill.alpha = (alpha * 255).toInt()
        c.drawCircle(cx, badgeY, r, fill); fill.alpha = 255

        // check mark centred in the badge
        stroke.pathEffect = null; stroke.color = 0xFF121418.toInt()
        stroke.strokeWidth = dp(2.6f); stroke.strokeJoin = Paint.Join.ROUND
        linePath.reset()
        linePath.moveTo(cx - r * 0.42f, badgeY + r * 0.02f)
        linePath.lineTo(cx - r * 0.10f, badgeY + r * 0.34f)
        linePath.lineTo(cx + r * 0.45f, badgeY - r * 0.30f)
        c.drawPath(linePath, stroke)
    }
}
