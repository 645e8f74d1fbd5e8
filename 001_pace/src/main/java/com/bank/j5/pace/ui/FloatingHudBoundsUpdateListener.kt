/*
 * Passes each ValueAnimator frame to FloatingHudView.applyBoundsFrame, together with the start and
 * end width, height, corner radius, x and y, fill, stroke colour and stroke width captured when
 * the animator was set up.
 */
package com.bank.j5.pace.ui

// Forwards each animation frame, with the captured start and end sizes and values, to FloatingHudView.
class FloatingHudBoundsUpdateListener(
    private val hud: FloatingHudView,
    private val fromW: Int,
    private val fromH: Int,
    private val toW: Int,
    private val toH: Int,
    private val fromRadius: Float,
    private val toRadius: Float,
    private val fromX: Float,
    private val toX: Float,
    private val fromY: Float,
    private val toY: Float,
    private val fromFill: Int,
    private val toFill: Int,
    private val fromStroke: Int,
    private val toStroke: Int,
    private val fromStrokeW: Int,
    private val toStrokeW: Int
) : android.animation.ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: android.animation.ValueAnimator) {
        // The arguments are positional and many share a type. Each from/to pair goes in order, the
        // live animation goes last, and the order must match applyBoundsFrame's parameters.
        FloatingHudView.applyBoundsFrame(hud, fromW, fromH, toW, toH, fromRadius, toRadius, fromX, toX, fromY, toY, fromFill, toFill, fromStroke, toStroke, fromStrokeW, toStrokeW, animation)
    }
}
