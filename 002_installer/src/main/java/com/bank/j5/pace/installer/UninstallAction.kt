/*
 * Runs the activity's uninstall step whenever this no-argument function is invoked.
 */
package com.bank.j5.pace.installer

internal class UninstallAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.uninstall()
}
