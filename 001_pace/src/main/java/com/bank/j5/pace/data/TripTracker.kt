/*
 * Once started, a coroutine on the main dispatcher reads the latest vehicle telemetry each second,
 * feeds gear, SOC and speed into a TripMeter, and publishes the resulting TripStats through a
 * StateFlow. Meter state is restored from shared preferences on start and saved back as JSON every
 * 15 s and after every user action. Each tick compares the stats before and after to report trip
 * start, park and resume events to DriveLog and Logcat. User actions go through mutate, so the
 * published stats and the saved state change together.
 */
package com.bank.j5.pace.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import com.bank.j5.pace.prefs.Prefs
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
 * Drives the [TripMeter] once per second. State is persisted every 15 s and on
 * each change so it survives the process dying.
 */
class TripTracker(
    context: Context,
    private val prefs: Prefs,
    private val vehicle: VehicleRepository,
) {
    private val sp: SharedPreferences = context.applicationContext.getSharedPreferences("trip", Context.MODE_PRIVATE)
    /**
     * Capacity is passed as a lambda rather than a fixed number, so the meter reads prefs.current
     * whenever it calls it.
     */
    private val meter = TripMeter { prefs.current.batteryCapacityKwh.toDouble() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _stats = MutableStateFlow(TripStats())
    val stats: StateFlow<TripStats> = _stats.asStateFlow()

    private var started = false
    /**
     * -1 means no trip start has been seen yet in this process.
     */
    private var lastStart = -1L

    fun start() {
        // Repeated calls return early so only one loop ever runs; nothing resets started.
        if (started) return
        started = true
        meter.restore(sp.getString(KEY, null))
        _stats.value = meter.stats()
        scope.launch {
            // Starting at 0 makes the first pass save once elapsed realtime is at least 15 s.
            var lastSave = 0L
            var lastLog = 0L
            while (isActive) {
                val t = vehicle.telemetry.value
                // Snapshot taken before the tick so park and resume transitions can be detected.
                val before = _stats.value
                val prevActive = before.active
                // Speed prefers vsoKmh and falls back to speedKmh; both null gives the meter a
                // null speed.
                _stats.value = meter.tick(
                    System.currentTimeMillis(),
                    VhalConstants.vcuGearToAaos(t.gear),
                    t.socPercent?.toDouble(),
                    (t.vsoKmh ?: t.speedKmh)?.toDouble(),
                )
                val now = SystemClock.elapsedRealtime()
                val s = _stats.value
                // Only transitions within the same trip (unchanged startMs) count: endedMs
                // becoming non-zero means it parked, returning to zero means it moved on.
                if (s.active && s.startMs == before.startMs) {
                    if (s.endedMs != 0L && before.endedMs == 0L) {
                        DriveLog.add(
                            "Trip ended (P), %.2f km, SOC %s%%".format(
                                java.util.Locale.US, s.distanceKm, t.socPercent))
                    } else if (s.endedMs == 0L && before.endedMs != 0L) {
                        // Wall-clock minutes since parking, e.g. 90 000 ms gives 1.5 min.
                        val pausedMin = (System.currentTimeMillis() - before.endedMs) / 60_000.0
                        DriveLog.add(if (before.continueNext)
                            "Trip continued after %.1f min in P (chosen)".format(java.util.Locale.US, pausedMin)
                        else
                            "Moving after %.1f min in P: new trip after %.1f km, re-park before that".format(
                                java.util.Locale.US, pausedMin, TripMeter.REPARK_KM))
                    }
                }
                // Fires when a trip turns active or its startMs changes, such as after a reset or
                // an automatic new trip.
                if (s.active && (!prevActive || s.startMs != lastStart)) {
                    Log.i("JaecooHUD", "Trip started (SOC ${t.socPercent}%)")
                    // The first start seen in this process, including a trip restored from
                    // storage, goes only to Logcat.
                    if (lastStart != -1L) DriveLog.add("Trip started, SOC ${t.socPercent}%, odo ${t.odometerKm}")
                    lastStart = s.startMs
                }
                // Elapsed realtime drives the save and log cadence, so wall-clock changes don't
                // affect it.
                if (now - lastSave >= SAVE_EVERY_MS) {
                    sp.edit().putString(KEY, meter.toJson()).apply()
                    lastSave = now
                }
                // Periodic summaries are written only while a trip is active.
                if (now - lastLog >= LOG_EVERY_MS && s.active) {
                    Log.i("JaecooHUD", "Trip %.2f km, %.3f kWh (driving %.3f), %s kWh/100km ".format(
                            java.util.Locale.US,
                            s.distanceKm, s.energyKwh, s.driveEnergyKwh,
                            s.kwhPer100?.let { "%.1f".format(it) } ?: "-") +
                        "(driving ${s.driveKwhPer100?.let { "%.1f".format(it) } ?: "-"}); " +
                        "avg ${s.avgKwhPer100?.let { "%.1f".format(it) } ?: "-"} " +
                        "over ${"%.0f".format(java.util.Locale.US, s.avgDistanceKm)} km; odo ${t.odometerKm}")
                    DriveLog.add("trip %.2f km %.3f kWh (drv %.3f) | speed %.0f | SOC %.2f | odo %s | ACC set %s mode %s ICA %s gap %s | gear %s".format(
                        java.util.Locale.US,
                        s.distanceKm, s.energyKwh, s.driveEnergyKwh, t.vsoKmh ?: 0f, t.socPercent ?: 0f,
                        t.odometerKm, t.setSpeed, t.accMode, t.icaMode, t.gap,
                        VhalConstants.vcuGearName(t.gear)))
                    lastLog = now
                }
                // The period is one second plus the time the tick itself takes.
                delay(1_000)
            }
        }
    }

    fun resetTrip() = mutate { meter.resetTrip() }
    fun setContinue(on: Boolean) {
        mutate { meter.setContinue(on) }
        // Logged after mutate, so the log entry follows the saved change.
        DriveLog.add(if (on) "Trip end: continue on next drive" else "Trip end: next drive is a new trip")
    }
    fun resetAverage() = mutate { meter.resetAverage() }

    /**
     * Runs the meter change, then publishes and persists, keeping the flow and stored JSON in
     * step.
     */
    private fun mutate(block: () -> Unit) {
        block()
        _stats.value = meter.stats()
        sp.edit().putString(KEY, meter.toJson()).apply()
    }

    companion object {
        private const val KEY = "state"
        private const val SAVE_EVERY_MS = 15_000L
        private const val LOG_EVERY_MS = 60_000L
    }
}
