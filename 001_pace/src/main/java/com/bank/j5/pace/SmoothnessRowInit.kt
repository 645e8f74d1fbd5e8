/*
 * Adds the smoothness setting row with an ellipsis placeholder as its sub-line and stores that
 * sub-line on the screen. It also creates the value text view, stores it and appends it to the
 * row's title line.
 */
package com.bank.j5.pace

import android.widget.LinearLayout
import android.widget.TextView
import com.bank.j5.pace.ui.ScreenKit

/** Smoothness row: a sub-line plus a value on the title line. */
internal class SmoothnessRowInit(
    private val kit: ScreenKit,
    private val screen: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        val (titleLine, sub) = kit.settingRow(card, screen.getString(R.string.smoothness), "…")
        screen.smoothSub = sub
        screen.smoothValue = TextView(screen).apply {
            // Tabular figures keep the value's width steady as its digits change.
            setFontFeatureSettings("tnum")
        }.also { titleLine.addView(it) }
    }
}
