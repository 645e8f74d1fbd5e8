package com.bank.j5.pace

import android.widget.LinearLayout

/**
 * Card initializer that leaves the given root unchanged.
 */
private object EmptyCardTwo : (LinearLayout) -> Unit {
    override fun invoke(root: LinearLayout) {}
}
