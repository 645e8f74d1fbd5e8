package com.bank.j5.pace

import com.bank.j5.pace.PaceHarness.app
import com.bank.j5.pace.PaceHarness.car
import com.bank.j5.pace.PaceHarness.idle
import com.bank.j5.pace.data.CarAccess
import com.bank.j5.pace.data.VhalConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.car.CarServiceStandIn

/** Job 1: the manifest's App builds its components and VehicleRepository reads the car. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [PaceHarness.DATA])
class AppStartTest {

    @Test fun withTheCarItConnectsAndPublishesDecodedTelemetry() {
        val car = car()
        assertTrue(car.isSubscribed(VhalConstants.DISPLAY_VEHICLE_SPEED))
        car.set(VhalConstants.DISPLAY_VEHICLE_SPEED, 1600) // 1/16 km/h
        car.set(VhalConstants.BMS_SOC_DISP, 8750)          // 1/100 %
        // 241 half-km/h is 120.5 km/h, and the assertion below expects 121, so the half rounds up.
        car.set(VhalConstants.ACC_SET_SPEED, 241)          // 1/2 km/h
        car.set(VhalConstants.VCU_GEAR, 4)
        car.set(VhalConstants.ENV_OUTSIDE_TEMPERATURE, 31.5f)
        // Runs the looper's pending work so the five changes reach the telemetry flow before it is
        // read.
        idle()
        val t = app.vehicle.telemetry.value
        assertEquals(CarAccess.OK, t.access)
        // Only the display speed is set, yet vsoKmh is also expected at 1600 / 16 = 100.
        assertEquals(listOf(100f, 100f, 87.5f, 31.5f), listOf(t.speedKmh, t.vsoKmh, t.socPercent, t.outsideTempC))
        assertEquals(listOf(121, 4), listOf(t.setSpeed, t.gear))
        assertTrue(t.failedProps.isEmpty())
    }

    @Test fun withoutTheAutomotiveFeatureItReportsNoCarService() {
        // A car service that answers changes nothing on a device that is not a car.
        CarServiceStandIn.install(app, automotive = false).configure(VhalConstants.ALL.map { it.id })
        // The repository only looks for the car again on restart.
        app.vehicle.restart()
        idle()
        assertEquals(CarAccess.NO_CAR_SERVICE, app.vehicle.telemetry.value.access)
    }
}
