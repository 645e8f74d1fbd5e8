package com.bank.j5.pace.data

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** Rolling on-device store persisted as one JSON blob.
 *
 *  v2 layout:
 *    - [entries] : the most recent [max] trips with full detail.
 *    - [archive] : per-calendar-month aggregates ([MonthTotals]) for everything
 *      evicted beyond [max], kept without holding the old trips themselves.
 *
 *  De-dup is by start epoch: re-ingesting a trip with the same start time is an
 *  in-place update, so updating the open trip never duplicates it.
 *
 *  Legacy (v1) blobs that are a bare JSON array load as "recent only" with an
 *  empty archive.                                                               */
/** [zone] keys the per-month aggregates ([monthOf]); defaults to the system zone. */
class TripLogStore(
    entries: List<TripRecord> = emptyList(),
    archive: Map<YearMonth, MonthTotals> = emptyMap(),
    private val max: Int = MAX,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    companion object {
        const val MAX = 1000

        fun parse(json: String?, max: Int = MAX, zone: ZoneId = ZoneId.systemDefault()): TripLogStore {
            // A null or blank blob means nothing is stored yet, so an empty store is returned.
            if (json.isNullOrBlank()) return TripLogStore(max = max, zone = zone)
            return try {
                val trimmed = json.trimStart()
                // The format is told apart by a leading bracket, not by the "v" field written in
                // toJson.
                if (trimmed.startsWith("[")) {
                    // legacy v1: a bare array — recent only, no prior history
                    val arr = JSONArray(trimmed)
                    // Malformed trip objects are dropped one by one instead of failing the whole
                    // load.
                    val list = (0 until arr.length()).mapNotNull { i ->
                        runCatching { TripRecord.fromJson(arr.getJSONObject(i)) }.getOrNull()
                    }
                    TripLogStore(list, emptyMap(), max, zone)
                } else {
                    val obj = JSONObject(trimmed)
                    val arr = obj.optJSONArray("trips") ?: JSONArray()
                    val archive = HashMap<YearMonth, MonthTotals>()
                    obj.optJSONObject("months")?.let { m ->
                        val keys = m.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            // Month keys must be in YearMonth's ISO form, which toJson writes. An
                            // unparseable key or value skips only that month.
                            runCatching {
                                archive[YearMonth.parse(k)] = MonthTotals.fromJson(m.getJSONObject(k))
                            }
                        }
                    }
                    val list = (0 until arr.length()).mapNotNull { i ->
                        runCatching { TripRecord.fromJson(arr.getJSONObject(i)) }.getOrNull()
                    }
                    TripLogStore(list, archive, max, zone)
                }
            } catch (_: Throwable) {
                TripLogStore(max = max, zone = zone)
            }
        }
    }

    /** Recent trips with full detail, newest first. */
    var entries: List<TripRecord> = emptyList()
        private set
    /** Aggregates for trips evicted from [entries] — kept indefinitely. */
    var archive: Map<YearMonth, MonthTotals> = archive
        private set

    init {
        // Enforce the recent cap on load too, so an oversized input is trimmed.
        this.entries = entries.sortedByDescending { it.startMs }
        trim()
    }

    /** Calendar month a trip belongs to (by its start time, in [zone]). */
    fun monthOf(r: TripRecord): YearMonth =
        YearMonth.from(Instant.ofEpochMilli(r.startMs).atZone(zone))

    /** Insert or update by start time. Returns true if the log changed. */
    fun upsert(r: TripRecord): Boolean {
        val idx = entries.indexOfFirst { it.startMs == r.startMs }
        if (idx >= 0) {
            // An identical record is a no-op and returns false, so callers can skip a save.
            if (entries[idx] == r) return false
            entries = (entries.filterIndexed { i, _ -> i != idx } + r)
                .sortedByDescending { it.startMs }
            trim()
            return true
        }
        entries = (entries + r).sortedByDescending { it.startMs }
        trim()
        return true
    }

    /** Fold any trips over the cap into [archive] (per month), then drop them from
     *  [entries]. */
    private fun trim() {
        if (entries.size <= max) return
        val a = archive.toMutableMap()
        // entries are kept newest first, so everything past index max is the oldest. For example,
        // with max 1000 and 1003 entries, the 3 oldest trips are folded into their months here.
        for (r in entries.drop(max)) {
            val ym = monthOf(r)
            a[ym] = (a[ym] ?: MonthTotals()) + r
        }
        archive = a
        entries = entries.take(max)
    }

    /** All months, newest first — combines the archived aggregates with the not-yet-
     *  evicted recent trips, so a month is correct both before and after trimming. */
    fun months(): List<MonthSummary> {
        // This works on a copy, so the archive is never mutated. A month that has both archived
        // and recent trips gets the sum of both.
        val a = archive.toMutableMap()
        for (r in entries) {
            val ym = monthOf(r)
            a[ym] = (a[ym] ?: MonthTotals()) + r
        }
        // YearMonth sorts chronologically, so months come out newest first.
        return a.entries.sortedByDescending { it.key }.map { MonthSummary(it.key, it.value) }
    }

    fun toJson(): String {
        val root = JSONObject().put("v", 2)
        val arr = JSONArray(); entries.forEach { arr.put(it.toJson()) }
        root.put("trips", arr)
        val mo = JSONObject()
        archive.forEach { (ym, t) -> mo.put(ym.toString(), t.toJson()) }
        root.put("months", mo)
        return root.toString()
    }
}
