package com.bank.j5.pace.data

/** The HUD's display form. */
enum class HudForm { IDLE, ENGAGED, PAUSED, NO_DATA, TRIP_END }
