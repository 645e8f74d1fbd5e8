package com.bank.j5.pace.data

import android.app.Application
import android.content.Context
import android.os.Looper
import com.bank.j5.pace.prefs.Prefs
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Finished trips reach trip_log.json; the tracker's state outlives a restart. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // only the components built here, not App's own
class TripLogTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    // Wired as App.onCreate wires them, each started before the next takes it.
    private val prefs by lazy { Prefs(ctx) }
    private val vehicle by lazy { VehicleRepository(ctx).also { it.start() } }
    private val trip by lazy { TripTracker(ctx, prefs, vehicle).also { it.start() } }
    private val ride by lazy { RideTracker(ctx, vehicle, trip).also { it.start() } }

    /** TripTracker's saved state: the 15 km trip, ended in P an hour ago. */
    private fun seedParkedTrip(): Long {
        val t0 = System.currentTimeMillis() - 3_600_000
        ctx.getSharedPreferences("trip", Context.MODE_PRIVATE).edit()
            .putString("state", parkedTrip(t0).toJson()).commit()
        return t0
    }

    /** The trips in trip_log.json once the writer thread has stored [n]. */
    private fun storedTrips(n: Int): List<TripRecord> {
        repeat(50) {
            val doc = runCatching { File(ctx.filesDir, "trip_log.json").readText() }.getOrNull()
            TripLogStore.parse(doc).entries.let { if (it.size == n) return it }
            Thread.sleep(100)
        }
        throw AssertionError("trip_log.json never held $n trips")
    }

    @Test fun aTripEndedInParkIsStoredInTripLogJson() {
        val t0 = seedParkedTrip()
        val log = TripLog(ctx, trip, ride).also { it.start() }
        shadowOf(Looper.getMainLooper()).idle()
        val r = log.entries.value.single()
        assertEquals(listOf(t0, t0 + 601_000), listOf(r.startMs, r.endMs))
        assertEquals(15.0, r.distanceKm, 1e-9)
        assertEquals(12.0, r.kwhPer100!!, 1e-9)
        assertEquals(3.0, r.usedSocPct!!, 1e-9)
        assertEquals(log.entries.value, storedTrips(1))
    }

    @Test fun oldPrefsAreMigratedOnce() {
        val old = ctx.getSharedPreferences("trip_log", Context.MODE_PRIVATE)
        val jan = TripRecord(1_704_441_600_000, 1_704_443_400_000, 12.5)
        old.edit().putString("trips", JSONArray().put(jan.toJson()).toString()).commit()
        assertEquals(listOf(jan), TripLog(ctx, trip, ride).entries.value)
        assertFalse(old.contains("trips"))
        assertEquals(listOf(jan), storedTrips(1))
        // Once the file exists, the old prefs are neither read nor cleared again.
        old.edit().putString("trips", "[]").commit()
        assertEquals(listOf(jan), TripLog(ctx, trip, ride).entries.value)
        assertTrue(old.contains("trips"))
    }

    @Test fun aTripChoiceIsSavedAtOnceAndSurvivesARestart() {
        val t0 = seedParkedTrip()
        trip.setContinue(true)
        val again = TripTracker(ctx, prefs, vehicle).also { it.start() }.stats.value
        assertTrue(again.continueNext)
        assertEquals(t0 + 601_000, again.endedMs)
    }
}
