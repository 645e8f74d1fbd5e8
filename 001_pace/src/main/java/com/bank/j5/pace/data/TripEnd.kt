package com.bank.j5.pace.data

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * The summary of a trip just ended.
 *
 * [battery] prefers the difference of the rounded start and end percentages when it agrees with
 * [usedSocPct], so the shown numbers add up.
 */
data class TripEnd(
    val distanceKm: Double,
    /** Driving kWh / 100 km, or null when unknown. */
    val kwhPer100: Double?,
    val startMs: Long,
    val endMs: Long,
    /** The tracker's continueNext flag for this trip. */
    val continueNext: Boolean,
    /** Riding stats for the trip, or null. */
    val ride: RideStats? = null,
    /** Battery at trip start/end, in percent. */
    val startSocPct: Double? = null,
    val endSocPct: Double? = null,
    val usedSocPct: Double? = null
) {
    /** Battery percentages used, or null when usage is unknown. */
    val battery: BatteryUse? get() {
        val used = usedSocPct ?: return null
        val endI = endSocPct?.roundToInt()
        val beginI = startSocPct?.roundToInt()
        // True only when both ends are known and usedSocPct equals their difference within 0.01.
        // Example: 80.4 to 70.6 with used 9.8 shows 80, 71 and 9, not 10.
        val sameStepAsDisplay = beginI != null && endI != null &&
            startSocPct != null && endSocPct != null &&
            abs(used - (startSocPct - endSocPct)) < 0.01
        val rounded = if (sameStepAsDisplay) beginI - endI else used.roundToInt()
        return BatteryUse(beginI, endI, rounded)
    }
    /**
     * Each time is floored to whole minutes before subtracting, so 0:59 to 1:01 counts as 1. The
     * result is never negative, even when end precedes start.
     */
    val minutes: Long
        get() = ((endMs / 60_000) - (startMs / 60_000)).coerceAtLeast(0)

    companion object {
        const val MIN_KM = 0.1

        /**
         * Build a TripEnd from a trip snapshot, or null when the trip has not ended, is shorter
         * than [MIN_KM], or the gear is known and not [TripMeter.GEAR_PARK].
         */
        fun of(trip: TripStats, gear: Int?): TripEnd? {
            // An endedMs of 0 means the trip has not ended.
            if (!trip.active || trip.endedMs == 0L || trip.distanceKm < MIN_KM) return null
            if (gear != null && gear != TripMeter.GEAR_PARK) return null
            return TripEnd(
                distanceKm = trip.distanceKm,
                kwhPer100 = trip.driveKwhPer100,
                startMs = trip.startMs,
                endMs = trip.endedMs,
                continueNext = trip.continueNext,
                startSocPct = trip.startSocPct,
                endSocPct = trip.endSocPct,
                usedSocPct = trip.usedSocPct
            )
        }
    }
}
