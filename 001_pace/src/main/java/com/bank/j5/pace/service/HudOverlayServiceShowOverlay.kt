/*
 * Starts each part of the floating HUD overlay as sibling coroutines in one scope. Cancelling that
 * scope stops them all, and a failure in any job cancels the rest.
 */
package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Returns once the seven jobs are launched; the coroutineScope in runOverlay is what suspends
 * until they finish.
 */
internal fun CoroutineScope.showOverlay(
    service: HudOverlayService,
    app: App,
    hudView: FloatingHudView,
    fg: ForegroundWatcher,
) {
    launch { service.watchHud(app, hudView) }
    launch { pulseOnWake(app, hudView) }
    launch { StepAsideJob(hudView).execute() }
    launch { ScreensInFrontJob(hudView).execute() }
    launch { DockJob(app, fg, service, hudView).execute() }
    launch { TripJob(app, service, hudView).execute() }
    launch { service.collectHud(app, hudView) }
}

/** Drives [hud] until cancelled: every part of the overlay runs as a child of this coroutine. */
internal suspend fun runOverlay(app: App, service: HudOverlayService, hud: FloatingHudView, fg: ForegroundWatcher) =
    coroutineScope { showOverlay(service, app, hud, fg) }

