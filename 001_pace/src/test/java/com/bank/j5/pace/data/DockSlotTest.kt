/*
 * Checks that DockSlot.parse accepts exactly five comma-separated integers inside the slot limits,
 * spaces around them allowed, and that a formatted slot parses back to itself.
 */
package com.bank.j5.pace.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DockSlotTest {

    @Test fun parsesFiveIntegersWithinTheSlotLimits() {
        assertEquals(DockSlot.DEFAULT, DockSlot.parse(" 12, 1565 ,700,249,32"))
        // The smallest and largest slots; the radius may reach half the shorter side.
        listOf(DockSlot(0, 0, 200, DockLayout.MIN_H, 100), DockSlot(0, 0, 1440, 800, 0))
            .forEach { assertEquals(it, DockSlot.parse(it.format())) }
    }

    @Test fun rejectsMalformedOrOutOfRangeSlots() {
        // Each case breaks one rule: four or six fields, a letter O, negative x or y, width 199 or
        // 1441, height 245 or 801, or radius 125 (over half of 249) or negative.
        listOf(
            null, "", "12,1565,700,249", "12,1565,700,249,32,1", "12,1565,7OO,249,32",
            "-1,1565,700,249,32", "12,-1,700,249,32", "12,1565,199,249,32", "12,1565,1441,249,32",
            "12,1565,700,245,32", "12,1565,700,801,32", "12,1565,700,249,125", "12,1565,700,249,-1",
        ).forEach { assertNull(it, DockSlot.parse(it)) }
    }
}
