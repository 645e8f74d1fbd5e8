package com.bank.j5.pace

import android.app.Activity
import android.content.Context
import com.bank.j5.pace.prefs.Lang
import com.bank.j5.pace.service.HudOverlayService
import java.util.Locale

/**
 * Common base for Pace's full-screen UIs.
 *
 * Applies the chosen app language and, when [standsInForWindow] is set, tells the
 * overlay service while the screen is in front.
 */
abstract class PaceActivity : Activity() {

    /** Locale the activity was created with. */
    private var shownLocale: Locale? = null

    /** Override to report this screen to the overlay service while it is in front. */
    protected open val standsInForWindow: Boolean = false

    override fun onStart() {
        super.onStart()
        if (standsInForWindow) HudOverlayService.screenInFront(true)
    }

    override fun onStop() {
        // Cleared before super.onStop, the reverse of onStart, which reports after super.onStart.
        if (standsInForWindow) HudOverlayService.screenInFront(false)
        super.onStop()
    }

    override fun attachBaseContext(newBase: Context) {
        // Read from the unwrapped base before wrapping, so it records the language in effect at
        // creation.
        shownLocale = Lang.resolved(newBase)
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        // Recreate when the resolved language no longer matches the one this activity was created with.
        if (Lang.resolved(this) != shownLocale) recreate()
    }
}
