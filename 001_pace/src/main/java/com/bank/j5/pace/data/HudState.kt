package com.bank.j5.pace.data

/**
 * One immutable snapshot of everything the HUD draws.
 */
data class HudState(
    val form: HudForm,
    val setSpeed: Int? = null,
    val gap: Int = 0,
    val steering: Boolean = false,
    val holding: Boolean = false,
    val pausedUntilMs: Long = 0L,
    val resumeSpeed: Int? = null,
    val rideNote: RideNote? = null,
    val tripEnd: TripEnd? = null,
    val expiresMs: Long = 0L,
)
