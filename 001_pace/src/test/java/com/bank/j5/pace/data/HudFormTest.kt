package com.bank.j5.pace.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The HUD's forms follow the car: AssistTracker's assist forms, then RideOverlay's ride forms. */
class HudFormTest {
    private val tracker = AssistTracker()

    private fun car(mode: Int?, speed: Int? = null, gap: Int? = null, ica: Int? = null, access: CarAccess = CarAccess.OK) =
        VehicleTelemetry(setSpeed = speed, accMode = mode, icaMode = ica, gap = gap, access = access)

    /** As FloatingHudView calls it: engaged from ACC mode 3, steering from ICA mode 2. */
    private fun at(ms: Long, t: VehicleTelemetry) = tracker.update(t, 3, 2, ms)

    @Test fun engagedFormHoldsTheLastSetSpeedAndGap() {
        // Still connecting: not engaged, whatever the mode says.
        assertEquals(HudState(HudForm.IDLE), at(0, car(3, 100, 2, access = CarAccess.CONNECTING)))
        assertEquals(HudState(HudForm.ENGAGED, 110, 3, steering = true), at(1_000, car(3, 110, 3, ica = 2)))
        // Vendor sentinels (0, 250 and up) and gap 0 keep the last shown; mode 5 holds.
        assertEquals(HudState(HudForm.ENGAGED, 110, 3, holding = true), at(2_000, car(5, 0, 0, ica = 1)))
        assertEquals(110, at(3_000, car(4, 255, 3)).setSpeed)
    }

    @Test fun droppingOutHoldsPausedThenFallsBackToIdle() {
        at(9_000, car(3, 100, 2))
        // Out at 10 s: paused until 18 s, and later samples don't extend it.
        assertEquals(HudState(HudForm.PAUSED, 100, 2, pausedUntilMs = 18_000), at(10_000, car(2, 100)))
        assertEquals(18_000, at(17_999, car(2, 100)).pausedUntilMs)
        // Armed idle (mode 1..2) shows the speed it would resume at; off shows none.
        assertEquals(HudState(HudForm.IDLE, resumeSpeed = 100), at(18_000, car(2, 100)))
        assertEquals(HudState(HudForm.IDLE), at(18_100, car(0, 100)))
    }

    @Test fun deniedAccessShowsNoDataAndCancelsThePause() {
        at(0, car(3, 100, 2))
        assertEquals(HudState(HudForm.NO_DATA), at(1_000, car(3, 100, 2, access = CarAccess.VENDOR_DENIED)))
        assertEquals(HudForm.IDLE, at(2_000, car(0)).form) // denial ended the engagement: no pause
        at(3_000, car(3, 100, 2))
        at(4_000, car(0)) // paused until 12 s
        assertEquals(HudForm.NO_DATA, at(5_000, car(null, access = CarAccess.NO_CAR_SERVICE)).form)
        assertEquals(HudForm.IDLE, at(6_000, car(0)).form) // nor the rest of a pause
    }

    @Test fun idleFormCarriesTheTripEndAndLiveRideNotes() {
        val idle = HudState(HudForm.IDLE)
        val end = TripEnd(15.0, 12.0, 0, 601_000, false)
        val ride = RideStats(score = 90, hardBrakes = 1, movingMs = 600_000, lastEvent = RideEvent.HARD_BRAKE, lastEventMs = 1_000)
        fun apply(state: HudState, mode: SmoothnessDisplay, tripEnd: TripEnd?, now: Long) =
            RideOverlay.apply(state, mode, ride, tripEnd, now)
        assertEquals(HudState(HudForm.TRIP_END, tripEnd = end.copy(ride = ride)), apply(idle, SmoothnessDisplay.TRIP_END, end, 2_000))
        assertNull(apply(idle, SmoothnessDisplay.OFF, end, 2_000).tripEnd!!.ride)
        assertEquals(HudState(HudForm.ENGAGED, 100), apply(HudState(HudForm.ENGAGED, 100), SmoothnessDisplay.LIVE, end, 2_000))
        assertEquals(idle, apply(idle, SmoothnessDisplay.TRIP_END, null, 2_000))
        // Live: the last event shows for 4 s after it happened, the score stays.
        assertEquals(idle.copy(rideNote = RideNote(90, RideEvent.HARD_BRAKE), expiresMs = 5_000), apply(idle, SmoothnessDisplay.LIVE, null, 4_999))
        assertEquals(idle.copy(rideNote = RideNote(90, null)), apply(idle, SmoothnessDisplay.LIVE, null, 5_000))
        assertEquals(idle.copy(rideNote = RideNote(90, null)), apply(idle, SmoothnessDisplay.LIVE, null, 999))
    }
}
