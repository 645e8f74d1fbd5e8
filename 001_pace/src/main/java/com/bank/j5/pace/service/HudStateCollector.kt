/*
 * Pushes each combined telemetry-and-settings pair into the floating HUD view, one pair at a time.
 */
package com.bank.j5.pace.service

import com.bank.j5.pace.data.VehicleTelemetry
import com.bank.j5.pace.prefs.Settings
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.FlowCollector

internal class HudStateCollector(
    private val hudView: FloatingHudView,
) : FlowCollector<Pair<VehicleTelemetry, Settings>> {
    override suspend fun emit(value: Pair<VehicleTelemetry, Settings>) {
        // Settings are applied before the telemetry is rendered, on every pair.
        hudView.applySettings(value.second)
        hudView.render(value.first)
    }
}
