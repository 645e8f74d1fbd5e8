package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.showOverlay(
    service: HudOverlayService,
    app: App,
    hudView: FloatingHudView,
    fg: ForegroundWatcher,
) {
    // Each part runs in its own coroutine, so one that suspends or collects forever never holds up
    // the others.
    launch { showOverlayPart1(app, service, hudView) }
    launch { showOverlayPart2(app, hudView) }
    launch { showOverlayPart3(hudView) }
    launch { showOverlayPart4(hudView) }
    launch { showOverlayPart5(app, fg, service, hudView) }
    launch { showOverlayPart6(app, service, hudView) }
    launch { service.collectHud(app, hudView) }
}

/** Drives [hud] until cancelled: every part of the overlay runs as a child of this coroutine. */
internal suspend fun runOverlay(app: App, service: HudOverlayService, hud: FloatingHudView, fg: ForegroundWatcher) =
    coroutineScope { showOverlay(service, app, hud, fg) }

// The parts, in launch order: telemetry, wake pulse, step-aside, screens in front, dock, trip.
private suspend fun showOverlayPart1(app: App, service: HudOverlayService, hudView: FloatingHudView) = service.watchHud(app, hudView)
private suspend fun showOverlayPart2(app: App, hudView: FloatingHudView): Nothing = pulseOnWake(app, hudView)
private suspend fun showOverlayPart3(hudView: FloatingHudView) = StepAsideJob(hudView).execute()
private suspend fun showOverlayPart4(hudView: FloatingHudView) = ScreensInFrontJob(hudView).execute()
private suspend fun showOverlayPart5(app: App, fg: ForegroundWatcher, service: HudOverlayService, hudView: FloatingHudView) =
    DockJob(app, fg, service, hudView).execute()
private suspend fun showOverlayPart6(app: App, service: HudOverlayService, hudView: FloatingHudView) =
    TripJob(app, service, hudView).execute()
