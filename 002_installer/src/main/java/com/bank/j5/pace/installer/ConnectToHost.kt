/*
 * Deferred call that makes the activity connect to its fixed host when invoked.
 */
package com.bank.j5.pace.installer

internal class ConnectToHost(private val activity: MainActivity, private val host: String) : () -> Unit {
    override fun invoke() = activity.connectTo(host)
}
