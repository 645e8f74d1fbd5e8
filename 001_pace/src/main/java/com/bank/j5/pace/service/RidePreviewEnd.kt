/*
 * Waits the given seconds, then clears the ride, trip and dock previews, leaving previewTelemetry
 * as it is.
 */
package com.bank.j5.pace.service

import kotlinx.coroutines.delay

internal suspend fun HudOverlayService.endRidePreviewAfter(seconds: Int) {
    delay(seconds * 1000L)
    previewRide.value = null
    previewTrip.value = null
    previewDocked.value = false
}
