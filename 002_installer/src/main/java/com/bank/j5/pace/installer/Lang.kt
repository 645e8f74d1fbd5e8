/*
 * Keeps an "en"/"th" choice under a key in the "installer" preferences. A missing key means follow
 * the phone's locale, where Thai maps to "th" and everything else to "en". apply pushes the
 * resulting language into a context's resource configuration.
 */
package com.bank.j5.pace.installer

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

/** Installer-owned choice: en / th only, lives solely in installer prefs. */
internal object Lang {
    private const val KEY = "language"

    /**
     * Reads the device configuration, which apply does not change.
     */
    fun phoneLocale(): Locale = Resources.getSystem().configuration.locales[0]

    private fun follow(l: Locale): String =
        if (l.language == "th") "th" else "en"

    fun current(ctx: Context): String =
        ctx.getSharedPreferences("installer", Context.MODE_PRIVATE).getString(KEY, null)
            ?: follow(phoneLocale())

    fun pick(ctx: Context, tag: String) {
        val p = ctx.getSharedPreferences("installer", Context.MODE_PRIVATE).edit()
        // Storing only a choice that differs keeps following the phone. For example, on a Thai
        // phone, picking "th" removes the key and picking "en" stores it.
        if (tag == follow(phoneLocale())) p.remove(KEY) else p.putString(KEY, tag)
        p.apply()
    }

    /** Applies the chosen locale to the context's resources. */
    fun apply(ctx: Context) {
        val res = ctx.resources
        val cfg = Configuration(res.configuration)
        cfg.setLocales(LocaleList(Locale.forLanguageTag(current(ctx))))
        // Only lookups made after this call use the new locale. Views that already hold text keep
        // their old strings.
        res.updateConfiguration(cfg, res.displayMetrics)
    }

    /**
     * Each language name is written in that language, whatever the current locale.
     */
    fun endonym(tag: String) = if (tag == "th") "ไทย" else "English"
}
