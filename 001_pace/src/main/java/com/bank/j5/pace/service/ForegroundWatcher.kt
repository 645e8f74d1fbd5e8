package com.bank.j5.pace.service

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tells whether Android Auto is in front by polling the system usage stats for
 * foreground and background events. Needs usage access (`PACKAGE_USAGE_STATS`;
 * see [hasAccess]).
 */
class ForegroundWatcher(private val context: Context) {

    private val _aaInFront = MutableStateFlow(false)
    val aaInFront: StateFlow<Boolean> = _aaInFront.asStateFlow()

    private var job: Job? = null
    private var foreground: String? = null

    /** Everything already read is never requested again (reads start 24 h back). */
    private var readUntil = 0L
    private var firstPoll = true

    /** Whether this app holds usage access. */
    fun hasAccess(): Boolean = hasUsageAccess(context)

    fun start(scope: CoroutineScope) {
        // A running watcher is not started twice.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.Default) {
            val usm = context.getSystemService(UsageStatsManager::class.java)
            // Each start rebuilds the foreground from the last day of events (86,400,000 ms back),
            // so it is known before any new event arrives.
            readUntil = System.currentTimeMillis() - LOOKBACK_MS
            foreground = null
            firstPoll = true
            // The missing permission is logged only once.
            var accessMissingLogged = false
            while (isActive) {
                if (usm != null && hasUsageAccess(context)) poll(usm) else {
                    // Without usage access, Android Auto is reported as not in front.
                    if (!accessMissingLogged) {
                        Log.w("JaecooHUD", "No usage access: docking in Android Auto stays off until granted")
                    }
                    _aaInFront.value = false
                    accessMissingLogged = true
                }
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // A stopped watcher always reports Android Auto as not in front.
        _aaInFront.value = false
    }

    private fun poll(usm: UsageStatsManager) {
        val batch = runCatching {
            // The far-future upper bound keeps events stamped ahead of the clock. A failed query
            // skips this poll and leaves the previous state in place.
            usm.queryEvents(readUntil, System.currentTimeMillis() + FUTURE_MS)
        }.getOrNull() ?: return
        // One event object is reused for every read.
        val e = UsageEvents.Event()
        val before = foreground
        var count = 0
        while (batch.hasNextEvent()) {
            batch.getNextEvent(e)
            count++
            when (e.eventType) {
                UsageEvents.Event.MOVE_TO_FOREGROUND,
                UsageEvents.Event.ACTIVITY_RESUMED -> foreground = e.packageName
                UsageEvents.Event.MOVE_TO_BACKGROUND,
                UsageEvents.Event.ACTIVITY_STOPPED -> if (e.packageName == foreground) foreground = null
            }
            // Moving past the last event's timestamp keeps the next query from reading it again;
            // the foreground package carries over between polls.
            readUntil = maxOf(readUntil, e.timeStamp + 1)
        }
        // The first poll logs a summary; later polls log only changes.
        if (firstPoll) {
            Log.i("JaecooHUD", "Foreground watch: $count events read, in front: $foreground")
        } else if (foreground != before) {
            Log.d("JaecooHUD", "Foreground: $foreground")
        }
        firstPoll = false
        val aa = foreground == AA_PACKAGE
        if (aa != _aaInFront.value) {
            Log.i("JaecooHUD", "Android Auto ${if (aa) "in front" else "left"} (foreground: $foreground)")
        }
        _aaInFront.value = aa
    }

    companion object {
        const val AA_PACKAGE = "com.citos.androidauto.ui"

        /** Reads start a day back. */
        private const val LOOKBACK_MS = 24 * 60 * 60 * 1_000L

        /** Upper bound for event queries, three years ahead of now. */
        private const val FUTURE_MS = 3L * 365 * 24 * 60 * 60 * 1_000

        /** Poll interval. */
        private const val POLL_MS = 750L

        /** Checks the usage-stats app op for this app. */
        fun hasUsageAccess(context: Context): Boolean {
            val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
            // Only MODE_ALLOWED counts; any other mode, including MODE_DEFAULT, counts as no
            // access.
            return ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName
            ) == AppOpsManager.MODE_ALLOWED
        }
    }
}
