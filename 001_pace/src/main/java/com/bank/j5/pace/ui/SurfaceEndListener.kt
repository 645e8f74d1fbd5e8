package com.bank.j5.pace.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

// Runs [onEnd] when the surface animation ends.
class SurfaceEndListener internal constructor(
    private val onEnd: () -> Unit
) : AnimatorListenerAdapter() {
    /**
     * Android also calls onAnimationEnd after cancel(), so this runs on cancel too.
     */
    override fun onAnimationEnd(animation: Animator) = onEnd()
}
