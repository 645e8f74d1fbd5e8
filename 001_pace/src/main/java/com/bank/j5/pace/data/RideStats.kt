package com.bank.j5.pace.data

/**
 * Snapshot of the ride statistics published by [RideTracker].
 */
data class RideStats(
    val score: Int? = null,
    val hardBrakes: Int = 0,
    val hardStarts: Int = 0,
    val sharpTurns: Int = 0,
    val movingMs: Long = 0,
    val roughMs: Long = 0,
    val assistMs: Long = 0,
    val cornering: Boolean = false,
    val lastEvent: RideEvent? = null,
    /** Time of [lastEvent]; 0 while there is none. */
    val lastEventMs: Long = 0,
) {
    /**
     * Sum of the three event counters; for example 2 brakes, 1 start and 0 turns gives 3.
     */
    val events: Int get() = hardBrakes + hardStarts + sharpTurns
}
