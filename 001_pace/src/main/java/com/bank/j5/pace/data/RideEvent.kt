package com.bank.j5.pace.data

/** The harsh riding events, each with a display label. */
enum class RideEvent(val label: String) {
    /**
     * Label is display text, separate from the constant's name.
     */
    HARD_BRAKE("Hard brake"),
    HARD_START("Hard start"),
    SHARP_TURN("Sharp turn"),
}
