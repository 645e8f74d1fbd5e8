/*
 * Feeds the floating HUD with live ride stats merged with the preview ride.
 */
package com.bank.j5.pace.service

import com.bank.j5.pace.App
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.combine

internal suspend fun HudOverlayService.collectHud(
    app: App,
    hudView: FloatingHudView,
) {
    // combine waits for a first value from both flows, then re-emits whenever either changes.
    combine(app.ride.stats, previewRide, RideStatsCombiner()::invoke).collect(RideCollector(hudView))
}
