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
    private val fromElevation: Float,
    private val fromAlpha: Float,
    private val toElevation: Float,
    private val toAlpha: Float
) : android.animation.ValueAnimator.AnimatorUpdateListener {
    /**
     * Arguments are positional and many share a type. Here elevation and alpha go as
     * fromElevation, fromAlpha, toElevation, toAlpha, unlike the bounds listener's pairs, and it
     * must match applyRectFrame's signature.
     */
    override fun onAnimationUpdate(animation: android.animation.ValueAnimator) {
        FloatingHudView.applyRectFrame(fromRect, toRect, hud, animator, fromRadius, toRadius, fromFill, toFill, fromStroke, toStroke, fromStrokeW, toStrokeW, fromElevation, fromAlpha, toElevation, toAlpha, animation)
    }
}
