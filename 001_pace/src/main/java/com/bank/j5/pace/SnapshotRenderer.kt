/*
 * Flow collector that passes each emitted snapshot to screen.render, one emission at a time.
 */
package com.bank.j5.pace

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotRenderer(private val screen: MainActivity) : FlowCollector<MainActivity.Snapshot> {
    override suspend fun emit(value: MainActivity.Snapshot) {
        screen.render(value)
    }
}
