package com.bank.j5.pace.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** AAOS gear codes, as TripTracker passes them (VhalConstants.vcuGearToAaos). */
internal const val GEAR_D = 8
internal const val GEAR_P = TripMeter.GEAR_PARK
internal const val TRIP_T0 = 1_700_000_000_000L

/** Ticks the meter at [t0] + i·[stepMs] for each i of [range], the SOC given by [soc] of i. */
internal fun TripMeter.drive(t0: Long, range: IntRange, stepMs: Long, gear: Int?, kmh: Double, soc: (Int) -> Double): TripStats {
    var s = stats()
    for (i in range) s = tick(t0 + i * stepMs, gear, soc(i), kmh)
    return s
}

/** 15 km at 90 km/h from SOC 80 to 77 on a 60 kWh pack (1.8 kWh), shifted into P at [t0] + 601 s. */
internal fun parkedTrip(t0: Long) = TripMeter { 60.0 }.apply {
    tick(t0, GEAR_D, 80.0, 90.0)
    drive(t0, 1..600, 1_000, GEAR_D, 90.0) { 80.0 - it * 0.005 }
    tick(t0 + 601_000, GEAR_P, 77.0, 0.0)
}

class TripMeterTest {

    @Test fun drivingAddsDistanceEnergyAndConsumption() {
        val m = TripMeter { 60.0 }
        // The first tick has no time before it: it starts the trip and adds nothing.
        assertEquals(0.0, m.tick(TRIP_T0, GEAR_D, 80.0, 90.0).distanceKm, 0.0)
        // 90 km/h for 1 s is 0.025 km; 0.005 % of 60 kWh is 0.003 kWh.
        var s = m.drive(TRIP_T0, 1..10, 1_000, GEAR_D, 90.0) { 80.0 - it * 0.005 }
        assertEquals(0.25, s.distanceKm, 1e-9)
        assertNull(s.kwhPer100) // under MIN_TRIP_KM
        s = m.drive(TRIP_T0, 11..300, 1_000, GEAR_D, 90.0) { 80.0 - it * 0.005 }
        assertEquals(12.0, s.kwhPer100!!, 1e-9)
        assertNull(s.avgKwhPer100) // 7.5 km, under MIN_AVG_KM
        s = m.drive(TRIP_T0, 301..600, 1_000, GEAR_D, 90.0) { 80.0 - it * 0.005 }
        assertEquals(15.0, s.distanceKm, 1e-9)
        assertEquals(1.8, s.energyKwh, 1e-9)
        assertEquals(12.0, s.driveKwhPer100!!, 1e-9)
        assertEquals(12.0, s.avgKwhPer100!!, 1e-9)
        assertEquals(TRIP_T0, s.startMs)
    }

    @Test fun shiftingIntoParkEndsTheTripAtOnce() {
        val m = parkedTrip(TRIP_T0)
        val s = m.stats()
        assertEquals(TRIP_T0 + 601_000, s.endedMs)
        assertEquals(15.0, s.distanceKm, 1e-9)
        assertEquals(3.0, s.usedSocPct!!, 1e-9)
        // The trip-end summary shows in P only.
        assertEquals(12.0, TripEnd.of(s, GEAR_P)!!.kwhPer100!!, 1e-9)
        assertNull(TripEnd.of(s, GEAR_D))
        // Staying in P keeps the first end time.
        assertEquals(TRIP_T0 + 601_000, m.tick(TRIP_T0 + 602_000, GEAR_P, 77.0, 0.0).endedMs)
    }

    @Test fun movingOffAfterParkStartsANewTripOnceItPassesRepark() {
        val m = parkedTrip(TRIP_T0)
        // 72 km/h is 0.02 km a second: the old trip stays shown until the new part reaches 0.2 km.
        var s = m.drive(TRIP_T0 + 601_000, 1..5, 1_000, GEAR_D, 72.0) { 77.0 }
        assertEquals(TRIP_T0, s.startMs)
        assertEquals(15.1, s.distanceKm, 1e-9)
        assertEquals(0L, s.endedMs)
        s = m.drive(TRIP_T0 + 601_000, 6..20, 1_000, GEAR_D, 72.0) { 77.0 }
        assertEquals(TRIP_T0 + 602_000, s.startMs)
        assertEquals(0.4, s.distanceKm, 1e-9)
        assertEquals(77.0, s.startSocPct!!, 1e-9)
    }

    @Test fun resetTripStartsAfreshOnTheNextMoveAndKeepsTheAverage() {
        val m = parkedTrip(TRIP_T0)
        m.resetTrip()
        assertFalse(m.stats().active)
        assertEquals(12.0, m.stats().avgKwhPer100!!, 1e-9)
        // The new trip's first tick has no start to measure from: its 0.1 % is not counted.
        val s = m.tick(TRIP_T0 + 602_000, GEAR_D, 76.9, 36.0)
        assertEquals(TRIP_T0 + 602_000, s.startMs)
        assertEquals(0.0, s.energyKwh, 0.0)
        assertEquals(0.01, s.distanceKm, 1e-9)
    }

    @Test fun continueKeepsTheTripAndAddsTheParkedDrain() {
        val m = parkedTrip(TRIP_T0)
        m.tick(TRIP_T0 + 602_000, GEAR_P, 76.9, 0.0) // 0.1 % of 60 kWh drained while parked
        m.setContinue(true)
        assertTrue(m.stats().continueNext)
        val s = m.tick(TRIP_T0 + 603_000, GEAR_D, 76.9, 36.0)
        assertEquals(TRIP_T0, s.startMs)
        assertEquals(15.01, s.distanceKm, 1e-9)
        assertEquals(1.86, s.energyKwh, 1e-9)
        assertEquals(1.8, s.driveEnergyKwh, 1e-9)
        assertFalse(s.continueNext)
    }

    @Test fun withoutParkATripEndsAfterFiveMinutesStill() {
        val m = TripMeter { 60.0 }
        m.tick(TRIP_T0, GEAR_D, 80.0, 50.0)
        m.tick(TRIP_T0 + 1_000, GEAR_D, 80.0, 50.0)
        // Six minutes without a tick: the trip ended at the last one.
        assertEquals(TRIP_T0 + 1_000, m.tick(TRIP_T0 + 361_000, null, 80.0, 0.0).endedMs)

        // No gear reading: standing still ends the trip after RESUME_MS, dated when it stopped.
        val n = TripMeter { 60.0 }
        n.tick(TRIP_T0, null, 80.0, 50.0)
        n.tick(TRIP_T0 + 1_000, null, 80.0, 50.0)
        assertEquals(0L, n.drive(TRIP_T0 + 1_000, 1..30, 10_000, null, 0.0) { 80.0 }.endedMs)
        assertEquals(TRIP_T0 + 11_000, n.drive(TRIP_T0 + 1_000, 31..31, 10_000, null, 0.0) { 80.0 }.endedMs)
    }

    @Test fun averageRollsOverTheLast500Km() {
        val m = TripMeter { 750.0 }
        m.tick(TRIP_T0, GEAR_D, 100.0, 180.0)
        // 180 km/h for 10 s is 0.5 km; 0.01 % of 750 kWh is 0.075 kWh: 15 kWh/100 km.
        var s = m.drive(TRIP_T0, 1..1100, 10_000, GEAR_D, 180.0) { 100.0 - it * 0.01 }
        assertEquals(500.0, s.avgDistanceKm, 1e-6)
        assertEquals(15.0, s.avgKwhPer100!!, 1e-6)
        // 50 km at 30 weigh as the newest of 500 km: more than their share of all 600 km (16.25).
        s = m.drive(TRIP_T0, 1101..1200, 10_000, GEAR_D, 180.0) { 89.0 - (it - 1100) * 0.02 }
        assertEquals(500.0, s.avgDistanceKm, 1e-6)
        assertTrue(s.avgKwhPer100!! in 16.3..30.0)
        m.resetAverage()
        assertNull(m.stats().avgKwhPer100)
    }

    @Test fun savedStateRestoresAndMalformedJsonChangesNothing() {
        val m = parkedTrip(TRIP_T0).apply { tick(TRIP_T0 + 602_000, GEAR_P, 76.9, 0.0); setContinue(true) }
        val copy = TripMeter { 60.0 }.apply { restore(m.toJson()) }
        copy.restore("{broken")
        assertEquals(m.stats(), copy.stats())
        // The restored meter carries on exactly as the saved one.
        assertEquals(m.tick(TRIP_T0 + 603_000, GEAR_D, 76.9, 36.0), copy.tick(TRIP_T0 + 603_000, GEAR_D, 76.9, 36.0))
    }
}
