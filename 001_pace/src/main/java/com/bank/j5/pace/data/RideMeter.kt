/*
 * Turns a stream of timestamped speeds and optional yaw rates into a smoothness score and event
 * counts for a trip. speed() fills a ring buffer of samples in m/s. Each sample() call rebuilds a
 * 500 ms fit window from that buffer and takes its least-squares slope as acceleration. It then
 * differences accelerations 500 to 800 ms apart to get jerk and feeds three hold-time detectors.
 * Trip totals feed score(), stats() and toJson()/restore(), while the per-minute figures are
 * cleared only by minuteReport(). A time gap, a backwards clock or an implausible speed jump
 * clears the window, the acceleration history and the detectors, but never the trip totals.
 */
package com.bank.j5.pace.data

import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Scores riding smoothness from timestamped speed samples and an optional yaw rate.
 *
 * Fits the recent speed window to get acceleration, tracks jerk and lateral acceleration,
 * and detects hard brakes, hard starts and sharp turns.
 */
class RideMeter {
    /**
     * Ring buffer of speed samples, timestamps in ms and speeds in m/s, with the oldest entry at
     * (evHead - evN) mod EV_CAP.
     */
    private val evT = DoubleArray(EV_CAP)
    private val evV = DoubleArray(EV_CAP)
    private var evHead = 0        // next write index (ring buffer)
    private var evN = 0           // valid entries, <= EV_CAP
    /**
     * Running estimate of the speed sample interval, used to space held points and to judge
     * implied acceleration.
     */
    private var frameMs = DEFAULT_FRAME_MS

    /**
     * History of fitted accelerations keyed by window end, used only to derive jerk.
     */
    private val accT = DoubleArray(ACC_CAP)
    private val accA = DoubleArray(ACC_CAP)
    private var accHead = 0
    private var accN = 0

    // Points for the slope fit, bounded by PTS_CAP.
    private var np = 0
    /**
     * Rebuilt from scratch by every fitPoints call, so no points carry over between samples.
     */
    private val ptT = DoubleArray(PTS_CAP)
    private val ptV = DoubleArray(PTS_CAP)
    /**
     * Zero means sample() has not run yet, which makes the first call's dt zero.
     */
    private var lastSampleMs = 0L

    private var movingMs = 0L
    private var roughMs = 0L
    private var assistMs = 0L
    private var brakes = 0
    private var starts = 0
    private var turns = 0
    private var lastEvent: RideEvent? = null
    private var lastEventMs = 0L
    private var cornering = false
    /**
     * Per-minute figures are cleared only by minuteReport(); reset() and clearSignal leave them
     * alone.
     */
    private var minuteRoughMs = 0L
    private var minuteMovingMs = 0L
    private var minuteUpdates = 0
    private var minuteMaxGap = 0.0
    private var minA = 0.0
    private var maxA = 0.0
    private var maxJerk = 0.0
    private var maxLat = 0.0
    /**
     * Latest fitted acceleration in m/s², null until a fit succeeds after the last clear.
     */
    var accelMs2: Double? = null
        private set

    private val brake = Detector(HARD_BRAKE_MS)
    private val start = Detector(HARD_START_MS)
    private val turn = Detector(SHARP_TURN_MS)

    fun speed(tMs: Double, speedKmh: Double) {
        val v = speedKmh / 3.6
        if (evN > 0) {
            val prev = (evHead + EV_CAP - 1) % EV_CAP
            val dTms = tMs - evT[prev]
            if (dTms < 0) return // older than the newest sample — ignore
            if (dTms == 0.0) { evV[prev] = v; return } // same timestamp: replace the newest speed
            // Divides by the estimated frame interval rather than dTms, so a jump is judged as if
            // it took one frame: with 100 ms frames, a 1.5 m/s change gives 15 m/s², above the 12
            // m/s² limit.
            val impliedAccel = (v - evV[prev]).absoluteValue / (frameMs / 1000)
            // An implausible speed jump breaks the sample window.
            if (impliedAccel > MAX_PLAUSIBLE_ACCEL) {
                // The new sample is still stored below, so it starts the fresh window.
                clearSignal(keepLatest = false)
            } else {
                // Only intervals from 15 ms up to about 1.4 frames adjust the estimate, each
                // moving it 5% of the way: at 100 ms, a 120 ms interval makes it 101 ms.
                if (dTms in 15.0..(frameMs * 1.4 + 1)) frameMs += (dTms - frameMs) * 0.05
                // Updates are counted only when either speed is above 0.5 m/s, and gaps of 2 s or
                // more are left out of the maximum.
                if (v > 0.5 || evV[prev] > 0.5) {
                    minuteUpdates++; if (dTms < 2_000) minuteMaxGap = maxOf(minuteMaxGap, dTms)
                }
            }
        }
        evT[evHead] = tMs; evV[evHead] = v
        evHead = (evHead + 1) % EV_CAP
        if (evN < EV_CAP) evN++
    }

    /** No speed available: drop the sample window. */
    fun noSpeed() = clearSignal(keepLatest = false)

    fun sample(nowMs: Long, yawDps: Double?, assist: Boolean = false): RideEvent? {
        val dt = if (lastSampleMs == 0L) 0L else nowMs - lastSampleMs
        lastSampleMs = nowMs
        // A gap over 600 ms or a clock going backwards keeps only the newest speed sample and
        // drops all fitted state.
        if (dt > MAX_GAP_MS || dt < 0L) {
            clearSignal(keepLatest = true)
            return null
        }
        // A dt of zero covers both the first call and a repeated timestamp.
        if (evN == 0 || dt == 0L) return null
        cornering = yawDps != null
        val windowEnd = fitPoints(nowMs.toDouble())
        // A fit needs at least three points spanning 250 ms.
        if (np < 3 || ptT[np - 1] - ptT[0] < MIN_SPAN_MS) return null
        var mx = 0.0
        for (i in 0 until np) {
            mx = maxOf(mx, ptV[i])
        }
        // Below 2 km/h across the whole window, nothing is measured and the detectors restart.
        if (mx * 3.6 < MOVING_KMH) {
            brake.reset()
            start.reset()
            turn.reset()
            return null
        }
        val a = slope(windowEnd)
        accelMs2 = a
        val jerk = pushAccel(windowEnd, a)
        // Assisted time is counted separately and neither scores nor triggers events, though the
        // acceleration and jerk history still advance.
        if (assist) {
            assistMs += dt
            brake.reset()
            start.reset()
            turn.reset()
            return null
        }
        movingMs += dt
        minuteMovingMs += dt
        val speed = evV[(evHead + EV_CAP - 1) % EV_CAP]
        // Lateral acceleration is speed times yaw rate in rad/s: 10 m/s at 20 °/s gives about 3.49
        // m/s², just under SHARP_TURN.
        val lat = yawDps?.let { speed * Math.toRadians(it) }
        minA = minOf(minA, a); maxA = maxOf(maxA, a)
        if (jerk != null) maxJerk = maxOf(maxJerk, jerk.absoluteValue)
        if (lat != null) maxLat = maxOf(maxLat, lat.absoluteValue)
        // Time counts as rough when any one of acceleration, jerk or lateral acceleration exceeds
        // its limit.
        if (a.absoluteValue > ROUGH_ACCEL || jerk?.absoluteValue?.let { it > ROUGH_JERK } == true || lat?.absoluteValue?.let { it > ROUGH_LAT } == true) {
            roughMs += dt; minuteRoughMs += dt
        }
        // Several detectors can fire in one call. Each count rises, but only the last to fire is
        // returned, so a sharp turn outranks a hard start, which outranks a hard brake.
        var evt: RideEvent? = null
        if (brake.update(-a, HARD_BRAKE, dt)) {
            brakes++; evt = RideEvent.HARD_BRAKE
        }
        if (start.update(a, HARD_START, dt)) {
            starts++; evt = RideEvent.HARD_START
        }
        if (lat != null && turn.update(lat.absoluteValue, SHARP_TURN, dt)) {
            turns++; evt = RideEvent.SHARP_TURN
        }
        evt?.let {
            lastEvent = it; lastEventMs = nowMs
        }
        return evt
    }

    /**
     * Collects the last WINDOW_MS of samples into the fit points, filling gaps longer than
     * HOLD_MS with the held speed. Returns the end of the window.
     */
    private fun fitPoints(t: Double): Double {
        val oldest = (evHead - evN + EV_CAP) % EV_CAP
        val newestT = evT[(evHead + EV_CAP - 1) % EV_CAP]
        val newestV = evV[(evHead + EV_CAP - 1) % EV_CAP]
        // When the newest speed is more than 300 ms old, the window extends to now and is padded
        // with that speed, which flattens the slope. Example: newest at 1000 ms and now 1400 ms
        // gives end 1400 and from 900, with held points at 1100, 1200 and 1300 and a final point
        // at 1400.
        val emitHeldFrame = t - newestT > HOLD_MS
        val end = if (emitHeldFrame) t else newestT
        np = 0
        val from = end - WINDOW_MS
        var prev = Double.NaN; var prevV = 0.0
        for (i in 0 until evN) {
            val s = (oldest + i) % EV_CAP
            val ts = evT[s]
            // Gaps over HOLD_MS between stored samples are filled with the earlier speed, stopping
            // half a frame short of the next sample.
            if (!prev.isNaN() && ts - prev > HOLD_MS) holdFill(
                prev,
                prevV,
                ts - frameMs * 0.5,
                from,
                end
            )
            add(ts, evV[s], from, end); prev = ts; prevV = evV[s]
        }
        if (emitHeldFrame) {
            holdFill(newestT, newestV, end, from, end); add(end, newestV, from, end)
        }
        return end
    }

    private fun holdFill(
        t0: Double,
        v: Double,
        until: Double,
        from: Double,
        end: Double
    ) {
        var x = t0 + frameMs
        // Jumps straight to the first frame step at or after the window start, skipping points
        // that add() would drop.
        if (x < from) x += Math.ceil((from - x) / frameMs) * frameMs
        while (x < until && x <= end) {
            add(x, v, from, end); x += frameMs
        }
    }

    private fun add(t: Double, v: Double, from: Double, end: Double) {
        // The 1e-6 tolerance keeps points that land on the window edges through rounding; once
        // PTS_CAP points are stored, later ones are dropped.
        if (t >= from - 1e-6 && t <= end + 1e-6 && np < PTS_CAP) {
            ptT[np] = t; ptV[np] = v; np++
        }
    }

    /**
     * Ordinary least-squares slope of speed over time in seconds, measured from t0; the result is
     * in m/s², and 0 when all points share one time.
     */
    private fun slope(t0: Double): Double {
        var meanT = 0.0
        var meanV = 0.0
        for (i in 0 until np) {
            meanT += (ptT[i] - t0) / 1_000.0; meanV += ptV[i]
        }
        meanT /= np; meanV /= np
        var sxx = 0.0
        var sxy = 0.0
        for (i in 0 until np) {
            val x = (ptT[i] - t0) / 1_000.0 - meanT; sxy += x * (ptV[i] - meanV); sxx += x * x
        }
        return if (sxx > 0) sxy / sxx else 0.0
    }

    private fun pushAccel(t: Double, a: Double): Double? {
        val newest = (accHead + ACC_CAP - 1) % ACC_CAP
        // A new entry is stored only when the window end moves forward, so repeated calls on the
        // same data add nothing.
        if (accN == 0 || t > accT[newest]) {
            accT[accHead] = t; accA[accHead] = a; accHead = (accHead + 1) % ACC_CAP
            if (accN < ACC_CAP) accN++
        }
        // Walks back from the second-newest entry to the first one at least 500 ms older, and only
        // that entry is used. Jerk is null if that entry lies more than 800 ms back. Example: a =
        // 1.0 now and 0.45 at 550 ms earlier gives 0.55 / 0.55 = 1.0 m/s³.
        for (back in 1 until accN) {
            val s = (accHead - 1 - back + ACC_CAP) % ACC_CAP
            val spacing = t - accT[s]
            if (spacing >= JERK_SPAN_MS) return if (spacing <= JERK_SPAN_MS + MAX_JERK_SLACK_MS) (a - accA[s]) / (spacing / 1_000.0) else null
        }
        return null
    }

    private fun clearSignal(keepLatest: Boolean) {
        // Keeping the latest sample moves it to slot 0, so the buffer restarts with one entry.
        if (keepLatest && evN > 0) {
            val latest = (evHead + EV_CAP - 1) % EV_CAP
            val t = evT[latest]; val v = evV[latest]
            evT[0] = t; evV[0] = v; evHead = 1; evN = 1
        } else {
            evN = 0; evHead = 0
        }
        accN = 0; accHead = 0; accelMs2 = null
        brake.reset(); start.reset(); turn.reset()
    }

    /** Speeds (km/h) within [ms] of the newest sample, as "offset seconds:speed" pairs. */
    fun recentSpeeds(ms: Double = 1_200.0): String {
        // Returns "-" with no samples; otherwise pairs run oldest first, for example "-0.20s:36.0
        // +0.00s:36.4".
        if (evN == 0) return "-"
        val newest = evT[(evHead + EV_CAP - 1) % EV_CAP]
        val oldest = (evHead - evN + EV_CAP) % EV_CAP
        return (0 until evN).map { (oldest + it) % EV_CAP }
            .filter { newest - evT[it] <= ms }
            .joinToString(" ") {
                "%+.2fs:%.1f".format(
                    java.util.Locale.US,
                    (evT[it] - newest) / 1_000.0,
                    evV[it] * 3.6
                )
            }
    }

    fun stats(): RideStats = RideStats(
        score(),
        brakes,
        starts,
        turns,
        movingMs,
        roughMs,
        assistMs,
        cornering,
        lastEvent,
        lastEventMs
    )

    /**
     * Null until 60 s of moving time. Example: 20 moving minutes with 30 s rough and 2 events
     * gives exposure 2.0 and penalty (30 + 8) × 1.5 / 2 = 28.5, so the score is 72. Exposure never
     * drops below 0.5, so trips under 5 minutes are divided as if 5 minutes long.
     */
    private fun score(): Int? {
        if (movingMs < MIN_MOVING_MS) return null
        val exposure = maxOf(
            movingMs / 60_000.0,
            MIN_SCORED_MINUTES
        ) / 10.0
        val events = brakes + starts + turns
        val penalty = (roughMs / 1_000.0 + events * EVENT_WEIGHT_S) *
                PENALTY_PER_S / exposure
        return (100 - penalty).roundToInt().coerceIn(0, 100)
    }

    /**
     * Clears the trip totals and the last event only; the signal window, detectors and minute
     * figures carry on.
     */
    fun reset() {
        movingMs = 0; roughMs = 0; assistMs = 0; brakes = 0; starts = 0; turns = 0
        lastEvent = null; lastEventMs = 0
    }

    /** Reports the current minute's riding figures and starts the next interval. */
    fun minuteReport(): String {
        // Speed updates per second of moving time this minute, or 0 with no moving time.
        val rate = if (minuteMovingMs > 0)
            minuteUpdates / (minuteMovingMs / 1_000.0) else 0.0
        // The lateral figure appears only while yaw is currently supplied, and maximum
        // acceleration is printed before minimum.
        val report = ("a %+.2f/%+.2f m/s² jerk %.1f m/s³ lat %s rough %.1f s | " +
                "speed %.1f/s every %.0f ms, gap max %.0f ms").format(
                    java.util.Locale.US, maxA, minA, maxJerk,
                    if (cornering) "%.2f".format(java.util.Locale.US, maxLat) else "-",
                    minuteRoughMs / 1_000.0, rate, frameMs, minuteMaxGap
                )
        minA = 0.0; maxA = 0.0; maxJerk = 0.0; maxLat = 0.0; minuteRoughMs = 0
        minuteMovingMs = 0; minuteUpdates = 0; minuteMaxGap = 0.0
        return report
    }

    /**
     * Persists only the trip totals; the last event and the signal state are not saved.
     */
    fun toJson(): String = JSONObject()
        .put("movingMs", movingMs).put("roughMs", roughMs).put("assistMs", assistMs)
        .put("brakes", brakes).put("starts", starts).put("turns", turns).toString()

    fun restore(json: String?) {
        if (json.isNullOrBlank()) return
        // Unparsable JSON leaves the totals unchanged, and absent keys read as 0.
        runCatching {
            JSONObject(json).run {
                movingMs = optLong("movingMs"); roughMs = optLong("roughMs")
                assistMs = optLong("assistMs"); brakes = optInt("brakes")
                starts = optInt("starts"); turns = optInt("turns")
            }
        }
    }

    /**
     * Fires once when its input stays at or above the threshold for holdMs in a row. It then stays
     * disarmed until REARM_MS of input below 60% of the threshold builds up; readings between 60%
     * and 100% neither add to nor clear that time. Example: braking at 3.2 m/s² in 100 ms steps
     * fires on the third step.
     */
    private class Detector(private val holdMs: Long) {
        private var aboveMs = 0L
        private var belowMs = 0L
        private var armed = true
        fun update(x: Double, threshold: Double, dt: Long): Boolean {
            if (x >= threshold) {
                aboveMs += dt; belowMs = 0
                if (armed && aboveMs >= holdMs) {
                    armed = false; return true
                }
            } else {
                aboveMs = 0
                if (x < threshold * REARM_FRACTION) belowMs += dt
                if (belowMs >= REARM_MS) armed = true
            }
            return false
        }

        fun reset() {
            aboveMs = 0; belowMs = 0; armed = true
        }
    }

    /**
     * Accelerations and thresholds are in m/s², jerk in m/s³, and times in ms.
     */
    companion object {
        private const val ACC_CAP = 32
        private const val DEFAULT_FRAME_MS = 100.0
        private const val EVENT_WEIGHT_S = 4.0
        private const val EV_CAP = 64
        const val HARD_BRAKE = 3.0
        private const val HARD_BRAKE_MS = 300L
        const val HARD_START = 2.8
        private const val HARD_START_MS = 500L
        private const val HOLD_MS = 300.0
        private const val JERK_SPAN_MS = 500.0
        private const val MAX_GAP_MS = 600L
        private const val MAX_JERK_SLACK_MS = 300.0
        private const val MAX_PLAUSIBLE_ACCEL = 12.0
        const val MIN_MOVING_MS = 60000L
        private const val MIN_SCORED_MINUTES = 5.0
        private const val MIN_SPAN_MS = 250.0
        private const val MOVING_KMH = 2.0
        private const val PENALTY_PER_S = 1.5
        private const val PTS_CAP = 128
        private const val REARM_FRACTION = 0.6
        private const val REARM_MS = 1000L
        const val ROUGH_ACCEL = 2.0
        const val ROUGH_JERK = 3.0
        const val ROUGH_LAT = 2.5
        const val SAMPLE_MS = 100L
        const val SHARP_TURN = 3.5
        private const val SHARP_TURN_MS = 500L
        private const val WINDOW_MS = 500.0
    }
}
