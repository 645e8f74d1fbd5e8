/*
 * Runs Prefs against Robolectric's preferences file. Reads clamp scale and opacity. Unknown stored
 * names fall back to defaults, and a slot outside the limits reads as DockSlot.DEFAULT. Obsolete
 * keys are removed, Lang reads the same language key, and resetPosition clears both the centre and
 * the old x/y.
 */
package com.bank.j5.pace.prefs

import android.app.Application
import android.content.Context
import com.bank.j5.pace.data.DockSlot
import com.bank.j5.pace.data.SmoothnessDisplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // only the Prefs built here, not App's own
class PrefsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val sp = ctx.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE)

    @Test fun scaleAndOpacityAreClampedOnReadButCapacityIsNot() {
        val p = Prefs(ctx)
        p.setScale(9f); p.setOpacity(0.05f); p.setBatteryCapacity(120f)
        // Opacity 0.05 reads back as 0.3, while a capacity of 120 kWh comes back as written.
        assertEquals(listOf(Prefs.MAX_SCALE, 0.3f, 120f), p.current.run { listOf(hudScale, hudOpacity, batteryCapacityKwh) })
        p.setScale(0.2f)
        assertEquals(Prefs.MIN_SCALE, p.current.hudScale)
    }

    @Test fun unknownValuesFallBackAndObsoleteKeysGo() {
        // SOMETIMES and KLINGON name no known value, so the reads fall back to TRIP_END and CAR.
        sp.edit().putString("smoothness", "SOMETIMES").putString(Prefs.K_LANGUAGE, "KLINGON")
            .putString("api_key", "x").commit()
        val p = Prefs(ctx)
        p.setDockSlot(DockSlot(0, 0, 100, 100, 0)) // narrower than any slot
        assertEquals(SmoothnessDisplay.TRIP_END, p.current.smoothness)
        assertEquals(AppLanguage.CAR, p.current.language)
        assertEquals(DockSlot.DEFAULT, p.current.dockSlot)
        assertFalse(sp.contains("api_key"))
    }

    @Test fun languageIsKeptWhereLangReadsItAndCarClearsIt() {
        val p = Prefs(ctx)
        p.setLanguage(AppLanguage.THAI)
        assertEquals(AppLanguage.THAI, p.current.language)
        assertEquals(AppLanguage.THAI, Lang.stored(ctx))
        // Lang.wrap builds a context whose first locale is th, taken from the stored choice.
        assertEquals("th", Lang.wrap(ctx).resources.configuration.locales[0].language)
        p.setLanguage(AppLanguage.CAR)
        // Choosing CAR removes the key rather than storing a value.
        assertFalse(sp.contains(Prefs.K_LANGUAGE))
        assertEquals(AppLanguage.CAR, p.current.language)
    }

    @Test fun resetPositionDropsTheCentreAndTheOldPosition() {
        val p = Prefs(ctx)
        p.setCenter(300, 400)
        // The old x and y keys are written directly through edit, so resetPosition has to clear
        // them as well as the centre.
        p.edit { putInt("x", 10); putInt("y", 20) }
        assertEquals(listOf(300, 400, 10, 20), p.current.run { listOf(hudCx, hudCy, legacyX, legacyY) })
        p.resetPosition()
        assertEquals(listOf(-1, -1, -1, -1), p.current.run { listOf(hudCx, hudCy, legacyX, legacyY) })
    }
}
