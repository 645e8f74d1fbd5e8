/*
 * Passes each Boolean value it receives, unchanged, to the HUD view's stepAside.
 */
package com.bank.j5.pace.service

import com.bank.j5.pace.ui.FloatingHudView
import kotlinx.coroutines.flow.FlowCollector

internal class StepAsideCollector(private val hudView: FloatingHudView) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = hudView.stepAside(value)
}
