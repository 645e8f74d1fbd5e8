package com.bank.j5.pace.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

/**
 * The shared visual system behind every PACE surface: surfaces, type, the phase tints and colour helpers.
 */
object PaceStyle {

    /**
     * Fractions of the way from a surface toward a phase accent, used by tint(); paused is pushed
     * slightly harder.
     */
    const val ENGAGED_TINT = 0.22f
    const val PAUSED_TINT = 0.26f

    // ── HUD surface ─────────────────────────────────────────────────────────────────────────
    /** The shared HUD surface, nearly opaque. */
    val HUD_SURFACE = 0xFA16191F.toInt()
    /**
     * Literals below 0x80000000 already fit in Int; those with a high alpha byte are Long literals
     * and need toInt().
     */
    val HUD_HAIRLINE = 0x2EFFFFFF

    // ── Canvas ──────────────────────────────────────────────────────────────────────────────
    val SCREEN_BG = 0xFF121418.toInt()

    // ── Android Auto ────────────────────────────────────────────────────────────────────────
    /** Android Auto card surface. */
    val AA_CARD = 0xFF242524.toInt()

    /** Card border. */
    val CARD_LINE = 0x14FFFFFF

    val CARD = 0xFF1D2026.toInt()
    val CONTROL = 0xFF2A2E36.toInt()
    val FIELD = 0xFF15181D.toInt()

    // ── Type ────────────────────────────────────────────────────────────────────────────────
    val TEXT = 0xFFF3F5F8.toInt()
    val TEXT_SOFT = 0xFFC9CED8.toInt()

    /** Secondary text. */
    val MUTED = 0xFF8E96A6.toInt()

    /** Tertiary text. */
    val FAINT = 0xFF5E6676.toInt()

    /** Empty/neutral bars: dimmer than MUTED. */
    val DIM_BAR = 0xFF3A404C.toInt()

    /**
     * Declared above the tints that mix them: object vals initialise top to bottom, so a colour
     * declared below a tint would be read as 0.
     */
    val ACC = 0xFF4FDB8E.toInt()
    val ICA = 0xFF5CB6FF.toInt()
    val PAUSED = 0xFFFFB547.toInt()

    /** Softer tone of the paused phase. */
    val PAUSED_SOFT = 0xFFFFDCA8.toInt()
    val ERROR = 0xFFFF7A70.toInt()

    // ── Phase tints: ~22% of the accent into the shared surface ──────────────────────────────
    val HUD_SURFACE_ACC = tint(HUD_SURFACE, ACC, ENGAGED_TINT)
    val HUD_SURFACE_ICA = tint(HUD_SURFACE, ICA, ENGAGED_TINT)

    /** The paused phase takes 26% of its accent. */
    val HUD_SURFACE_PAUSED = tint(HUD_SURFACE, PAUSED, PAUSED_TINT)
    /**
     * AA_CARD is opaque, so these tints are opaque too; the HUD tints keep the 0xFA alpha.
     */
    val AA_CARD_ACC = tint(AA_CARD, ACC, ENGAGED_TINT)
    val AA_CARD_ICA = tint(AA_CARD, ICA, ENGAGED_TINT)
    val AA_CARD_PAUSED = tint(AA_CARD, PAUSED, PAUSED_TINT)

    /** Accent on the app. */
    val ACCENT = 0xFF3D8BFF.toInt()

    // ── Numerals ──────────────────────────────────────────────────────────────────────────────
    /** Barlow medium numerals. */
    fun numerals(c: Context): Typeface = PaceFonts.numMedium(c)

    /** Weight-600 numerals. */
    fun numeralsBold(c: Context): Typeface = PaceFonts.numBold(c)

    // ── Colour helpers ────────────────────────────────────────────────────────────────────────
    /** [base] lifted [amount] (0..1) of the way toward [accent], keeping the alpha of [base]. */
    fun tint(base: Int, accent: Int, amount: Float): Int = Color.argb(
        Color.alpha(base),
        channel(Color.red(base), Color.red(accent), amount),
        channel(Color.green(base), Color.green(accent), amount),
        channel(Color.blue(base), Color.blue(accent), amount),
    )

    /**
     * Adding 0.5 before truncating rounds to nearest. Red of HUD_SURFACE_ACC: 22 + (79 − 22) ×
     * 0.22 = 34.54, then +0.5 truncates to 35.
     */
    private fun channel(b: Int, a: Int, amount: Float): Int =
        (b + (a - b) * amount + 0.5f).toInt()

    /** Secondary text for a label or caption that lives directly on [fill]: [MUTED] on the HUD surface
     *  and the Android Auto card, otherwise derived from [fill]. */
    fun mutedOn(fill: Int): Int {
        // Alpha is forced to 0xFF on both sides, so a translucent HUD_SURFACE still matches.
        val opaque = fill or 0xFF000000.toInt()
        return if (opaque == HUD_SURFACE or 0xFF000000.toInt() || opaque == AA_CARD) MUTED
        else tint(opaque, TEXT, 0.6f)
    }

    /** Tertiary text on [fill]. */
    fun faintOn(fill: Int): Int =
        if (mutedOn(fill) == MUTED) FAINT else tint(fill or 0xFF000000.toInt(), TEXT, 0.35f)

    /** [color] with its alpha set to [alpha] (0..1). */
    fun withAlpha(color: Int, alpha: Float): Int = Color.argb(
        (alpha * 255).toInt().coerceIn(0, 255),
        Color.red(color), Color.green(color), Color.blue(color),
    )
}
