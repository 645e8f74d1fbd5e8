package com.bank.j5.pace.data

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

import org.json.JSONObject

/**
 * Additive trip totals for one calendar month.
 *
 * Efficiency, score and assist share are exposed as ratios of distance- /
 * time-weighted sums and are null when there is nothing to weight them by.
 *
 * Immutable; fold forward with `+`.
 */
data class MonthTotals(
    val trips: Int = 0,
    val distanceKm: Double = 0.0,
    /** Distance covered by measured trips — the efficiency denominator. */
    val measuredKm: Double = 0.0,
    /** kWh of measured trips only. */
    val energyKwh: Double = 0.0,
    /** Σ(score × movingMs), for the time-weighted average. */
    val scoreMs: Double = 0.0,
    val scoredMs: Long = 0L,
    val movingMs: Long = 0L,
    val assistMs: Long = 0L,
) {
    /** kWh/100 km over the measured distance; null when too little was measured. */
    val kwhPer100: Double?
        get() = if (measuredKm >= MIN_KM) energyKwh / measuredKm * 100.0 else null

    /** Time-weighted average score; null when none recorded. */
    val score: Int?
        get() = if (scoredMs <= 0L) null else (scoreMs / scoredMs).roundToInt()

    /** Fraction of moving time spent assisted; null when never moving. */
    val accShare: Double?
        get() = if (movingMs + assistMs <= 0L) null else (assistMs.toDouble() / (movingMs + assistMs)).coerceIn(0.0, 1.0)

    operator fun plus(r: TripRecord): MonthTotals {
        // Energy is rebuilt from the ratio: 15 kWh/100 km over 40 km adds 6 kWh.
        val kwhPer100 = r.kwhPer100
        // A score is weighted by moving time, so a trip with no moving time adds no weight and its
        // score is skipped.
        val scored = r.score != null && r.movingMs > 0L
        return copy(
            trips = trips + 1,
            distanceKm = distanceKm + r.distanceKm,
            // Only trips with an efficiency reading count toward the
            // measured distance and energy.
            measuredKm = measuredKm + if (kwhPer100 != null) r.distanceKm else 0.0,
            energyKwh = energyKwh + if (kwhPer100 != null) kwhPer100 * r.distanceKm / 100.0 else 0.0,
            scoreMs = scoreMs + if (scored) r.score.toDouble() * r.movingMs else 0.0,
            scoredMs = scoredMs + if (scored) r.movingMs else 0L,
            movingMs = movingMs + r.movingMs,
            assistMs = assistMs + r.assistMs,
        )
    }

    /**
     * Sums raw totals rather than ratios so derived averages stay weighted: 20 kWh over 100 km
     * plus 3 kWh over 10 km gives 23/110, about 20.9 per 100 km.
     */
    operator fun plus(o: MonthTotals) = MonthTotals(
        trips = trips + o.trips,
        distanceKm = distanceKm + o.distanceKm,
        measuredKm = measuredKm + o.measuredKm,
        energyKwh = energyKwh + o.energyKwh,
        scoreMs = scoreMs + o.scoreMs,
        scoredMs = scoredMs + o.scoredMs,
        movingMs = movingMs + o.movingMs,
        assistMs = assistMs + o.assistMs,
    )

    /**
     * Keys must match fromJson; a key renamed on one side reads back as zero.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("n", trips)
        .put("km", distanceKm)
        .put("mkm", measuredKm)
        .put("kwh", energyKwh)
        .put("sms", scoreMs)
        .put("sc", scoredMs)
        .put("mv", movingMs)
        .put("as", assistMs)

    companion object {
        /** Minimum measured distance for an efficiency figure — below this a ratio is noise. */
        const val MIN_KM = 1.0

        // Missing keys read as zero, so absent fields load as empty totals.
        fun fromJson(o: JSONObject) = MonthTotals(
            trips = o.optInt("n"),
            distanceKm = o.optDouble("km", 0.0),
            measuredKm = o.optDouble("mkm", 0.0),
            energyKwh = o.optDouble("kwh", 0.0),
            scoreMs = o.optDouble("sms", 0.0),
            scoredMs = o.optLong("sc"),
            movingMs = o.optLong("mv"),
            assistMs = o.optLong("as"),
        )
    }
}
