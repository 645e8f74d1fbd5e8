package com.bank.j5.pace.data

/** Smoothness display mode: off, at trip end, or live. */
enum class SmoothnessDisplay {
    OFF,
    TRIP_END,
    LIVE,
}
