package com.bank.j5.pace.prefs

import com.bank.j5.pace.data.DockSlot
import com.bank.j5.pace.data.SmoothnessDisplay

/** Immutable snapshot of user settings. */
data class Settings(
    val hudScale: Float,
    val hudOpacity: Float,
    val autoStart: Boolean,
    val hudCx: Int,
    val hudCy: Int,
    val legacyX: Int,
    val legacyY: Int,
    val showIdleChip: Boolean,
    val batteryCapacityKwh: Float,
    val smoothness: SmoothnessDisplay,
    val dockInAa: Boolean = false,
    val docked: Boolean = false,
    val dockSlot: DockSlot = DockSlot.DEFAULT,
    /** App language; defaults to [AppLanguage.CAR]. */
    val language: AppLanguage = AppLanguage.CAR,
)
