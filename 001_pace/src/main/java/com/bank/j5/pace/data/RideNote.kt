package com.bank.j5.pace.data

/** Compact riding feedback: the score and the event to show, if any. */
data class RideNote(val score: Int?, val event: RideEvent?)
