package com.bank.j5.pace.ui

import com.bank.j5.pace.data.HudState

// Final step of the dock-in: settles the view into its docked state and re-renders.
internal class FloatingHudDockInAction(
    private val hud: FloatingHudView,
    private val state: HudState
) : () -> Unit {
    override fun invoke() {
        with(hud) {
            // Docked state and shape are set before applyDockedWindow(). transitioning is cleared
            // only after the window is applied, just before the re-render.
            docked = true
            content.alpha = 1f
            shownForm = state.form
            shownShape = dockShape(state)
            applyDockedWindow()
            transitioning = false
            render(lastTelemetry)
        }
    }
}
