package com.bank.j5.pace.installer

/**
 * Retries the step that [ui] reports as failed.
 */
internal class RenderCardRetry(private val ui: MainActivity.Ui.Failed) : () -> Unit {
    override fun invoke() {
        ui.retry()
    }
}
