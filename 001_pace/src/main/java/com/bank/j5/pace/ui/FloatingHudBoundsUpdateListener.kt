package com.bank.j5.pace.ui

// Forwards each animation frame, with the captured start bounds and start/end values, to FloatingHudView.
class FloatingHudBoundsUpdateListener(
    private val hud: FloatingHudView,
    private val fromL: Int,
    private val fromT: Int,
    private val fromR: Int,
    private val fromB: Int,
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
        // Arguments are positional, with many of the same type. Here X and Y go as fromX, toX,
        // fromY, toY, and must match applyBoundsFrame's signature.
        FloatingHudView.applyBoundsFrame(hud, fromL, fromT, fromR, fromB, fromRadius, toRadius, fromX, toX, fromY, toY, fromFill, toFill, fromStroke, toStroke, fromStrokeW, toStrokeW, animation)
    }
}
