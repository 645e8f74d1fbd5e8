/*
 * Deferred call that makes the activity refresh when invoked.
 */
package com.bank.j5.pace.installer

internal class RefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.refresh()
}
