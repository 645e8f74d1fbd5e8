/*
 * Builds one Typeface per Face and caches it for the life of the process. On API 29 and later, get
 * first tries chain, which puts a primary font (bundled Barlow resources or a Roboto file from the
 * system fonts directory) first, then a Thai font as a custom fallback, then system sans-serif. If
 * chain returns null or throws, legacy supplies a plain resource font or a named system family.
 */
package com.bank.j5.pace.installer

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.os.Build
import java.io.File
import java.util.HashMap

/**
 * Builds typefaces with a Thai font chained as a custom fallback behind the
 * primary face, falling back to resource or system fonts on older platforms.
 */
internal object Fonts {
    /**
     * Each weight is used both as the Thai font's 'wght' variation value and as the typeface style
     * weight; for example, SANS_MEDIUM yields 500.
     */
    enum class Face(val weight: Int) {
        NUM_BOLD(600), NUM_MEDIUM(500), SANS(400), SANS_MEDIUM(500)
    }

    /**
     * Never cleared, so each face is built once, with whichever Context first asks for it.
     */
    private val cache = HashMap<Face, Typeface>()

    fun numBold(c: Context) = get(c, Face.NUM_BOLD)

    fun numMedium(c: Context) = get(c, Face.NUM_MEDIUM)

    fun sans(c: Context) = get(c, Face.SANS)

    fun sansMedium(c: Context) = get(c, Face.SANS_MEDIUM)

    /**
     * Synchronized so that concurrent first calls cannot race on the plain HashMap or build the
     * same face twice.
     */
    @Synchronized
    fun get(c: Context, face: Face): Typeface =
        cache.getOrPut(face) { (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) chain(c, face) else null) ?: legacy(c, face) }

    private fun chain(c: Context, face: Face): Typeface? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // Any exception from a builder, such as an unreadable resource or file, becomes null, so
        // get falls back to legacy.
        return runCatching {
            val primary = when (face) {
                Face.NUM_BOLD -> Font.Builder(c.resources, R.font.barlow_semibold)
                    .setWeight(600)
                    .build()
                Face.NUM_MEDIUM -> Font.Builder(c.resources, R.font.barlow_medium)
                    .setWeight(500)
                    .build()
                Face.SANS -> systemRoboto(400)
                Face.SANS_MEDIUM -> systemRoboto(500)
            } ?: return null
            val thai = Font.Builder(c.resources, R.font.thai_anuphan)
                .setFontVariationSettings("'wght' ${face.weight}")
                .setWeight(face.weight)
                .build()
            // Glyph lookup order is primary, then Thai, then system sans-serif for characters
            // neither covers.
            Typeface.CustomFallbackBuilder(FontFamily.Builder(primary).build())
                .addCustomFallback(FontFamily.Builder(thai).build())
                .setSystemFallback("sans-serif")
                .setStyle(FontStyle(face.weight, FontStyle.FONT_SLANT_UPRIGHT))
                .build()
        }.getOrNull()
    }

    private fun systemRoboto(weight: Int): Font? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val regular = File("/system/fonts/Roboto-Regular.ttf")
        val medium = File("/system/fonts/Roboto-Medium.ttf")
        return runCatching {
            // The medium file is used only for weights of at least 500 when it is readable and
            // under 400,000 bytes. Otherwise the regular file gets a 'wght' variation at the
            // requested weight; for example, SANS_MEDIUM with an oversized medium file becomes
            // regular at 'wght' 500.
            if (weight >= 500 && medium.canRead() && medium.length() < 400_000L) return@runCatching Font.Builder(medium)
                .setWeight(weight)
                .build()
            if (regular.canRead()) {
                Font.Builder(regular)
                    .setFontVariationSettings("'wght' $weight")
                    .setWeight(weight)
                    .build()
            } else {
                null
            }
        }.getOrNull()
    }

    /**
     * Numeric faces fall back to DEFAULT_BOLD or DEFAULT if resource loading throws. Sans faces
     * use family names and carry no Thai fallback.
     */
    private fun legacy(c: Context, face: Face): Typeface = when (face) {
        Face.NUM_BOLD -> runCatching { c.resources.getFont(R.font.barlow_semibold) }.getOrDefault(Typeface.DEFAULT_BOLD)
        Face.NUM_MEDIUM -> runCatching { c.resources.getFont(R.font.barlow_medium) }.getOrDefault(Typeface.DEFAULT)
        Face.SANS -> Typeface.create("sans-serif", Typeface.NORMAL)
        Face.SANS_MEDIUM -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
}
