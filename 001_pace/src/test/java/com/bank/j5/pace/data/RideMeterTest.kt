package com.bank.j5.pace.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RideMeterTest {

    /** 100 ms frames from [from] for [ms], as RideTracker samples; speed from [kmh] of the ms since [from]. */
    private fun RideMeter.ride(from: Long, ms: Long, yawDps: Double? = null, assist: Boolean = false, kmh: (Long) -> Double) =
        (0 until ms step 100).mapNotNull { dt ->
            speed((from + dt).toDouble(), kmh(dt))
            sample(from + dt, yawDps, assist)
        }

    /** 4 m/s² is 14.4 km/h less each second. */
    private fun braking(from: Double) = { dt: Long -> from - 14.4 * dt / 1_000 }

    @Test fun aHeldHardBrakeCountsOnceAndRearmsAfterCalm() {
        val m = RideMeter()
        val events = m.ride(1_000, 2_000) { 50.0 } + m.ride(3_000, 1_500, kmh = braking(50.0)) +
            m.ride(4_500, 2_000) { 28.4 } + m.ride(6_500, 1_500, kmh = braking(28.4))
        assertEquals(listOf(RideEvent.HARD_BRAKE, RideEvent.HARD_BRAKE), events)
        assertEquals(listOf(2, 0, 0), m.stats().run { listOf(hardBrakes, hardStarts, sharpTurns) })
    }

    @Test fun anImplausibleSpeedJumpIsNoEvent() {
        val m = RideMeter()
        // 50 to 0 km/h in one frame would be 139 m/s²: a bad reading, not a stop, nor a start back.
        val events = m.ride(1_000, 2_000) { 50.0 } + m.ride(3_000, 1_000) { 0.0 } + m.ride(4_000, 2_000) { 50.0 }
        assertEquals(emptyList<RideEvent>(), events)
    }

    @Test fun aHardStartNeedsAccelerationOverThreshold() {
        // 3.5 m/s² (12.6 km/h a second) for 3 s is a hard start; 2.5 m/s² is none.
        val hard = RideMeter().apply { ride(1_000, 3_000) { 12.6 * it / 1_000 } }.stats()
        val firm = RideMeter().apply { ride(1_000, 3_000) { 9.0 * it / 1_000 } }.stats()
        assertEquals(listOf(1, 0), listOf(hard, firm).map { it.hardStarts })
        assertEquals(0, hard.hardBrakes)
    }

    @Test fun aSharpTurnNeedsYawAndLateralAccelerationOverThreshold() {
        // At 36 km/h (10 m/s), 25 °/s is 4.4 m/s² sideways, 15 °/s only 2.6.
        val rides = listOf(25.0, 15.0, null).map { yaw -> RideMeter().apply { ride(1_000, 1_500, yaw) { 36.0 } }.stats() }
        assertEquals(listOf(1, 0, 0), rides.map { it.sharpTurns })
        assertEquals(listOf(true, true, false), rides.map { it.cornering })
    }

    @Test fun assistedDrivingIsTalliedApartAndRaisesNoEvents() {
        val m = RideMeter()
        val events = m.ride(1_000, 2_000, assist = true) { 50.0 } + m.ride(3_000, 1_500, assist = true, kmh = braking(50.0))
        assertEquals(emptyList<RideEvent>(), events)
        assertEquals(0L, m.stats().movingMs)
        assertTrue(m.stats().assistMs >= 3_000)
    }

    @Test fun scoreWeighsRoughTimeAndEventsByExposure() {
        fun score(json: String) = RideMeter().apply { restore(json) }.stats().score
        // 20 min moving, 20 s rough, 2 events: (20 + 2·4)·1.5 / 2 = 21 off.
        assertEquals(79, score("""{"movingMs":1200000,"roughMs":20000,"brakes":1,"turns":1}"""))
        // A 1 min ride weighs as 5 min: one event costs 4·1.5 / 0.5 = 12.
        assertEquals(88, score("""{"movingMs":60000,"starts":1}"""))
        assertEquals(0, score("""{"movingMs":600000,"brakes":50}"""))
        assertNull(score("""{"movingMs":59999}"""))
        // Malformed saved totals leave the meter as it was.
        assertEquals(88, RideMeter().apply { restore("""{"movingMs":60000,"starts":1}"""); restore("{oops") }.stats().score)
        // A smooth minute of driving scores full marks; a minute standing still is no ride.
        assertEquals(100, RideMeter().apply { ride(1_000, 62_000) { 60.0 } }.stats().score)
        assertNull(RideMeter().apply { ride(1_000, 62_000) { 0.0 } }.stats().score)
    }
}
