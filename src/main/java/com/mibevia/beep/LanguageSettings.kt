package com.mibevia.beep

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * The app language chosen in LanguagesActivity: kept in the "settings" preferences and applied to
 * the app's resources and default locale.
 */
object LanguageSettings {
    private const val KEY_LANGUAGE = "language"

    private val preferences
        get() = App.context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Stores and applies [locale]. The screens below [activity] were drawn in the old language, so
     * they are closed; the caller starts the main screen again, which comes up in the new one.
     */
    @JvmStatic
    fun save(locale: Locale, activity: Activity) {
        preferences.edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply()
        Locale.setDefault(locale)
        applyTo(App.context.resources, locale)
        applyTo(activity.resources, locale)
        activity.finishAffinity()
    }

    /** Applies the saved language, if one was chosen, when the app starts again. */
    @JvmStatic
    fun applySaved() {
        val locale = Locale.forLanguageTag(preferences.getString(KEY_LANGUAGE, null) ?: return)
        Locale.setDefault(locale)
        applyTo(App.context.resources, locale)
    }

    @Suppress("DEPRECATION")
    private fun applyTo(resources: Resources, locale: Locale) {
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
