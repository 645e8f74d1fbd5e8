/*
 * Dismisses the given dialog when invoked and does nothing else.
 */
package com.bank.j5.pace.installer

import android.app.Dialog

internal class ConfirmUninstallCancel(private val dialog: Dialog) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}
