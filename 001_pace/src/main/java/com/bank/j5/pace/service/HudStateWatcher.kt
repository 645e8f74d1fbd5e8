package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.combine

/** Combines telemetry, preview and settings into the hud; a preview takes precedence over live telemetry. */
internal suspend fun HudOverlayService.watchHud(app: App, hudView: FloatingHudView) =
    combine(app.vehicle.telemetry, previewTelemetry, app.prefs.settings) { t, p, s -> (p ?: t) to s }
        .collect(HudStateCollector(hudView))
