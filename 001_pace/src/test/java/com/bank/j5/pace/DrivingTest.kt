package com.bank.j5.pace

import com.bank.j5.pace.PaceHarness.app
import com.bank.j5.pace.PaceHarness.car
import com.bank.j5.pace.PaceHarness.drive
import com.bank.j5.pace.PaceHarness.park
import com.bank.j5.pace.PaceHarness.run
import com.bank.j5.pace.data.RideEvent
import com.bank.j5.pace.data.TripLogStore
import com.bank.j5.pace.data.VhalConstants
import java.io.File
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 7 and 8: what the car plays through the stand-in becomes trips and ride events. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PaceHarness.DATA])
class DrivingTest {

    @Test fun aDriveBecomesATripThatParkingEndsAndTripLogStores() {
        val car = car()
        // A minute at 90 km/h using half a percent of the 58.9 kWh pack.
        car.drive(60, 90.0, 80.0, 79.5)
        val driving = app.trip.stats.value
        assertTrue(driving.active)
        assertEquals(0L, driving.endedMs)
        // 60 s at 90 km/h is 90 / 60 = 1.5 km.
        assertEquals(1.5, driving.distanceKm, 0.03)
        // Half a percent of 58.9 kWh is about 0.29 kWh.
        assertEquals(0.005 * 58.9, driving.driveEnergyKwh, 0.006)

        car.park()
        val ended = app.trip.stats.value
        assertNotEquals(0L, ended.endedMs)
        // 80 % down to 79.5 % is 0.5 points.
        assertEquals(0.5, ended.usedSocPct!!, 0.02)
        // TripLog writes trip_log.json on its own thread.
        val file = File(app.filesDir, "trip_log.json")
        // Polls up to 50 times 100 ms, about five seconds, until the file holds exactly one entry;
        // a missing file is parsed as null.
        val stored = (1..50).firstNotNullOfOrNull {
            TripLogStore.parse(file.takeIf { it.exists() }?.readText()).entries.singleOrNull()
                ?: null.also { Thread.sleep(100) }
        }!!
        assertEquals(listOf(ended.startMs, ended.endedMs), listOf(stored.startMs, stored.endMs))
        assertEquals(ended.distanceKm, stored.distanceKm, 1e-9)
        // The stored consumption must equal the trip's drive consumption, not a figure worked out
        // again.
        assertEquals(ended.driveKwhPer100!!, stored.kwhPer100!!, 1e-9)
    }

    @Test fun aHardBrakeOnTheCarsSpeedIsCountedOnce() {
        val car = car()
        car.set(VhalConstants.VCU_GEAR, 4)
        // The display speed, every 100 ms as the car sends it.
        fun at(kmh: Double) {
            // The property is in 1/16 km/h, so 50 km/h is sent as 800.
            car.set(VhalConstants.DISPLAY_VEHICLE_SPEED, (kmh * 16).roundToInt())
            run(100)
        }
        // Three seconds at a steady speed must count nothing.
        repeat(30) { at(50.0) }
        assertEquals(0, app.ride.stats.value.hardBrakes)
        // 4 m/s² (1.44 km/h each 100 ms) for 1.5 s.
        repeat(15) { at(50.0 - 1.44 * (it + 1)) }
        // 15 steps of 1.44 end at 50 − 21.6 = 28.4 km/h, held for two seconds so the braking is
        // over before the counts are read.
        repeat(20) { at(28.4) }
        val ride = app.ride.stats.value
        assertEquals(listOf(1, 0, 0), listOf(ride.hardBrakes, ride.hardStarts, ride.sharpTurns))
        assertEquals(RideEvent.HARD_BRAKE, ride.lastEvent)
    }
}
