/*
 * Turns periodic samples of time, gear, state of charge (SOC) and speed into one trip's distance
 * and energy, plus a rolling average that spans trips. All mutation goes through tick: it spots
 * time gaps, decides between driving and standing still, and converts each SOC drop into kWh using
 * the injected capacity. While driving it adds to the trip, or to a pending segment. While
 * stationary it holds parked consumption aside until the trip resumes. stats derives the displayed
 * figures from the same fields, and toJson/restore persist every field, writing NaN as -1.
 */
package com.bank.j5.pace.data

import org.json.JSONObject

/**
 * 费控式行程计算：状态机 + 平均窗口 + 续程 + 结束合并。
 * 纯数学，`capacityKwh` 由外部注入。
 */
class TripMeter(private val capacityKwh: () -> Double) {

    companion object {
        const val RESUME_MS = 5 * 60_000L          // 间隔/静止 ≥5min 视为行程结束
        const val CHARGE_DETECT_PCT = 0.2          // 静止期 SOC 累计升 ≥0.2% 判定充电
        const val REPARK_KM = 0.2                  // 待定新段驶过 ≥0.2km 即确认为新行程
        const val AVG_WINDOW_KM = 500.0            // 平均窗口 500km
        const val MIN_AVG_KM = 10.0                // 达此里程才显平均
        const val MIN_TRIP_KM = 0.5                // 达此里程才显本程能耗
        const val MIN_TRIP_KM_FOR_RANGE = 5.0
        /**
         * A gap longer than this between ticks is treated as a time skip: no distance or energy is
         * credited for it.
         */
        const val MAX_TICK_GAP_MS = 10_000L

        const val GEAR_NEUTRAL = 1
        const val GEAR_PARK = 4
    }

    // ---- 行程状态 ----
    private var active = false
    private var startMs = 0L
    private var distanceKm = 0.0
    private var energyKwh = 0.0          // 含停车耗电
    private var driveEnergyKwh = 0.0     // 仅行驶耗电
    private var pendingParkedKwh = 0.0   // 本次停车期暂存,确认续程才并入
    private var parkedSinceMs = 0L       // 0=当前在驶
    private var endedAtMs = 0L           // 结束时刻;0=进行中或无行程
    private var charging = false         // 静止期判定充电,不计停车耗电
    /**
     * Set only through setContinue; the next driving tick then extends the ended trip instead of
     * opening a new segment, and clears the flag.
     */
    private var continueNext = false
    private var parkedRise = 0.0         // 静止期 SOC 累计升量
    // 待定新段
    private var pendingNew = false
    private var segStartMs = 0L
    private var segKm = 0.0
    private var segKwh = 0.0
    private var chargedInTrip = false    // 期间充过→实耗改算
    // SOC 起/终
    private var startSoc = Double.NaN    // 本趟 SOC 起点
    private var segStartSoc = Double.NaN // 待定新段 SOC 起点
    private var endSoc = Double.NaN      // 行程结束时拍下
    private var lastSoc = Double.NaN

    // ---- 平均（跨程）----
    private var avgDistanceKm = 0.0
    private var avgEnergyKwh = 0.0

    // ---- 时跳 ----
    private var lastTickMs = 0L

    fun tick(nowMs: Long, gear: Int?, socPercent: Double?, speedKmh: Double?): TripStats {
        // The first tick ever gets Long.MAX_VALUE, so it counts as a skip and credits no distance
        // or energy.
        val dtMs = if (lastTickMs == 0L) Long.MAX_VALUE else nowMs - lastTickMs
        // Zero, negative (clock went back) and over-10 s intervals are all skips; for example, dt
        // = 12000 ms is a skip.
        val timeSkip = dtMs !in 1..MAX_TICK_GAP_MS
        // 长间隔(≥RESUME_MS):按上一 tick 视为已停车并结束行程
        if (timeSkip && lastTickMs != 0L && dtMs >= RESUME_MS) {
            // Parking is dated to the last sample before the gap, so the trip's end time reflects
            // when data stopped, not when it returned.
            if (parkedSinceMs == 0L) parkedSinceMs = lastTickMs
            if (endedAtMs == 0L) end(lastTickMs, lastSoc)
        }

        // 车速>1 恒判行驶;P 档判静止,N 档低速判静止;查不到档位用车速兜底
        val speed = speedKmh ?: 0.0
        val driving = when {
            // Examples: N at 0.5 km/h is stationary, N at 3 km/h is driving, and any gear other
            // than P or N counts as driving even at 0 km/h.
            gear != null -> gear != GEAR_PARK && (speed > 1.0 || gear != GEAR_NEUTRAL)
            else -> speed > 1.0
        }
        // The endedAtMs guard stamps the end only on the first P tick, so later P ticks keep the
        // original end time and SOC.
        if (gear != null && gear == GEAR_PARK && endedAtMs == 0L) end(nowMs, socPercent ?: lastSoc)

        var tickKwh = 0.0
        if (socPercent != null && !lastSoc.isNaN() && !timeSkip) {
            val dSoc = lastSoc - socPercent
            // An SOC rise while driving gives negative kWh and lowers the totals. Example with 60
            // kWh capacity: 80.0 → 79.9 gives dSoc 0.1, so tickKwh = 0.06.
            if (driving || !(dSoc < 0)) {
                tickKwh = dSoc / 100.0 * capacityKwh()
            } else {
                // 静止期:累积 SOC 升量;凑够 0.2% 判定真充电
                parkedRise += -dSoc
                // Once set, charging stays true until the next driving tick clears it.
                if (parkedRise >= CHARGE_DETECT_PCT) charging = true
            }
        }
        if (driving) parkedRise = 0.0  // 行驶即清

        if (driving) {
            // 已结束或静止期充过电,且未设续程 → 开待定新段
            val wasActive = active
            // Splits only a trip that already exists; an inactive meter simply starts a fresh trip
            // below.
            val splitGap = wasActive && (endedAtMs != 0L || charging) && !continueNext
            // 续程:停车耗电并入本趟(充电期不计)
            if (parkedSinceMs != 0L && !charging && !splitGap) energyKwh += pendingParkedKwh
            if (charging && wasActive && !splitGap) chargedInTrip = true
            // A continuous sample uses the previous SOC as the baseline. After a gap lastSoc is
            // stale, so the current reading is used instead, if there is one.
            val openingSoc = if ((!timeSkip && !lastSoc.isNaN()) || socPercent == null) lastSoc else socPercent
            if (!this.active) {
                this.active = true
                startMs = nowMs
                startSoc = openingSoc
                chargedInTrip = false
                // The SOC drop on the starting tick happened before the trip existed, so it is
                // discarded.
                tickKwh = 0.0
                distanceKm = 0.0; energyKwh = 0.0; driveEnergyKwh = 0.0
            } else if (splitGap) {
                pendingNew = true; segStartMs = nowMs; segStartSoc = openingSoc
                segKm = 0.0; segKwh = 0.0
                tickKwh = 0.0
            }
            // Back-fills a missing start SOC from the first tick that has one, but only within the
            // first 0.5 km, so the baseline stays close to the real start.
            if (startSoc.isNaN() && !openingSoc.isNaN() && !pendingNew && distanceKm < MIN_TRIP_KM) startSoc = openingSoc  // 补拍
            pendingParkedKwh = 0.0
            parkedSinceMs = 0L; endedAtMs = 0L; continueNext = false; charging = false
            if (!timeSkip) {
                // For example, 60 km/h over 1000 ms gives 60 × 1000 / 3 600 000 ≈ 0.0167 km.
                val d = speed * dtMs / 3_600_000.0
                distanceKm += d
                avgDistanceKm += d
                if (pendingNew) segKm += d
            }
            addEnergy(tickKwh); driveEnergyKwh += tickKwh  // 驶耗双计;停车耗电只经 pendingParkedKwh 并入 energyKwh
            if (pendingNew) {
                segKwh += tickKwh
                // 待定段驶过 REPARK_KM → 确认为新行程
                if (segKm >= REPARK_KM) {
                    pendingNew = false
                    startMs = segStartMs
                    startSoc = segStartSoc
                    chargedInTrip = false
                    distanceKm = segKm
                    // Committing the segment overwrites the old trip's totals. The average is left
                    // as is, because it accrued the same distance and energy all along.
                    energyKwh = segKwh
                    driveEnergyKwh = segKwh
                }
            }
        } else {
            // Keeps the first stationary timestamp; later stationary ticks do not move it.
            if (parkedSinceMs == 0L) parkedSinceMs = nowMs
            if (active && !charging) pendingParkedKwh += tickKwh
            // 查不到档位:静止满 RESUME_MS 才结束
            if (gear == null && endedAtMs == 0L && nowMs - parkedSinceMs >= RESUME_MS)
                // Without gear data the end is dated to when standing began, not to when the
                // 5-minute threshold was reached.
                end(parkedSinceMs, lastSoc)
        }

        // 滚动窗口:等比缩放,保持平均能耗比例
        if (avgDistanceKm > AVG_WINDOW_KM) {
            // For example, 510 km and 85 kWh give f ≈ 0.980, which scales them to 500 km and about
            // 83.3 kWh at the same 16.7 kWh/100km.
            val f = AVG_WINDOW_KM / avgDistanceKm
            avgDistanceKm *= f
            avgEnergyKwh *= f
        }
        // A missing SOC keeps the previous value, so the next dSoc spans the whole gap.
        if (socPercent != null) lastSoc = socPercent
        lastTickMs = nowMs
        return stats()
    }

    /**
     * Records the end time and SOC, and cancels any pending segment or continuation; active stays
     * true, so stats keep reporting the ended trip until the next one starts.
     */
    private fun end(atMs: Long, soc: Double) {
        endedAtMs = atMs
        endSoc = soc
        pendingNew = false
        continueNext = false
    }

    /**
     * Has an effect only on an active trip that has ended; at any other time the call is ignored.
     */
    fun setContinue(on: Boolean) {
        if (active && endedAtMs != 0L) continueNext = on
    }

    private fun addEnergy(kwh: Double) {
        energyKwh += kwh
        avgEnergyKwh += kwh
    }

    fun stats(): TripStats {
        val ended = active && endedAtMs != 0L
        val sStart = if (!active || startSoc.isNaN()) null else startSoc
        val sEnd = if (!ended || endSoc.isNaN()) null else endSoc
        // SOC 消耗百分比(起-终);充过电则按实耗折算
        val usedSocPct = if (!ended) null else when {
            // After a charge the start-minus-end SOC is meaningless, so the energy used is
            // converted back to percent. For example, 6 kWh out of 60 kWh is 10 %.
            chargedInTrip -> energyKwh / capacityKwh() * 100.0
            sStart != null && sEnd != null -> sStart - sEnd
            else -> null
        }
        // The positional order must match the TripStats constructor; per-100 km values need at
        // least 0.5 km of trip or 10 km of average history.
        return TripStats(
            active,
            startMs,
            distanceKm,
            energyKwh,
            driveEnergyKwh,
            if (active && distanceKm >= MIN_TRIP_KM) energyKwh / distanceKm * 100.0 else null,
            if (active && distanceKm >= MIN_TRIP_KM) driveEnergyKwh / distanceKm * 100.0 else null,
            if (avgDistanceKm >= MIN_AVG_KM) avgEnergyKwh / avgDistanceKm * 100.0 else null,
            avgDistanceKm,
            if (active) endedAtMs else 0L,
            ended && continueNext,
            sStart,
            sEnd,
            usedSocPct,
        )
    }

    /**
     * Leaves the sampling state (lastSoc, lastTickMs, parkedSinceMs, charging) and the averages
     * untouched, so later ticks continue without a time skip.
     */
    fun resetTrip() {
        active = false
        distanceKm = 0.0
        energyKwh = 0.0
        driveEnergyKwh = 0.0
        pendingParkedKwh = 0.0
        endedAtMs = 0L
        continueNext = false
        pendingNew = false
        chargedInTrip = false
        startSoc = Double.NaN
        endSoc = Double.NaN
    }

    fun resetAverage() {
        avgDistanceKm = 0.0
        avgEnergyKwh = 0.0
    }

    /**
     * Every field is written, so a restored meter resumes mid-trip, mid-park or mid-segment.
     */
    fun toJson(): String = JSONObject()
        .put("active", active).put("startMs", startMs).put("distanceKm", distanceKm)
        .put("energyKwh", energyKwh).put("driveEnergyKwh", driveEnergyKwh)
        .put("pendingParkedKwh", pendingParkedKwh)
        .put("parkedSinceMs", parkedSinceMs).put("endedAtMs", endedAtMs)
        .put("charging", charging).put("continueNext", continueNext)
        .put("pendingNew", pendingNew).put("segStartMs", segStartMs)
        .put("segKm", segKm).put("segKwh", segKwh).put("chargedInTrip", chargedInTrip)
        // -1 代 NaN(=未拍)
        .put("startSoc", nanOut(startSoc)).put("segStartSoc", nanOut(segStartSoc))
        .put("endSoc", nanOut(endSoc)).put("lastSoc", nanOut(lastSoc))
        .put("lastTickMs", lastTickMs)
        .put("avgDistanceKm", avgDistanceKm).put("avgEnergyKwh", avgEnergyKwh)
        .toString()

    fun restore(json: String?) {
        if (json.isNullOrBlank()) return
        // Any parse error is swallowed, and fields assigned before the failure keep their new
        // values.
        runCatching {
            val o = JSONObject(json)
            active = o.optBoolean("active")
            startMs = o.optLong("startMs")
            distanceKm = o.optDouble("distanceKm", 0.0)
            energyKwh = o.optDouble("energyKwh", 0.0)
            // 缺 driveEnergyKwh 键时退化为 energyKwh
            driveEnergyKwh = o.optDouble("driveEnergyKwh", energyKwh)
            pendingParkedKwh = o.optDouble("pendingParkedKwh", 0.0)
            parkedSinceMs = o.optLong("parkedSinceMs")
            // 缺 endedAtMs 键时取 parkedSinceMs
            endedAtMs = o.optLong("endedAtMs", parkedSinceMs)
            charging = o.optBoolean("charging")
            continueNext = o.optBoolean("continueNext")
            pendingNew = o.optBoolean("pendingNew")
            segStartMs = o.optLong("segStartMs")
            segKm = o.optDouble("segKm", 0.0)
            segKwh = o.optDouble("segKwh", 0.0)
            chargedInTrip = o.optBoolean("chargedInTrip")
            // A missing key defaults to -1, which nanIn turns into "not captured".
            startSoc = nanIn(o.optDouble("startSoc", -1.0))
            segStartSoc = nanIn(o.optDouble("segStartSoc", -1.0))
            endSoc = nanIn(o.optDouble("endSoc", -1.0))
            lastSoc = nanIn(o.optDouble("lastSoc", -1.0))
            lastTickMs = o.optLong("lastTickMs")
            avgDistanceKm = o.optDouble("avgDistanceKm", 0.0)
            avgEnergyKwh = o.optDouble("avgEnergyKwh", 0.0)
        }
    }

    private fun nanOut(v: Double) = if (v.isNaN()) -1.0 else v
    /**
     * Any negative value reads back as NaN, which matches nanOut's -1 encoding.
     */
    private fun nanIn(v: Double) = if (v < 0) Double.NaN else v
}
