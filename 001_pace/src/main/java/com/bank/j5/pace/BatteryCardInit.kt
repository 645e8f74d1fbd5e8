/*
 * Fills the battery card. A bottom-aligned row puts the range text on the left, taking all spare
 * width, and a right-aligned column with the battery label and value on the right. Below it come a
 * full-width charge bar and a range note. The range, battery, bar and note views are stored on the
 * screen.
 */
package com.bank.j5.pace

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bank.j5.pace.ui.ChargeBar
import com.bank.j5.pace.ui.PaceStyle
import com.bank.j5.pace.ui.ScreenKit

/** Range + battery + charge bar + range note. */
internal class BatteryCardInit(
    private val kit: ScreenKit,
    private val screen: MainActivity,
) : (LinearLayout) -> Unit {
    override fun invoke(root: LinearLayout) {
        root.setPadding(kit.px(26f), kit.px(22f), kit.px(26f), kit.px(24f))

        // Range block: range on the left, battery level on the right.
        val block = LinearLayout(screen).apply {
            orientation = LinearLayout.HORIZONTAL
            // Children sit on the row's bottom edge, so the range and battery numbers line up at
            // the bottom even when their text sizes differ.
            gravity = Gravity.BOTTOM
        }
        screen.rangeText = TextView(screen).apply {
            // Removing the font's extra top and bottom padding lets the text sit directly on the
            // shared bottom edge.
            includeFontPadding = false
            // The tnum font feature selects tabular figures, so every digit has the same width and
            // the text doesn't change width as the number changes.
            fontFeatureSettings = "tnum"
        }
        // Zero width with weight 1 gives the range text all the width the battery column leaves
        // over.
        block.addView(screen.rangeText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val batteryColumn = LinearLayout(screen).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.END
        }
        batteryColumn.addView(kit.text(screen.getString(R.string.battery), 15f, PaceStyle.MUTED))
        screen.batteryText = TextView(screen).apply {
            includeFontPadding = false
            fontFeatureSettings = "tnum"
        }
        batteryColumn.addView(screen.batteryText)
        // The bottom margin lifts the battery column slightly above the row's bottom edge.
        block.addView(batteryColumn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = kit.px(6f) })

        root.addView(block)

        // Charge bar, hidden from accessibility services.
        screen.chargeBar = ChargeBar(screen).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // The bar fills the card width at a fixed kit.px(12f) height.
        root.addView(screen.chargeBar,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, kit.px(12f))
                .apply { topMargin = kit.px(20f) })

        // A 1.2 multiplier adds 20% spacing between the lines of a multi-line note.
        screen.rangeNote = TextView(screen).apply { setLineSpacing(0f, 1.2f) }
        root.addView(screen.rangeNote,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = kit.px(16f) })
    }
}
