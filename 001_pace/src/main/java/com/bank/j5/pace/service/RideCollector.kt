/*
 * Acts as a flow collector, so a ride-stats flow can be collected straight into the HUD with no
 * filtering.
 */
package com.bank.j5.pace.service

import com.bank.j5.pace.data.RideStats
import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.FlowCollector

// Pushes each ride-stats value to the HUD.
internal class RideCollector(
    private val hudView: FloatingHudView,
) : FlowCollector<RideStats> {
    /**
     * Runs on the collecting coroutine, so the upstream flow waits until this HUD update returns
     * before emitting again.
     */
    override suspend fun emit(value: RideStats) {
        hudView.setRide(value)
    }
}
