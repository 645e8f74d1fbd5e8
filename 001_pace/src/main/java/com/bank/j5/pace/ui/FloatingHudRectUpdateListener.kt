package com.bank.j5.pace.ui

// Forwards each animation frame, with the captured start and end values, to FloatingHudView.
class FloatingHudRectUpdateListener(
    private val fromRect: android.graphics.Rect,
    private val toRect: android.graphics.Rect,
    private val hud: FloatingHudView,
    private val animator: android.animation.ValueAnimator,
    private val fromRadius: Float,
    private val toRadius: Float,
    private val fromFill: Int,
    private val toFill: Int,
    private val fromStroke: Int,
    private val toStroke: Int,
    private val fromStrokeW: Int,
    private val toStrokeW: Int,
    private val fromX: Float,
    private val fromY: Float,
    private val toX: Float,
    private val toY: Float
) : android.animation.ValueAnimator.AnimatorUpdateListener {
    /**
     * Arguments are positional and many share a type. Here the order is fromX, fromY, toX, toY,
     * unlike the bounds listener, and it must match applyRectFrame's signature.
     */
    override fun onAnimationUpdate(animation: android.animation.ValueAnimator) {
        FloatingHudView.applyRectFrame(fromRect, toRect, hud, animator, fromRadius, toRadius, fromFill, toFill, fromStroke, toStroke, fromStrokeW, toStrokeW, fromX, fromY, toX, toY, animation)
    }
}
