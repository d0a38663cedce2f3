package com.quavidex.santoriu.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** The app's language: "en", "fil" (values-fil) or "id" (values-in), through AppCompat's per-app locales. */
object LocaleHelper {
    fun set(code: String) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code))
    }
}
