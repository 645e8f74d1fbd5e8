package com.bank.j5.pace.installer

import android.widget.EditText
import android.widget.TextView

/**
 * Zero-argument callback passing the captured field, activity and error to addressFieldGo.
 */
private class AddressFieldAction(
    private val field: EditText,
    private val activity: MainActivity,
    private val error: TextView,
) : () -> Unit {
    override fun invoke() = addressFieldGo(field, activity, error)
}
