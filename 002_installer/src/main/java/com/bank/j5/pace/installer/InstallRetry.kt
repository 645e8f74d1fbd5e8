package com.bank.j5.pace.installer

/**
 * Callback that invokes activity.install().
 */
internal class InstallRetry(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.install()
}
