package com.bank.j5.pace.data

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Feeds the vehicle telemetry into a [RideMeter] every 100 ms, resets the meter when a new
 * trip starts, calibrates the yaw reading against GPS bearings with a [YawCalibrator], and
 * persists meter, calibration and trip start in SharedPreferences.
 */
class RideTracker(
    context: Context,
    private val vehicle: VehicleRepository,
    private val trip: TripTracker,
) {
    companion object {
        /** Minimum GPS speed (m/s) for a fix's bearing to be paired with yaw. */
        private const val MIN_GPS_SPEED = 5f

        private const val K_METER = "meter"
        private const val K_YAW = "yaw"
        private const val K_TRIP_START = "trip_start"
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("ride", Context.MODE_PRIVATE)

    private val meter = RideMeter()
    private val yaw = YawCalibrator()

    /**
     * Sampling runs here and GPS fixes arrive on the main looper, so yawSum, yawCount and lastFix
     * are only touched on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _stats = MutableStateFlow(RideStats())

    /** Current ride statistics. */
    val stats: StateFlow<RideStats> = _stats.asStateFlow()

    private val _cornering = MutableStateFlow(CorneringStatus(false, 0.0, 0.0, false))

    /** Cornering calibration status (see [CorneringStatus]). */
    val cornering: StateFlow<CorneringStatus> = _cornering.asStateFlow()

    private var tripStart = 0L
    private var loggedMovingMs = 0L
    private var started = false

    // Yaw samples are averaged between consecutive GPS fixes and paired with the bearing change.
    private var listening = false
    private var yawSum = 0.0
    private var yawCount = 0
    private var lastFix: Location? = null

    fun start() {
        // A second call returns at once, so no second loop or speed listener is started.
        if (started) return
        started = true
        // Restore before the first publish so the initial stats show the persisted ride; tripStart
        // stays 0 when nothing was saved.
        meter.restore(prefs.getString(K_METER, null))
        yaw.restore(prefs.getString(K_YAW, null))
        tripStart = prefs.getLong(K_TRIP_START, 0L)
        _stats.value = meter.stats()
        publishCornering()

        vehicle.speedListener = { tMs, kmh -> meter.speed(tMs, kmh) }

        scope.launch {
            // One tick per 100 ms: 10 ticks is about 1 s, 150 is a save every 15 s, and 600 is 1
            // min. Work time adds to each delay, so real intervals run longer.
            var ticks = 0L
            while (isActive) {
                sampleOnce()
                ticks++
                if (ticks % 10 == 0L) everySecond()
                if (ticks % 150 == 0L) save()
                if (ticks % 600 == 0L) everyMinute()
                delay(RideMeter.SAMPLE_MS)
            }
        }
    }

    /** Feed and event-detect from the latest merged telemetry. */
    private fun sampleOnce() {
        val t = vehicle.telemetry.value
        val now = SystemClock.elapsedRealtime()
        // The VSO speed wins over speedKmh; null only when both are missing.
        val kmh = (t.vsoKmh ?: t.speedKmh)?.toDouble()

        val rawYaw = vehicle.fastValue(VhalConstants.YAW_RATE)?.toDouble()
        if (rawYaw != null) {
            // A reading at standstill with a gear set refines the calibration zero.
            if (kmh == 0.0 && t.gear != null) yaw.standstill(rawYaw)
            yawSum += rawYaw
            yawCount++
        }
        // Only when neither speed source reports.
        if (kmh == null) meter.noSpeed()

        // A null mode counts as 0, which is below both thresholds.
        val accOn = (t.accMode ?: 0) >= VhalConstants.ACC_ENGAGED_MIN
        // No yaw rate is fed to the meter while the intervention mode is active.
        val icaOn = (t.icaMode ?: 0) >= VhalConstants.ICA_STEERING_MIN
        val yawRate = if (rawYaw != null && !icaOn) yaw.dps(rawYaw) else null

        val event = meter.sample(now, yawRate, accOn)
        if (event != null) {
            Log.i("JaecooHUD", "Ride: ${event.label} at ${kmh?.let { "%.0f".format(it) }} km/h")
            DriveLog.add("ride ${event.label} at ${kmh?.let { "%.0f".format(it) } ?: "-"} km/h | ${meter.recentSpeeds()}")
            _stats.value = meter.stats()
        }
    }

    private fun everySecond() {
        // A new trip starts when the trip computer goes active with a new start time.
        val s = trip.stats.value
        // Comparing against the restored tripStart keeps a trip that continues across a restart
        // from resetting the meter.
        if (s.active && s.startMs != tripStart) {
            // No reset on the first trip ever seen.
            if (tripStart != 0L) meter.reset()
            tripStart = s.startMs
            // Saved at once so a restart before the next 15 s save doesn't reset again.
            save()
        } else if (!s.active && s.distanceKm == 0.0 && meter.stats().movingMs > 0) {
            // Trip computer back at zero while inactive: start over.
            meter.reset()
        }
        _stats.value = meter.stats()
        // Retried every second; listening stays false while permission or the GPS provider is
        // missing or the request throws.
        if (!listening) startLocation()
    }

    private fun everyMinute() {
        publishCornering()
        val s = meter.stats()
        val changed = s.movingMs != loggedMovingMs
        loggedMovingMs = s.movingMs
        if (!changed) return // nothing new to log while not moving
        DriveLog.add(
            "ride score %s (ACC %.1f min not scored) | %s | yaw zero %.0f scale %s r² %.2f (%d turns) | accel raw %s"
                .format(
                    Locale.US,
                    s.score?.toString() ?: "-",
                    s.assistMs / 60_000.0,
                    meter.minuteReport(),
                    yaw.zero,
                    yaw.scale?.let { "%.5f".format(Locale.US, it) } ?: "-",
                    yaw.r2,
                    yaw.turnSamples,
                    vehicle.fastValue(VhalConstants.LONG_ACCEL) ?: "-",
                ),
        )
    }

    private fun publishCornering() {
        _cornering.value = CorneringStatus(yaw.ready, yaw.progress, yaw.r2, hasLocationPermission())
    }

    private fun save() {
        prefs.edit()
            .putString(K_METER, meter.toJson())
            .putString(K_YAW, yaw.toJson())
            .putLong(K_TRIP_START, tripStart)
            .apply()
    }

    /**
     * Retries GPS listening (e.g. after a permission grant) and republishes the cornering status.
     */
    fun refreshCornering() {
        if (!listening) startLocation()
        publishCornering()
    }

    /**
     * Discards the learned yaw calibration and starts over.
     */
    fun resetCornering() {
        yaw.reset()
        save()
        publishCornering()
    }

    private fun granted(permission: String): Boolean =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Fine and background location are both granted. */
    private fun hasLocationPermission(): Boolean =
        granted(android.Manifest.permission.ACCESS_FINE_LOCATION) &&
            granted(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** Starts GPS updates whose bearings are paired with the yaw reading. */
    private fun startLocation() {
        // Updates need only fine location; the published status also requires background location.
        if (!granted(android.Manifest.permission.ACCESS_FINE_LOCATION)) return
        val lm = appContext.getSystemService(LocationManager::class.java) ?: return
        try {
            if (!lm.allProviders.contains(LocationManager.GPS_PROVIDER)) return
            lm.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                500,
                0f,
                locationListener,
                Looper.getMainLooper(),
            )
            listening = true
            publishCornering()
            Log.i("JaecooHUD", "Ride: listening to GPS headings for yaw calibration")
        } catch (t: Throwable) {
            Log.w("JaecooHUD", "GPS unavailable: ${t.message}")
        }
    }

    private val locationListener = LocationListener { onFix(it) }

    private fun onFix(fix: Location) {
        val prev = lastFix
        lastFix = fix
        // The accumulator is cleared on every fix, even a rejected one, so each mean covers only
        // samples since the previous fix.
        val count = yawCount
        val meanYaw = if (count > 0) yawSum / count else Double.NaN
        yawSum = 0.0
        yawCount = 0
        if (prev == null || count == 0 || !fix.hasBearing() || !prev.hasBearing()) return
        val dt = (fix.elapsedRealtimeNanos - prev.elapsedRealtimeNanos) / 1e9
        // Fixes are requested every 500 ms; gaps outside 0.3 to 1.6 s are dropped.
        if (dt < 0.3 || dt > 1.6) return
        // Both fixes must exceed 5 m/s, which is 18 km/h.
        if (fix.speed < MIN_GPS_SPEED || prev.speed < MIN_GPS_SPEED) return
        var db = (fix.bearing - prev.bearing).toDouble()
        // For example, 350° to 10° gives -340, which unwraps to +20.
        if (db > 180) db -= 360 // bearing unwrap across north
        if (db < -180) db += 360
        val wasReady = yaw.ready
        // Bearing change per second; for example, 20° over 0.5 s pairs meanYaw with 40 °/s.
        yaw.pair(meanYaw, db / dt)
        // Publish and log whenever the calibration's ready state changes.
        if (yaw.ready != wasReady) {
            publishCornering()
            DriveLog.add(
                "ride cornering calibrated: zero %.0f scale %.5f °/s r² %.2f"
                    .format(Locale.US, yaw.zero, yaw.scale ?: 0.0, yaw.r2),
            )
        }
    }
}
