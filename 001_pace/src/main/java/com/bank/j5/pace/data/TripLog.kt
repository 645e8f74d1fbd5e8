package com.bank.j5.pace.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.time.YearMonth
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Persistent log of completed trips.
 *
 * Trip and ride stats are combined into [TripRecord]s, which are upserted into the store.
 *
 * Persistence is the store's JSON, written atomically in the background in the app's filesDir.
 * The prior single document under key "trips" in prefs "trip_log" is migrated once on first launch.
 */
class TripLog(context: Context, private val trip: TripTracker, private val ride: RideTracker) {

    private val file = AtomicFile(File(context.applicationContext.filesDir, FILE))

    /** Single writer thread: keeps the main thread I/O-free and writes strictly in order. */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Must stay after file and executor, because load may call save, which uses both during
     * construction.
     */
    private val store: TripLogStore = load(context.applicationContext)

    /**
     * Collection runs on the main thread, so upserts into the store happen only there, while disk
     * writes go to the executor.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var started = false

    private val _entries = MutableStateFlow(store.entries)
    val entries: StateFlow<List<TripRecord>> = _entries.asStateFlow()

    /** Per-month summaries of the log. */
    fun months(): List<MonthSummary> = store.months()

    /** Month the given record belongs to. */
    fun monthOf(r: TripRecord): YearMonth = store.monthOf(r)

    /** Begin observing trips and persist each record the store accepts. Idempotent. */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            combine(trip.stats, ride.stats) { tripStats, rideStats -> TripRecord.of(tripStats, rideStats) }
                .collect { record ->
                    if (record == null) return@collect
                    // Only an accepted record republishes entries and queues a write. Each write
                    // is a full JSON snapshot, so the last one queued wins.
                    if (store.upsert(record)) {
                        _entries.value = store.entries
                        save(store.toJson())
                    }
                }
        }
    }

    /** Read [FILE], or migrate from prefs on first launch, then delete the prefs key. */
    private fun load(context: Context): TripLogStore {
        // Primary: the JSON document.
        val doc = runCatching { String(file.readFully(), Charsets.UTF_8) }.getOrNull()
        // When the file is readable, the prefs are never read.
        if (doc != null) return TripLogStore.parse(doc)
        // Migration: the prior prefs format under key "trips".
        val prefs = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        val migrated = TripLogStore.parse(prefs.getString(LEGACY_KEY, null))
        // Writing and removal happen only when the key exists, so migration runs once, and an
        // absent key causes no write.
        if (prefs.contains(LEGACY_KEY)) {
            save(migrated.toJson())
            prefs.edit().remove(LEGACY_KEY).apply()
        }
        return migrated
    }

    /**
     * Queue [json] for an atomic write on the background thread. Failures are swallowed.
     */
    private fun save(json: String) = executor.execute {
        // If the write cannot start, nothing is written and the existing file stays as it was.
        val out = runCatching { file.startWrite() }.getOrNull() ?: return@execute
        val ok = runCatching {
            out.write(json.toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        }.isSuccess
        // failWrite discards the partial write and keeps the previous file.
        if (!ok) file.failWrite(out)
    }

    private companion object {
        // Legacy SharedPreferences names, read once to migrate the prior persisted format.
        const val LEGACY_PREFS = "trip_log"
        const val LEGACY_KEY = "trips"
        const val FILE = "trip_log.json"
    }
}
