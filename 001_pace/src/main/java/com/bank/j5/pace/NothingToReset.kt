/*
 * Reset action that does nothing when invoked.
 */
package com.bank.j5.pace

internal object NothingToReset : () -> Unit {
    override fun invoke() {}
}
