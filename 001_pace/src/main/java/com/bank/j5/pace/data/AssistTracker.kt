package com.bank.j5.pace.data

/**
 * Turns the raw assist property samples (see [VehicleTelemetry]) into the HUD's display form —
 * engaged / paused / idle / no-data — holding the last-known speed and distance across brief
 * gaps in the data so nothing blinks.
 *
 * "Engaged" means [VehicleTelemetry.accMode] at or above the caller's `activeMin`.
 */
class AssistTracker(private val pauseMs: Long = PAUSE_MS) {

    /**
     * lastSpeed and lastGap are never cleared, not even on denial, so a later engagement shows
     * them until fresh values arrive.
     */
    private var wasEngaged = false
    private var pausedUntil = 0L
    private var lastSpeed: Int? = null
    private var lastGap: Int = 0

    fun update(t: VehicleTelemetry, activeMin: Int, icaActiveMin: Int, nowMs: Long): HudState {
        val denied = t.access == CarAccess.VENDOR_DENIED || t.access == CarAccess.NO_CAR_SERVICE
        // Denial also clears any pause window, so the paused form never follows no-data.
        if (denied) {
            wasEngaged = false
            pausedUntil = 0L
            return HudState(HudForm.NO_DATA)
        }
        val mode = t.accMode
        // Only OK access engages; CONNECTING samples fall through to the pause and idle handling.
        val engaged = t.access == CarAccess.OK && mode != null && mode >= activeMin
        // Set speeds outside 1..249 (vendor sentinels) count as absent, so the last one is held.
        val rawSpeed = t.setSpeed?.takeIf { it in 1..249 }
        // Gap is clamped to 0..4, and 0 counts as unknown, so the last non-zero gap is kept.
        val gap = (t.gap ?: 0).coerceIn(0, 4)

        if (engaged) {
            wasEngaged = true
            pausedUntil = 0L
            rawSpeed?.let { lastSpeed = it }
            if (gap > 0) lastGap = gap
            val icaMode = t.icaMode
            return HudState(
                form = HudForm.ENGAGED,
                setSpeed = rawSpeed ?: lastSpeed,
                gap = gap.takeIf { it > 0 } ?: lastGap,
                steering = (icaMode ?: 0) >= icaActiveMin,
                holding = mode == MODE_HOLD,
            )
        }
        // Dropping out of engagement starts a pause window before the HUD falls back to idle.
        if (wasEngaged) {
            wasEngaged = false
            // Set only on the engaged-to-not transition, so later samples never extend it;
            // dropping out at 10000 ms holds paused until 18000 ms.
            pausedUntil = nowMs + pauseMs
        }
        return if (nowMs < pausedUntil) {
            HudState(HudForm.PAUSED, rawSpeed ?: lastSpeed, lastGap, pausedUntilMs = pausedUntil)
        } else {
            // Armed but not engaged (mode from 1 up to activeMin): show the configured set speed.
            val armed = t.access == CarAccess.OK && mode != null && mode in 1 until activeMin
            HudState(
                form = HudForm.IDLE,
                resumeSpeed = if (armed) rawSpeed else null,
            )
        }
    }

    companion object {
        /** accMode value shown as the expanded adaptive form. */
        const val MODE_HOLD = 5
        /** How long the paused form is held after assist drops out. */
        const val PAUSE_MS = 8000L
    }
}
