package com.bank.j5.pace.prefs

enum class AppLanguage(val tag: String?) {
    /** The car's own language — the app is left unwrapped. */
    CAR(null),
    ENGLISH("en"),
    THAI("th");

    companion object {
        /**
         * Matches the enum name exactly and case-sensitively, not the tag. Null or unknown values
         * give CAR.
         */
        fun parse(s: String?): AppLanguage = entries.firstOrNull { it.name == s } ?: CAR
    }
}
