package com.bank.j5.pace.data

/**
 * The dock's snap predicate: a point arms the snap when it lies within [REACH_PX] of the slot.
 */
object DockSnap {
    const val REACH_PX = 120

    /**
     * Bounds are inclusive: the slot is grown by reach on every side.
     */
    fun armed(cx: Int, cy: Int, slot: DockSlot, reach: Int = REACH_PX): Boolean =
        cx in (slot.x - reach)..(slot.right + reach) && cy in (slot.y - reach)..(slot.bottom + reach)
}
