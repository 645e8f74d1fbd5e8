package com.bank.j5.pace.data

/**
 * Decoded car state. Null = unknown.
 */
data class VehicleTelemetry(
    // ── ACC / driving assist ──
    val setSpeed: Int? = null,
    val accMode: Int? = null,
    val icaMode: Int? = null,
    val gap: Int? = null,
    // ── Cluster / telematics ──
    val speedKmh: Float? = null,
    val vsoKmh: Float? = null,
    val odometerKm: Int? = null,       // VHAL TOTAL_ODOMETER_KM
    // ── Battery ──
    val socPercent: Float? = null,
    val sohPercent: Int? = null,
    val chargeMinutesLeft: Int? = null,
    // ── Range / weather ──
    val carRange1Km: Int? = null,
    val carRange2Km: Int? = null,
    val outsideTempC: Float? = null,
    val gear: Int? = null,
    // ── Meta ──
    val access: CarAccess = CarAccess.CONNECTING,
    val failedProps: Map<Int, String> = emptyMap(),
    val lastUpdateMs: Long = 0L
) {
    /** True when access is OK, i.e. vendor props can be read. */
    val vendorReadable: Boolean get() = access == CarAccess.OK
}
