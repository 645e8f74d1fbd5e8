package com.bank.j5.pace

import android.widget.LinearLayout

/**
 * Card initializer that leaves the given root unchanged.
 */
internal object EmptyCardTwo : (LinearLayout) -> Unit {
    override fun invoke(root: LinearLayout) {}
}
