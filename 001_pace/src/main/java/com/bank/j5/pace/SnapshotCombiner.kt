/*
 * Bundles the telemetry, trip stats, ride stats, trip records and the boolean flag into one
 * MainActivity.Snapshot.
 */
package com.bank.j5.pace

import com.bank.j5.pace.data.RideStats
import com.bank.j5.pace.data.TripRecord
import com.bank.j5.pace.data.TripStats
import com.bank.j5.pace.data.VehicleTelemetry

internal suspend fun snapshotOf(
    t: VehicleTelemetry, s: TripStats, r: RideStats, recs: List<TripRecord>, c: Boolean,
) = MainActivity.Snapshot(t, s, r, recs, c)
