package com.bank.j5.pace.data

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TripLogStoreTest {
    private val utc = ZoneOffset.UTC

    private fun at(day: String) = Instant.parse("${day}T08:00:00Z").toEpochMilli()

    private fun trip(day: String, km: Double, c: Double? = null, score: Int? = null, movingMs: Long = 0, assistMs: Long = 0) =
        TripRecord(at(day), at(day) + 1_800_000, km, kwhPer100 = c, score = score, movingMs = movingMs, assistMs = assistMs)

    @Test fun upsertReplacesTheTripWithTheSameStart() {
        val s = TripLogStore(zone = utc)
        val jan = trip("2024-01-10", 12.0)
        val mar = trip("2024-03-10", 5.0)
        assertTrue(s.upsert(jan))
        assertTrue(s.upsert(mar))
        assertFalse(s.upsert(jan)) // unchanged: nothing to save
        assertTrue(s.upsert(jan.copy(distanceKm = 14.0)))
        assertEquals(listOf(mar, jan.copy(distanceKm = 14.0)), s.entries)
    }

    @Test fun tripsOverTheCapFoldIntoTheirMonth() {
        val s = TripLogStore(max = 2, zone = utc)
        listOf(
            trip("2024-01-05", 40.0, c = 15.0, score = 80, movingMs = 600_000, assistMs = 300_000),
            trip("2024-01-20", 10.0, score = 50, movingMs = 300_000),
            trip("2024-02-03", 20.0, c = 20.0),
            trip("2024-02-10", 8.0),
            trip("2024-03-01", 5.0, c = 10.0),
        ).forEach { s.upsert(it) }
        assertEquals(listOf(at("2024-03-01"), at("2024-02-10")), s.entries.map { it.startMs })
        val jan = s.archive.getValue(YearMonth.of(2024, 1))
        assertEquals(2, jan.trips)
        assertEquals(50.0, jan.distanceKm, 1e-9)
        // Only measured trips count for consumption: 6 kWh over 40 km. The score is weighted by
        // moving time: (80·10 + 50·5) / 15 = 70. ACC drove 5 of the 20 minutes moving.
        assertEquals(15.0, jan.kwhPer100!!, 1e-9)
        assertEquals(70, jan.score)
        assertEquals(0.25, jan.accShare!!, 1e-9)
        // Newest month first; February sums its archived trip and its recent one.
        val months = s.months()
        assertEquals(listOf(3, 2, 1), months.map { it.month.monthValue })
        assertEquals(2, months[1].totals.trips)
        assertEquals(28.0, months[1].totals.distanceKm, 1e-9)
        assertEquals(20.0, months[1].totals.kwhPer100!!, 1e-9)
        // The month is the one where the trip started, in the store's zone.
        val lateJan31 = TripRecord(Instant.parse("2024-01-31T20:00:00Z").toEpochMilli(), 0, 1.0)
        assertEquals(YearMonth.of(2024, 2), TripLogStore(zone = ZoneOffset.ofHours(7)).monthOf(lateJan31))
    }

    @Test fun jsonRoundTripsAndBadPartsAreSkipped() {
        val s = TripLogStore(max = 1, zone = utc).apply {
            upsert(trip("2024-01-05", 40.0, c = 15.0, score = 80, movingMs = 600_000))
            upsert(trip("2024-02-03", 20.0))
        }
        val back = TripLogStore.parse(s.toJson(), 1, utc)
        assertEquals(s.entries, back.entries)
        assertEquals(s.archive, back.archive)
        assertTrue(TripLogStore.parse("{not json", zone = utc).entries.isEmpty())
        // v1 was a bare array: a trip without its start is dropped, and the cap applies on load.
        val v1 = TripLogStore.parse(
            """[{"s":${at("2024-01-05")},"km":3.0},{"km":4.0},{"s":${at("2024-02-03")},"km":5.0}]""", 1, utc)
        assertEquals(listOf(5.0), v1.entries.map { it.distanceKm })
        assertEquals(3.0, v1.archive.getValue(YearMonth.of(2024, 1)).distanceKm, 1e-9)
        // An unreadable month is skipped alone.
        val v2 = TripLogStore.parse("""{"v":2,"trips":[],"months":{"2024-13":{"n":1},"2024-01":{"n":2,"km":5.0}}}""", zone = utc)
        assertEquals(mapOf(YearMonth.of(2024, 1) to MonthTotals(trips = 2, distanceKm = 5.0)), v2.archive)
    }
}
