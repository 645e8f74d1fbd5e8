package com.bank.j5.pace.data

/**
 * Everything VHAL-related: the public AAOS props, the vendor props, scale
 * factors, and raw→display decoders.
 */
object VhalConstants {

    const val TAG = "JaecooHUD"

    // ── Area / scale conventions ──
    const val AREA_GLOBAL = 0
    /**
     * Raw 1600 × 0.0625 = 100.
     */
    const val SPEED_SCALE = 0.0625f      // raw / 16
    /**
     * Raw 241 × 0.5 = 120.5, which setSpeedKmh rounds to 121 km/h.
     */
    const val SET_SPEED_SCALE = 0.5f     // ACC set speed: half-km/h raw → km/h
    /**
     * Raw 8750 × 0.01 = 87.5 %.
     */
    const val SOC_SCALE = 0.01f          // BMS SOC regs: percent × 100 → %

    // ── ACC / driving assist (VENDOR) ──
    const val ACC_SET_SPEED         = 557847033   // raw × 0.5 km/h
    const val ACC_MODE              = 557847031
    const val ICA_MODE              = 557847119
    const val ACC_TIME_GAP          = 557847020
    const val MFS_TJA_ICA_ON_OFF    = 557846891
    const val ACC_ENGAGED_MIN       = 3           // lowest accMode value counted as engaged
    const val ICA_STEERING_MIN      = 2           // lowest icaMode value counted as steering

    // ── Cluster / telematics (VENDOR) ──
    const val DISPLAY_VEHICLE_SPEED = 557846991
    const val VEHICLE_SPEED_VSO     = 557847519
    const val TOTAL_ODOMETER_KM     = 557846996   // km
    const val VCU_GEAR              = 557846597   // 1=P 2=R 3=N 4=D
    const val YAW_RATE              = 557846595   // raw   (fast)
    const val LONG_ACCEL            = 557846591   // raw   (fast)

    // ── Battery (VENDOR) ──
    const val BMS_SOC_DISP          = 557847244   // ×0.01 %
    const val BMS_SOH               = 557847243   // %
    const val BMS_CHARGE_TIME_LEFT  = 557847240   // minutes

    // ── Range / weather (VENDOR) ──
    const val VCU_RANGE_1           = 557846607   // km
    const val VCU_RANGE_2           = 557846608   // km

    // ── Public AAOS props ──
    const val PERF_VEHICLE_SPEED    = 291504647
    const val EV_BATTERY_LEVEL      = 291504905
    const val INFO_EV_BATTERY_CAPACITY = 291504390
    const val GEAR_SELECTION        = 289408000
    const val ENV_OUTSIDE_TEMPERATURE = 291505923
    const val RANGE_REMAINING       = 291504904

    /** Fast-changing props. */
    val FAST = setOf(YAW_RATE, LONG_ACCEL)

    /**
     * nameOf returns the first entry with a matching id, so each id should appear only once in
     * ALL.
     */
    data class PropInfo(val id: Int, val name: String, val vendor: Boolean, val continuous: Boolean = false)

    /** Every known prop with its display name. */
    val ALL: List<PropInfo> = listOf(
        // ── ACC / driving assist ──
        PropInfo(ACC_SET_SPEED, "ACC set speed", vendor = true),
        PropInfo(ACC_MODE, "ACC mode", vendor = true),
        PropInfo(ICA_MODE, "ICA mode", vendor = true),
        PropInfo(ACC_TIME_GAP, "Time gap", vendor = true),
        PropInfo(MFS_TJA_ICA_ON_OFF, "Btn ICA", vendor = true),
        // ── Cluster / telematics ──
        PropInfo(DISPLAY_VEHICLE_SPEED, "Display speed", vendor = true),
        PropInfo(VEHICLE_SPEED_VSO, "VSO speed", vendor = true),
        PropInfo(TOTAL_ODOMETER_KM, "Odometer", vendor = true),
        // ── Battery ──
        PropInfo(BMS_SOC_DISP, "Battery SOC ×0.01%", vendor = true),
        PropInfo(BMS_SOH, "Battery health %", vendor = true),
        PropInfo(BMS_CHARGE_TIME_LEFT, "Charge time left min", vendor = true),
        // ── Range ──
        PropInfo(VCU_RANGE_1, "Car range 1 km", vendor = true),
        PropInfo(VCU_RANGE_2, "Car range 2 km", vendor = true),
        // ── Public AAOS ──
        PropInfo(PERF_VEHICLE_SPEED, "Speed m/s", vendor = false, continuous = true),
        PropInfo(ENV_OUTSIDE_TEMPERATURE, "Outside °C", vendor = false, continuous = true),
        PropInfo(VCU_GEAR, "Gear (VCU)", vendor = true),
        // ── Fast watch ──
        PropInfo(YAW_RATE, "Yaw rate raw", vendor = true),
        PropInfo(LONG_ACCEL, "Long. accel raw", vendor = true),
    )

    /** Human name for a prop id, falling back to hex. */
    fun nameOf(id: Int): String = ALL.firstOrNull { it.id == id }?.name ?: hex(id)

    val BUTTONS = setOf(MFS_TJA_ICA_ON_OFF)

    /**
     * No zero padding. A negative id prints as its 32-bit two's-complement form.
     */
    fun hex(id: Int): String = "0x" + Integer.toHexString(id)

    /** VCU_GEAR raw → AAOS gear value (P=4 R=2 N=1 D=8). */
    fun vcuGearToAaos(raw: Int?): Int? = when (raw) {
        // Any other raw value, including null, maps to null rather than a guessed gear.
        1 -> 4    // PARK
        2 -> 2    // REVERSE
        3 -> 1    // NEUTRAL
        4 -> 8    // DRIVE
        else -> null
    }

    /** VCU_GEAR raw → display letter (P/R/N/D); null → "–", unknown → "?(raw)". */
    fun vcuGearName(raw: Int?): String = when (raw) {
        // Raw VCU codes only. Null and unknown codes are kept apart so a missing reading looks
        // different from an unexpected one.
        1 -> "P"; 2 -> "R"; 3 -> "N"; 4 -> "D"
        null -> "–"
        else -> "?($raw)"
    }

    /** Set-speed decode: half-km/h raw → km/h integer. */
    fun setSpeedKmh(raw: Number?): Int? = raw?.let { Math.round(it.toFloat() * SET_SPEED_SCALE) }

    /**
     * Takes AAOS gear codes, not raw VCU_GEAR values. Raw 1 (P) would show here as N, so raw
     * values go through vcuGearToAaos or vcuGearName first. Unlisted codes show as their number.
     */
    fun gearName(gear: Int?): String = when {
        gear == null -> "?"
        gear == 1 -> "N"
        gear == 2 -> "R"
        gear == 4 -> "P"
        // AAOS gear codes 16 and up are the numbered forward gears, so they all display as D along
        // with 8 (DRIVE).
        gear == 8 || gear >= 16 -> "D"
        else -> gear.toString()
    }
}
