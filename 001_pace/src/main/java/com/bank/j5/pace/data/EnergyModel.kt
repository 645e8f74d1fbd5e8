package com.bank.j5.pace.data

/**
 * Energy model: remaining battery energy from the state of charge and the pack capacity,
 * plus a range derived from the consumption. Pure and stateless.
 */
object EnergyModel {
    data class Estimate(val energyKwh: Float, val rangeKm: Float)

    /** Folds a SOC reading into energy + range; null when the SOC is unknown or the capacity
     *  or consumption isn't positive. */
    fun estimate(socPercent: Float?, capacityKwh: Float, consumptionKwhPer100: Float): Estimate? {
        val pct = socPercent ?: return null
        if (capacityKwh <= 0f || consumptionKwhPer100 <= 0f) return null
        /**
         * SOC is clamped to 0..100; 80% of 60 kWh is 48 kWh, which at 16 kWh/100 km gives 300 km.
         */
        val energy = pct.coerceIn(0f, 100f) / 100f * capacityKwh
        return Estimate(energy, energy / consumptionKwhPer100 * 100f)
    }
}
