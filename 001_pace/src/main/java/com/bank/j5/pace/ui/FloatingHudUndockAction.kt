/*
 * Ends an undock transition on FloatingHudView. It clears the docked flag and over-bars mode, and
 * hides the panel. It then resets content and surface to wrap-content, applies the resting radius
 * r1 and paint fill1, stroke1, sw1, refits the window, clears transitioning and re-renders with
 * lastTelemetry.
 */
package com.bank.j5.pace.ui

import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

// Final step of the undock: hides the panel, restores wrap-content sizing and the
// resting shape, and re-renders.
internal class FloatingHudUndockAction(
    private val hud: FloatingHudView,
    private val r1: Float,
    private val fill1: Int,
    private val stroke1: Int,
    private val sw1: Int
) : () -> Unit {
    override fun invoke() {
        with(hud) {
            docked = false
            setOverBars(false)
            panel.visibility = View.GONE
            // The panel's alpha goes back to 1 while it is hidden, so it will be opaque the next
            // time it is made visible.
            panel.alpha = 1f
            (content.layoutParams as FrameLayout.LayoutParams).apply {
                width = WindowManager.LayoutParams.WRAP_CONTENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }.also { content.layoutParams = it }
            (surface.layoutParams as FrameLayout.LayoutParams).apply {
                width = WindowManager.LayoutParams.WRAP_CONTENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }.also { surface.layoutParams = it }
            // The resting radius and paint are applied after the layout params are reset and
            // before fitWindow, matching the order of the morph end listener.
            background.cornerRadius = r1
            paintSurface(fill1, stroke1, sw1)
            content.alpha = 1f
            fitWindow()
            transitioning = false
            render(lastTelemetry)
        }
    }
}
