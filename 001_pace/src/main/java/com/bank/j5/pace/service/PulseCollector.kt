/*
 * Forwards each Unit emission to the HUD view's pulse, so every event gives one pulse.
 */
package com.bank.j5.pace.service

import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.FlowCollector

internal class PulseCollector(private val hudView: FloatingHudView) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = hudView.pulse()
}
