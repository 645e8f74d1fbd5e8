package com.bank.j5.pace.installer

/**
 * Callback that invokes activity.install(), the same as InstallRetry.
 */
internal class InstallAgain(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.install()
}
