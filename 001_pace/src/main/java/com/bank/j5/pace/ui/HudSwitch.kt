package com.bank.j5.pace.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * A hand-built switch: a pill track that blends from the control tone to the
 * text colour, and a thumb that slides between the two ends over 180ms while
 * blending from the muted tone to [surfaceColor].
 */
class HudSwitch(context: Context) : View(context) {

    var checked = false
        private set
    // Thumb position: 0 = off, 1 = on.
    private var pos = 0f
    private var anim: ValueAnimator? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val argb = ArgbEvaluator()

    /** The colour the thumb blends to when on. */
    var surfaceColor: Int = PaceStyle.HUD_SURFACE or 0xFF000000.toInt()
        set(value) { field = value; invalidate() }

    fun setChecked(on: Boolean, animate: Boolean) {
        // Setting the same state does nothing, so a running slide is not restarted.
        if (on == checked) return
        checked = on
        // Cancelling fires the old animator's end listener, which clears anim before it is
        // reassigned below.
        anim?.cancel()
        val target = if (on) 1f else 0f
        if (!animate) {
            pos = target
            invalidate()
            return
        }
        // The slide starts from the current pos, so reversing mid-slide continues from where the
        // thumb is.
        anim = ValueAnimator.ofFloat(pos, target).apply {
            duration = 180L
            interpolator = HudText.EMPHASIS
            addUpdateListener { pos = it.animatedValue as Float; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { anim = null }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val r = h / 2f
        val p = pos
        paint.color = argb.evaluate(p, PaceStyle.CONTROL, PaceStyle.TEXT) as Int
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, r, r, paint)
        // The thumb centre runs from r to w − r. For example, w=52 and h=32 give 16 at off and 36
        // at on.
        val cx = r + (w - 2 * r) * p
        paint.color = argb.evaluate(p, PaceStyle.MUTED, surfaceColor) as Int
        // The thumb radius is 0.35·h, leaving a 0.15·h ring of track. For example, h=32 gives a
        // radius of 11.2.
        canvas.drawCircle(cx, r, r - h * 0.15f, paint)
    }
}
