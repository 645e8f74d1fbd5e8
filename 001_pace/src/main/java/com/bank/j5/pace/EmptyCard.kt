/*
 * Card initializer that adds no views and leaves the layout unchanged.
 */
package com.bank.j5.pace

import android.widget.LinearLayout

internal object EmptyCard : (LinearLayout) -> Unit {
    override fun invoke(root: LinearLayout) {}
}
