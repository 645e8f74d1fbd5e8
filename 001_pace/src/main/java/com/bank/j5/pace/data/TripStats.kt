/*
 * Snapshot of a trip's progress: distance, total and driving energy, consumption figures, charge
 * percentages and end state. Every field has a zero, false or null default, so a default instance
 * is inactive with no readings.
 */
package com.bank.j5.pace.data

data class TripStats(
    val active: Boolean = false,
    val startMs: Long = 0L,
    val distanceKm: Double = 0.0,
    val energyKwh: Double = 0.0,
    val driveEnergyKwh: Double = 0.0,
    val kwhPer100: Double? = null,
    val driveKwhPer100: Double? = null,
    val avgKwhPer100: Double? = null,
    val avgDistanceKm: Double = 0.0,
    val endedMs: Long = 0L,
    val continueNext: Boolean = false,
    val startSocPct: Double? = null,
    val endSocPct: Double? = null,
    val usedSocPct: Double? = null
) {
    /** The rolling average consumption; without one, the drive consumption once the trip has [TripMeter.MIN_TRIP_KM_FOR_RANGE]. */
    val bestKwhPer100: Double?
        get() = avgKwhPer100 ?: driveKwhPer100?.takeIf { distanceKm >= TripMeter.MIN_TRIP_KM_FOR_RANGE }
}
