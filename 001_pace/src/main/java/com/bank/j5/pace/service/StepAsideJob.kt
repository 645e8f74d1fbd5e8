package com.bank.j5.pace.service

import com.bank.j5.pace.ui.FloatingHudView

// Feeds the step-aside state to the floating HUD; the state flow never completes.
internal class StepAsideJob(
    private val hudView: FloatingHudView,
) {
    /**
     * Returns only when the calling coroutine is cancelled, since the flow it collects never ends.
     */
    suspend fun execute() {
        HudOverlayService.askedToStepAside.collect(StepAsideCollector(hudView))
    }
}
