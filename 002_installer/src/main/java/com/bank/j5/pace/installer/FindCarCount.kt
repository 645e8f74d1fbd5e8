/*
 * Progress callback that, on the UI thread, sets countView to the formatted done/total searching
 * text. Nothing is shown while countView is null.
 */
package com.bank.j5.pace.installer

internal class FindCarCount(private val activity: MainActivity) : (Int, Int) -> Unit {
    override fun invoke(done: Int, total: Int) {
        activity.runOnUiThread {
            activity.countView?.text = activity.kit.figures(
                activity.getString(R.string.searching_count, done, total),
                0xFFC9CED8.toInt(),
            )
        }
    }
}
