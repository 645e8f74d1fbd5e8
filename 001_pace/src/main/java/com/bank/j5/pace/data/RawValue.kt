package com.bank.j5.pace.data

/** A raw reading together with its status and timestamp. */
data class RawValue(val value: Any?, val status: Int, val timestampMs: Long)
