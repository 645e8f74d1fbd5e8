package com.bank.j5.pace.installer

import kotlin.jvm.internal.Ref

/** UI updates from [CarLink.install]; the hop to the UI thread only happens when the whole
 *  percentage changes, and only while the first working step is shown. */
internal class InstallProgressListener(
    private val lastShown: Ref.IntRef,
    private val activity: MainActivity,
) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        // Truncates toward zero, so 0.999 shows 99; 100 appears only once fraction reaches 1.
        val pct = (fraction * 100).toInt()
        if (pct == lastShown.element) return
        lastShown.element = pct
        activity.runOnUiThread {
            val state = activity.ui
            // Late callbacks after the UI has left step 0 are dropped and cannot overwrite a newer
            // state.
            if (state !is MainActivity.Ui.Working || state.step != 0) return@runOnUiThread
            activity.ui = state.copy(progress = fraction)
            activity.linkView.set(LinkView.State.WORKING, fraction)
            activity.stateWord.text =
                activity.stateText(activity.getString(R.string.state_installing), fraction)
        }
    }
}
