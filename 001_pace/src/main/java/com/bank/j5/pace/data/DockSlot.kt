package com.bank.j5.pace.data

/**
 * The dock's slot rectangle with corner radius [r], stored as "x,y,w,h,r".
 */
data class DockSlot(val x: Int, val y: Int, val w: Int, val h: Int, val r: Int) {
    val right get() = x + w
    val bottom get() = y + h
    val centreX get() = x + w / 2
    val centreY get() = y + h / 2
    fun format(): String = "$x,$y,$w,$h,$r"

    companion object {
        /** Shipped default slot. */
        val DEFAULT = DockSlot(12, 1565, 700, 249, 32)

        /** Malformed, out-of-range or absent values read as unset (null). */
        fun parse(s: String?): DockSlot? {
            if (s == null) return null
            // Any field that isn't an integer makes the whole parse return null.
            val v = s.split(',').map { it.trim().toIntOrNull() ?: return null }
            if (v.size != 5) return null
            val d = DockSlot(v[0], v[1], v[2], v[3], v[4])
            // The radius may be at most half the shorter side, so 700 x 249 allows r up to 124.
            val ok = d.x >= 0 && d.y >= 0 &&
                d.w in 200..1440 && d.h in DockLayout.MIN_H..800 &&
                d.r >= 0 && d.r <= minOf(d.w, d.h) / 2
            return if (ok) d else null
        }
    }
}
