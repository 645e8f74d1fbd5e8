package com.bank.j5.pace.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import com.bank.j5.pace.R
import java.io.File

/**
 * The typography stack behind every screen:
 *   Barlow (Latin) → Anuphan (Thai) → system.
 *
 * Anuphan is a variable font, so one file spans every weight. Typefaces are built once per face and cached.
 */
object PaceFonts {

    /** A face of the stack with its weight. */
    enum class Face(val weight: Int) { NUM_BOLD(600), NUM_MEDIUM(500), SANS(400), SANS_MEDIUM(500) }

    /**
     * Only read or written inside the synchronized typeface(), so a plain HashMap is enough.
     */
    private val cache = HashMap<Face, Typeface>()

    fun numBold(c: Context): Typeface = typeface(c, Face.NUM_BOLD)
    fun numMedium(c: Context): Typeface = typeface(c, Face.NUM_MEDIUM)
    fun sans(c: Context): Typeface = typeface(c, Face.SANS)
    fun sansMedium(c: Context): Typeface = typeface(c, Face.SANS_MEDIUM)

    /**
     * Synchronized so two first calls for the same face cannot both build it or race on the
     * HashMap.
     */
    @Synchronized
    fun typeface(c: Context, face: Face): Typeface = cache.getOrPut(face) {
        // legacy() never returns null, so every face resolves to some Typeface and is cached after
        // the first call.
        build(c, face) ?: legacy(c, face)
    }

    /**
     * Any throw while building, even an Error, becomes null, so the caller drops to legacy()
     * instead of crashing.
     */
    private fun build(c: Context, face: Face): Typeface? = runCatching {
        val primary = when (face) {
            Face.NUM_BOLD -> Font.Builder(c.resources, R.font.barlow_semibold).setWeight(600).build()
            Face.NUM_MEDIUM -> Font.Builder(c.resources, R.font.barlow_medium).setWeight(500).build()
            // Running text uses the system Roboto for Latin; only Thai is added.
            Face.SANS -> systemRoboto(400)
            Face.SANS_MEDIUM -> systemRoboto(500)
        } ?: return null

        // setWeight alone only labels the font for matching; the 'wght' variation is what makes
        // the variable Anuphan file render at that weight.
        val thai = Font.Builder(c.resources, R.font.thai_anuphan)
            .setFontVariationSettings("'wght' ${face.weight}")
            .setWeight(face.weight)
            .build()

        // Primary font first, Anuphan only claims the glyphs the primary lacks.
        Typeface.CustomFallbackBuilder(FontFamily.Builder(primary).build())
            .addCustomFallback(FontFamily.Builder(thai).build())
            // In case even Anuphan misses a codepoint, land in the system default.
            .setSystemFallback("sans-serif")
            .setStyle(FontStyle(face.weight, FontStyle.FONT_SLANT_UPRIGHT))
            .build()
    }.getOrNull()

    /** System Roboto at [weight]: the static file for that weight if readable, else the variable
     *  Roboto-Regular.ttf set to that weight. Null when neither file is readable. */
    private fun systemRoboto(weight: Int): Font? {
        // The medium file serves weight 500 and above, the regular file anything lower; for
        // example, 400 reads Roboto-Regular.ttf.
        val file = File("/system/fonts/" + if (weight >= 500) "Roboto-Medium.ttf" else "Roboto-Regular.ttf")
        if (file.canRead()) return Font.Builder(file).setWeight(weight).build()
        // Second choice is the variable file, pinned to the weight through its 'wght' axis.
        val varFile = File("/system/fonts/Roboto-Regular.ttf")
        if (varFile.canRead())
            return Font.Builder(varFile).setFontVariationSettings("'wght' $weight").setWeight(weight).build()
        return null
    }

    /** Used when the fallback chain cannot be built. */
    @Suppress("DEPRECATION")
    private fun legacy(c: Context, face: Face): Typeface = when (face) {
        // getFont throws when the resource cannot load, so each numeral face falls back to a
        // system default of similar weight.
        Face.NUM_BOLD -> runCatching { c.resources.getFont(R.font.barlow_semibold) }
            .getOrDefault(Typeface.DEFAULT_BOLD)
        Face.NUM_MEDIUM -> runCatching { c.resources.getFont(R.font.barlow_medium) }
            .getOrDefault(Typeface.DEFAULT)
        // The legacy path has no explicit Thai fallback; Thai glyphs come from whatever the system
        // family provides.
        Face.SANS -> Typeface.create("sans-serif", Typeface.NORMAL)
        Face.SANS_MEDIUM -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
}
