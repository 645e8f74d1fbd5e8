package com.bank.j5.pace.data

/** Live cornering-calibration readiness. */
data class CorneringStatus(
    val ready: Boolean,
    val progress: Double,
    val r2: Double,
    val hasLocation: Boolean,
)
