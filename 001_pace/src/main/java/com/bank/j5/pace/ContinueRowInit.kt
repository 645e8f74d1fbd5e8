/*
 * Adds the continue setting row with its off-state sub-line and stores that sub-line on the
 * screen. It then builds an unchecked switch, wired to ContinueSwitchListener, stores it on the
 * screen and appends it to the row's line.
 */
package com.bank.j5.pace

import android.widget.LinearLayout
import com.bank.j5.pace.ui.ScreenKit

internal class ContinueRowInit(
    private val kit: ScreenKit,
    private val screen: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        val (line, sub) = kit.settingRow(
            card,
            screen.getString(R.string.hud_continue),
            screen.getString(R.string.continue_sub_off)
        )
        screen.continueSub = sub
        screen.continueSwitch = kit.switchView(false, ContinueSwitchListener(screen))
        line.addView(screen.continueSwitch)
    }
}
