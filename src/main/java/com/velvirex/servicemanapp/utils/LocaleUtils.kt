/*
 * Stores the chosen language code in the app_prefs SharedPreferences and builds a Context whose
 * configuration uses that locale. setLocale only saves the code and sets the JVM default.
 * Resources switch language only when an activity wraps its base context with applyLocale.
 */
package com.velvirex.servicemanapp.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app's language ("en" or "bn"), kept in app_prefs and applied to each activity's context. */
object LocaleUtils {
    private const val PREFS = "app_prefs"
    private const val KEY = "language"

    /**
     * Falls back to "en" when nothing has been saved.
     */
    @JvmStatic
    fun getSavedLanguage(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "en") ?: "en"

    @JvmStatic
    fun setLocale(context: Context, lang: String) {
        // commit writes synchronously, so an applyLocale call made right after, for example on an
        // activity restart, already reads the new code.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lang).commit()
        Locale.setDefault(Locale(lang))
    }

    /**
     * Unlike getSavedLanguage, this returns the context unchanged when no language has been saved,
     * rather than applying "en".
     */
    @JvmStatic
    fun applyLocale(context: Context): Context {
        // none saved: the system's language
        val lang = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return context
        val locale = Locale(lang)
        Locale.setDefault(locale)
        // The configuration is copied, so the original context's resources keep their own locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // createConfigurationContext returns a new context, and only resources loaded through it
        // use the locale.
        return context.createConfigurationContext(config)
    }
}
