package com.bank.j5.pace.data

/**
 * Adds ride feedback to an idle HUD state: trip-end stats, shown only when a score exists and
 * the display is not off, and live notes that keep the last event visible for EVENT_NOTE_MS.
 */
object RideOverlay {
    const val EVENT_NOTE_MS = 4000L

    fun apply(
        state: HudState,
        mode: SmoothnessDisplay,
        stats: RideStats,
        tripEnd: TripEnd?,
        nowMs: Long,
    ): HudState {
        // Only the idle form is decorated.
        if (state.form != HudForm.IDLE) return state
        if (tripEnd != null) {
            // Trip-end stats are dropped when the display is off or no score exists yet.
            val scored =
                if (mode != SmoothnessDisplay.OFF && stats.score != null) stats
                else null
            return HudState(
                form = HudForm.TRIP_END,
                tripEnd = tripEnd.copy(ride = scored)
            )
        }
        if (mode != SmoothnessDisplay.LIVE || stats.movingMs == 0L) return state
        // The lower bound hides events stamped later than now.
        val eventVisible = stats.lastEvent != null &&
                stats.lastEventMs <= nowMs &&
                nowMs < stats.lastEventMs + EVENT_NOTE_MS
        return state.copy(
            rideNote = RideNote(stats.score, if (eventVisible) stats.lastEvent else null),
            expiresMs = if (eventVisible) stats.lastEventMs + EVENT_NOTE_MS else 0L,
        )
    }
}
