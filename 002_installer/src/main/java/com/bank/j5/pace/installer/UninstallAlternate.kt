package com.bank.j5.pace.installer

/**
 * Same behaviour as UninstallAction: it only calls the activity's uninstall.
 */
internal class UninstallAlternate(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.uninstall()
}
