/*
 * Adds the ACC in-control value row, with its title and sub-line strings, to the given card and
 * stores what kit.valueRow returns in screen.accValue.
 */
package com.bank.j5.pace

import android.widget.LinearLayout
import com.bank.j5.pace.ui.ScreenKit

/** Row showing the ACC in-control state. */
internal class AccControlRowInit(
    private val screen: MainActivity,
    private val kit: ScreenKit,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        screen.accValue = kit.valueRow(
            card,
            screen.getString(R.string.acc_in_control),
            screen.getString(R.string.acc_in_control_sub)
        )
    }
}
