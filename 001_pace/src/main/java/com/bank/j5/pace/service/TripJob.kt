package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.combine

// Live trip stats; the preview stats take their place whenever one is set.
internal class TripJob(
    private val app: App,
    private val service: HudOverlayService,
    private val hudView: FloatingHudView,
) {
    suspend fun execute() {
        // A non-null preview masks live updates. Setting it back to null shows the latest live
        // stats again.
        app.trip.stats.combine(service.previewTrip) { live, preview -> preview ?: live }
            .collect { hudView.setTrip(it) }
    }
}
