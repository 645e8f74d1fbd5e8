/*
 * Waits the given seconds, then clears the telemetry, trip and dock previews.
 */
package com.bank.j5.pace.service

import kotlinx.coroutines.delay

internal suspend fun HudOverlayService.endPreviewAfter(seconds: Int) {
    // Cancelling during this delay leaves every preview value set.
    delay(seconds * 1000L)
    previewTelemetry.value = null
    previewTrip.value = null
    previewDocked.value = false
}
