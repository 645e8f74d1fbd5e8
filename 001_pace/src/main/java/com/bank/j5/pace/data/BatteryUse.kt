package com.bank.j5.pace.data

/** Battery percentage at the start and end of a span, and the percentage used over it. */
data class BatteryUse(val fromPct: Int?, val toPct: Int?, val usedPct: Int)
