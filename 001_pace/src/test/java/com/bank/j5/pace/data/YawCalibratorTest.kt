package com.bank.j5.pace.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The yaw scale learned from pairs of mean raw yaw and GPS course rate, as RideTracker.onFix feeds them. */
class YawCalibratorTest {

    /** Raw yaw for [dps] on an IMU with zero 1000 and 0.05 °/s a unit. */
    private fun raw(dps: Double) = 1000 + dps / 0.05

    @Test fun learnsTheScaleFromTurnsOnceTheZeroIsKnown() {
        val c = YawCalibrator()
        c.pair(raw(20.0), 20.0)
        assertEquals(0.0, c.progress, 0.0) // no zero yet: the pair is dropped
        repeat(50) { c.standstill(1000.0) }
        repeat(200) { val gps = listOf(-20.0, -10.0, 10.0, 20.0)[it % 4]; c.pair(raw(gps), gps) }
        assertTrue(c.ready)
        assertEquals(0.05, c.scale!!, 1e-9)
        assertEquals(5.0, c.dps(raw(5.0))!!, 1e-9)
    }

    @Test fun straightDrivingAndHeadingSpikesTeachNoTurns() {
        val c = YawCalibrator().apply { repeat(50) { standstill(1000.0) } }
        // 1 °/s is no turn; 90 °/s is a GPS heading spike.
        repeat(300) { c.pair(raw(1.0), 1.0); c.pair(raw(90.0), 90.0) }
        assertFalse(c.ready)
        assertEquals(0.0, c.progress, 0.0)
        assertNull(c.dps(raw(10.0)))
    }

    @Test fun aNegativeZeroSurvivesASaveAndRestore() {
        val c = YawCalibrator().apply { repeat(50) { standstill(-1000.0) } }
        repeat(200) { val gps = listOf(-20.0, -10.0, 10.0, 20.0)[it % 4]; c.pair(-1000 + gps / 0.05, gps) }
        val back = YawCalibrator().apply { restore(c.toJson()) }
        assertEquals(-1000.0, back.zero, 0.0)
        assertEquals(5.0, back.dps(-1000 + 5.0 / 0.05)!!, 1e-9)
        // Nothing learned yet: the unset zero comes back unset, and the first standstill seeds it.
        val fresh = YawCalibrator().apply { restore(YawCalibrator().toJson()); standstill(-3.0) }
        assertEquals(-3.0, fresh.zero, 0.0)
    }
}
