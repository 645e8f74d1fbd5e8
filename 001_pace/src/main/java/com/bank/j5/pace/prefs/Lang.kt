package com.bank.j5.pace.prefs

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import java.util.Locale

/**
 * Language resolution for the app: the stored choice, or the car's language when supported,
 * with [AppLanguage.CAR] (= leave the app unwrapped) available.
 */
object Lang {
    // Languages the app ships translations for.
    private val SUPPORTED = setOf("en", "th")

    /** The stored preference, CAR for anything unrecognized. */
    fun stored(ctx: Context): AppLanguage = AppLanguage.parse(
        ctx.getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE).getString(Prefs.K_LANGUAGE, null)
    )

    /** The car's system language, read from the system resources. */
    fun carLocale(): Locale = Resources.getSystem().configuration.locales[0]

    /** True when [l]'s language is one of the supported languages. */
    fun isSupported(l: Locale): Boolean = l.language in SUPPORTED

    /** The locale the app actually shows: the explicit choice, or the car's locale when it is a
     *  supported language, else English. */
    fun resolved(ctx: Context): Locale = stored(ctx).tag?.let(Locale::forLanguageTag)
        ?: carLocale().takeIf { isSupported(it) }
        ?: Locale.ENGLISH

    /** Base context carrying the chosen locale. [AppLanguage.CAR] (tag == null) returns the
     *  base unchanged. */
    fun wrap(base: Context): Context {
        // CAR keeps the car's locale even when it is unsupported. This differs from resolved(),
        // which falls back to English.
        val tag = stored(base).tag ?: return base
        // Works on a copy, so the base context's own configuration is not changed.
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocales(LocaleList(Locale.forLanguageTag(tag)))
        return base.createConfigurationContext(cfg)
    }

    /** Endonym (own-language self-name) for a locale, first letter title-cased. */
    fun endonym(l: Locale): String =
        l.getDisplayLanguage(l).let { it.replaceFirstChar { c -> c.titlecase(l) } }

    /**
     * Compares only the language, so Thai with any region or script matches.
     */
    fun isThai(l: Locale): Boolean = l.language == "th"
}
