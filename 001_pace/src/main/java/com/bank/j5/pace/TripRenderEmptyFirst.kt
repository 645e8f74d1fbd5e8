package com.bank.j5.pace

/**
 * No-op callback; invoking it has no effect.
 */
internal object TripRenderEmptyFirst : () -> Unit {
    override fun invoke() {}
}
