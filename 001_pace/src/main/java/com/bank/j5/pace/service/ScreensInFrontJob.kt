package com.bank.j5.pace.service

import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Tells the HUD whether any of the app's screens is in front. distinctUntilChanged() makes
// setPaceScreenInFront fire only when that actually changes.
internal class ScreensInFrontJob(
    private val hudView: FloatingHudView,
) {
    suspend fun execute() {
        // The count collapses to a flag: counts 0, 1, 2 give false, true, true, so only the first
        // two reach the HUD.
        HudOverlayService.screensInFront
            .map { n -> n > 0 }
            .distinctUntilChanged()
            .collect { visible -> hudView.setPaceScreenInFront(visible) }
    }
}
