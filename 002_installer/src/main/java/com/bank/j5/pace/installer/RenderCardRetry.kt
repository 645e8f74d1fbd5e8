package com.bank.j5.pace.installer

/**
 * Only valid while ui is Failed; any other state makes the cast throw.
 */
internal class RenderCardRetry(private val ui: MainActivity.Ui) : () -> Unit {
    override fun invoke() {
        (ui as MainActivity.Ui.Failed).retry()
    }
}
