/*
 * Ends a FloatingHudView morph by undoing the sizing and offsets that the per-frame updates drove.
 * It then applies the target radius r1 and the target fill, stroke colour and stroke width, clears
 * the transitioning flag and redraws. The target values are captured when the listener is built.
 */
package com.bank.j5.pace.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.WindowManager
import android.widget.FrameLayout

// When the morph ends: content and surface go back to wrap-content sizing with no
// offset, the final radius and paint are applied, and the view re-renders.
class FloatingHudMorphEndListener internal constructor(
    private val hud: FloatingHudView,
    private val r1: Float,
    private val fill1: Int,
    private val stroke1: Int,
    private val strokeW1: Int
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        with(hud) {
            (content.layoutParams as FrameLayout.LayoutParams).apply {
                width = WindowManager.LayoutParams.WRAP_CONTENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }.also { content.layoutParams = it }
            (surface.layoutParams as FrameLayout.LayoutParams).apply {
                width = WindowManager.LayoutParams.WRAP_CONTENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }.also { surface.layoutParams = it }
            // The translations applied during the morph are zeroed so the surface sits where
            // layout puts it.
            surface.translationX = 0f
            surface.translationY = 0f
            background.cornerRadius = r1
            paintSurface(fill1, stroke1, strokeW1)
            content.alpha = 1f
            // fitWindow is called only after the sizes, radius and paint are final.
            fitWindow()
            transitioning = false
            // The redraw uses lastTelemetry, the most recent data the view holds, once the
            // transition flag is cleared.
            render(lastTelemetry)
        }
    }
}
