/*
 * Holds one finished trip's distance, consumption, charge percentages and driving-event counts,
 * and converts it between JSON and in-memory form. `of` builds a record from a TripStats and
 * RideStats pair. `toJson` and `fromJson` round-trip the record through short keys. `asTripEnd`
 * turns a stored record back into a TripEnd. Nullable numbers go through `putOpt`, so null values
 * are left out of the JSON and read back as null.
 */
package com.bank.j5.pace.data

import org.json.JSONObject

data class TripRecord(
    val startMs: Long,
    val endMs: Long,
    val distanceKm: Double,
    val kwhPer100: Double? = null,
    val startSocPct: Double? = null,
    val endSocPct: Double? = null,
    val usedSocPct: Double? = null,
    val score: Int? = null,
    val hardBrakes: Int = 0,
    val hardStarts: Int = 0,
    val sharpTurns: Int = 0,
    val movingMs: Long = 0L,
    val assistMs: Long = 0L
) {
    /** Share of driving time under assist, 0..1; null when there is no driving time. */
    val accShare: Double?
        get() = if (movingMs + assistMs > 0L) (assistMs.toDouble() / (movingMs + assistMs)).coerceIn(0.0, 1.0) else null

    /**
     * Only distance, consumption, times and charge percentages carry over; score, event counts and
     * the moving/assist split are dropped.
     */
    val asTripEnd: TripEnd
        get() = TripEnd(distanceKm, kwhPer100, startMs, endMs, false,
            startSocPct = startSocPct, endSocPct = endSocPct, usedSocPct = usedSocPct)

    fun toJson(): JSONObject = JSONObject()
        .put("s", startMs).put("e", endMs).put("km", distanceKm)
        .putOpt("c", kwhPer100)
        .putOpt("s0", startSocPct).putOpt("s1", endSocPct).putOpt("u", usedSocPct)
        .putOpt("sc", score)
        .put("hb", hardBrakes).put("hs", hardStarts).put("st", sharpTurns)
        .put("mv", movingMs).put("as", assistMs)

    companion object {
        // Only "s" is required, since `getLong` throws when it is missing. Other missing counters
        // and times fall back to 0, distance to 0.0, and the nullable numbers to null. This
        // matches the keys `toJson` omits for null values.
        fun fromJson(o: JSONObject): TripRecord = TripRecord(
            startMs = o.getLong("s"),
            endMs = o.optLong("e"),
            distanceKm = o.optDouble("km", 0.0),
            kwhPer100 = optNum(o, "c"),
            startSocPct = optNum(o, "s0"),
            endSocPct = optNum(o, "s1"),
            usedSocPct = optNum(o, "u"),
            score = if (o.has("sc")) o.getInt("sc") else null,
            hardBrakes = o.optInt("hb"),
            hardStarts = o.optInt("hs"),
            sharpTurns = o.optInt("st"),
            movingMs = o.optLong("mv"),
            assistMs = o.optLong("as")
        )

        // Uses `has` plus `getDouble` instead of `optDouble`, so a missing key yields null rather
        // than NaN.
        private fun optNum(o: JSONObject, k: String): Double? =
            if (o.has(k)) o.getDouble(k) else null

        /** Builds a record from an ended TripStats and its RideStats; null when inactive, not ended or too short. */
        fun of(trip: TripStats, ride: RideStats): TripRecord? {
            // Example: an active trip with `endedMs` still 0 is treated as not ended and yields no
            // record. The same happens when its distance is below `TripEnd.MIN_KM`.
            if (!trip.active || trip.endedMs == 0L
                || trip.distanceKm < TripEnd.MIN_KM
            ) return null
            return TripRecord(
                startMs = trip.startMs,
                endMs = trip.endedMs,
                distanceKm = trip.distanceKm,
                kwhPer100 = trip.driveKwhPer100,
                startSocPct = trip.startSocPct,
                endSocPct = trip.endSocPct,
                usedSocPct = trip.usedSocPct,
                score = ride.score,
                hardBrakes = ride.hardBrakes,
                hardStarts = ride.hardStarts,
                sharpTurns = ride.sharpTurns,
                movingMs = ride.movingMs,
                assistMs = ride.assistMs
            )
        }
    }
}
