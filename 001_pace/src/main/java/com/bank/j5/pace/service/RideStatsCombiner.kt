package com.bank.j5.pace.service

import com.bank.j5.pace.data.RideStats

// Prefers the preview ride stats over the live ones when present.
internal class RideStatsCombiner {
    /**
     * The body never suspends; a null preview yields live as given.
     */
    suspend operator fun invoke(
        live: RideStats,
        preview: RideStats?,
    ): RideStats = preview ?: live
}
