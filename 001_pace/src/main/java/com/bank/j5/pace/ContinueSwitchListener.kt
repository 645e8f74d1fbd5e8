/*
 * Forwards switch changes to the trip tracker's setContinue, unless screen.bindingContinue is set.
 */
package com.bank.j5.pace

internal class ContinueSwitchListener(private val screen: MainActivity) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (screen.bindingContinue) return
        screen.app.trip.setContinue(checked)
    }
}
