/*
 * When invoked, dismisses the dialog first and then asks the activity to uninstall.
 */
package com.bank.j5.pace.installer

import android.app.Dialog

internal class ConfirmUninstallRemove(
    private val dialog: Dialog,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() { dialog.dismiss(); activity.uninstall() }
}
