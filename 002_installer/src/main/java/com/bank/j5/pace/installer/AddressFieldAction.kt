package com.bank.j5.pace.installer

import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Zero-argument callback passing the captured field, activity and error to addressFieldGo.
 */
internal class AddressFieldAction(
    private val field: EditText,
    private val activity: MainActivity,
    private val error: TextView,
) : () -> Unit {
    override fun invoke() = addressFieldGo(field, activity, error)
}

/**
 * The typed-address action: links to the address in [field], or shows [error] when it is not an
 * IPv4 address, linking to nothing.
 */
internal fun addressFieldGo(field: EditText, activity: MainActivity, error: TextView) {
    val host = field.text.toString().trim()
    val ok = CarFinder.address(host) != null
    error.text = activity.getString(R.string.address_invalid)
    error.visibility = if (ok) View.GONE else View.VISIBLE
    if (ok) activity.connectTo(host)
}
