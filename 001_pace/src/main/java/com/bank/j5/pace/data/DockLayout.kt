package com.bank.j5.pace.data

/**
 * Docked-HUD layout, single source of truth: sizes, gaps and paddings of the dock panes,
 * and the pane heights derived from them.
 */
object DockLayout {
    /** Minimum slot height. */
    const val MIN_H = 246
    const val CHOICE_H = 58
    const val CHOICE_LABEL_SIZE = 30f
    const val WHEEL = 46
    const val RULE_H = 2
    const val PAD_TOP = 22
    const val INFO_GAP = 24
    const val RULE_GAP = 8
    const val PAD_BOTTOM = 22
    const val PAD_START = 30
    const val PAD_END = 28

    // Primary order: number, then a smaller unit baseline-matched to it.
    const val HERO_SIZE = 136f
    const val HERO_UNIT_SIZE = 28f
    /** Hero number to hero unit gap. */
    const val HERO_GAP = 14
    const val HERO_W = 236
    const val NOTE_SIZE = 34f
    const val NOTE_UNIT_SIZE = 26f
    const val NOTE_GAP = 16
    const val RANGE_SIZE = 36f
    const val RANGE_UNIT_SIZE = 26f
    const val RANGE_GAP = 16
    const val FIGURE_RATIO = 0.7f
    const val LINE_RATIO = 1.2f

    const val METER_H = 36
    const val METER_GAP = 14
    const val SWITCH_W = 76
    const val SWITCH_H = 42

    const val STATE_SIZE = 52f
    const val PAUSED_SIZE = 64f
    const val IDLE_SIZE = 46f
    const val IDLE_UNIT_SIZE = 30f
    const val IDLE_ROW_GAP = 4
    const val TRIP_STATUS_SIZE = 32f
    const val TRIP_LINE_SIZE = 28f
    const val TRIP_UNIT_SIZE = 21f
    const val TRIP_PAD_TOP = 20
    const val TRIP_LINE_GAP = 6

    /** Trip pane: a status line over three stat lines. */
    fun tripInfoHeight(): Int = lineH(TRIP_STATUS_SIZE) + (lineH(TRIP_LINE_SIZE) + TRIP_LINE_GAP) * 3

    /** Assist pane height, content-sized. */
    fun assistInfoHeight(): Int = maxOf(lineH(STATE_SIZE), WHEEL) + 66 + lineH(RANGE_SIZE)
    /** Idle pane height, content-sized. */
    fun idleInfoHeight(): Int = lineH(IDLE_SIZE) * 2 + 20 + lineH(NOTE_SIZE)
    fun heroHeight(): Int = 143

    /** The info-pane text column's width. */
    fun infoWidth(slotW: Int): Int = slotW - 318
    /** Slot height inside the top and bottom padding. */
    fun innerHeight(slotH: Int): Int = slotH - (PAD_TOP + PAD_BOTTOM)
    fun tripUpperHeight(slotH: Int): Int = slotH - 88
    /** A drawn line's height for [size] type. */
    fun lineH(size: Float): Int = (size * LINE_RATIO + .5f).toInt()
}
