/*
 * Builds the app-wide components once when the process starts and exposes them through properties
 * that only this class can set. The App itself is published through the companion's instance
 * property. Other classes reach the components through that property or by casting
 * applicationContext.
 */
package com.bank.j5.pace

import android.app.Application
import com.bank.j5.pace.data.DriveLog
import com.bank.j5.pace.data.RideTracker
import com.bank.j5.pace.data.TripLog
import com.bank.j5.pace.data.TripTracker
import com.bank.j5.pace.data.VehicleRepository
import com.bank.j5.pace.prefs.Prefs

class App : Application() {
    lateinit var prefs: Prefs
        private set
    lateinit var vehicle: VehicleRepository
        private set
    lateinit var trip: TripTracker
        private set
    lateinit var ride: RideTracker
        private set
    lateinit var tripLog: TripLog
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before any component is built, so instance is already set while each one is
        // constructed and started.
        instance = this
        // Each component takes the ones created before it, so the order matters.
        DriveLog.init(this)
        prefs = Prefs(this)
        // Each start() runs right after its constructor, so every component is started before the
        // next one that is given it is built.
        vehicle = VehicleRepository(this).also { it.start() }
        trip = TripTracker(this, prefs, vehicle).also { it.start() }
        ride = RideTracker(this, vehicle, trip).also { it.start() }
        tripLog = TripLog(this, trip, ride).also { it.start() }
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
