package com.bank.j5.pace.data

import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Maps the IMU's raw yaw rate to degrees/second by fitting against GPS course rate:
 * dps = (raw − zero)·scale.
 *
 * The zero baseline is estimated continuously from standstill yaw samples (EMA); the
 * scale solves the least-squares fit WITHOUT intercept:
 *   scaleLS = Σxy / Σxx,  R² = Σxy² / (Σxx·Σyy),  where x = raw mean minus the current
 *   zero estimate and y = course rate. Accumulated with exponential decay so older pairs
 *   fade out. Turn evidence counts only pairs under real rotation (|gpsRate| ≥ 3 °/s),
 *   so straight-line driving alone can't satisfy "ready".
 */
class YawCalibrator {
    var zero: Double = Double.NaN   // raw yaw units at 0 °/s; NaN until the first standstill sample
        private set
    private var zeroN = 0
    private var sxx = 0.0; private var sxy = 0.0; private var syy = 0.0
    private var pairs = 0.0
    private var turnPairs = 0.0

    /** One standstill mean raw-yaw sample → tracks the zero baseline via EMA. */
    fun standstill(raw: Double) {
        // The first sample seeds zero directly. After that, each sample moves it 2% of the way
        // toward raw.
        zero = if (zero.isNaN()) raw else zero + ZERO_ALPHA * (raw - zero)
        if (zeroN < MIN_ZERO) zeroN++
    }

    /**
     * One (raw mean, GPS rate) pair. Ignored until the zero baseline is established,
     * and when |gpsDps| exceeds [MAX_GPS_DPS].
     */
    fun pair(rawMean: Double, gpsDps: Double) {
        // Pairs wait for 50 standstill samples, so the fit never runs against the NaN zero, which
        // would make the sums NaN for good.
        if (zeroN < MIN_ZERO || abs(gpsDps) > MAX_GPS_DPS) return
        // x uses the zero current at this moment, so later zero drift does not correct pairs
        // already summed.
        sxx = sxx * DECAY + rawMean.minus(zero).let { it * it };  sxy = sxy * DECAY + (rawMean - zero) * gpsDps;  syy = syy * DECAY + gpsDps * gpsDps
        // The decayed count tops out near 1/(1 − 0.999) = 1000. Reaching MIN_PAIRS 120 takes about
        // 128 pairs, since 0.999^128 ≈ 0.88.
        pairs = pairs * DECAY + 1.0
        turnPairs = turnPairs * DECAY + if (abs(gpsDps) >= TURN_DPS) 1.0 else 0.0
    }

    /**
     * With no spread in either sum, r2 is 0, which keeps ready false.
     */
    val r2 get() = if (sxx > 0 && syy > 0) (sxy * sxy) / (sxx * syy) else 0.0
    val scale get() = if (ready) sxy / sxx else null
    val ready get() = zeroN >= MIN_ZERO && pairs >= MIN_PAIRS && turnPairs >= MIN_TURN_PAIRS && r2 >= MIN_R2
    /**
     * Progress ignores r2, so it can read 1.0 while ready is still false.
     */
    val progress get() = minOf(1.0, minOf(pairs / MIN_PAIRS, turnPairs / MIN_TURN_PAIRS))
    val turnSamples get() = turnPairs.roundToInt()

    /** raw yaw → °/s once calibrated; null until then. */
    fun dps(raw: Double): Double? = scale?.let { (raw - zero) * it }

    /** Drop everything — stats AND the learned zero baseline. */
    fun reset() {
        zero = Double.NaN;  zeroN = 0
        sxx = 0.0; sxy = 0.0; syy = 0.0;  pairs = 0.0;  turnPairs = 0.0
    }

    // An unset (NaN) zero is stored as -1; restore tells it by zeroN 0, as a real zero may be negative.
    fun toJson() = JSONObject().put("zero", if (zero.isNaN()) -1.0 else zero).put("zeroN", zeroN)
        .put("sxx", sxx).put("sxy", sxy).put("syy", syy).put("pairs", pairs).put("turnPairs", turnPairs).toString()

    fun restore(json: String?) {
        if (json.isNullOrBlank()) return
        // Only JSONObject(json) can throw here, and it does so before any field is assigned.
        // Malformed text leaves the state unchanged.
        runCatching {
            val j = JSONObject(json)
            zeroN = j.optInt("zeroN");  zero = if (zeroN == 0) Double.NaN else j.optDouble("zero")
            sxx = j.optDouble("sxx", 0.0);  sxy = j.optDouble("sxy", 0.0);  syy = j.optDouble("syy", 0.0)
            pairs = j.optDouble("pairs", 0.0);  turnPairs = j.optDouble("turnPairs", 0.0)
        }
    }

    companion object {
        const val MIN_PAIRS = 120.0
        const val MIN_R2 = 0.6
        const val MIN_TURN_PAIRS = 40.0 // pairs with real rotation underneath
        private const val DECAY = 0.999
        private const val TURN_DPS = 3.0       // turn evidence threshold for |gpsRate|
        private const val MAX_GPS_DPS = 60.0   // rejects heading-spike pairs
        private const val ZERO_ALPHA = 0.02    // zero EMA gain per standstill sample
        private const val MIN_ZERO = 50        // standstill samples needed before the fit may start
    }
}
