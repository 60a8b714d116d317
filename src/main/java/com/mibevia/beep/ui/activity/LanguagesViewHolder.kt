/*
 * Shows one language row. On tap, it saves the row's locale, starts MainActivity and finishes the
 * current activity, so the app reopens in the chosen language.
 */
package com.mibevia.beep.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.mibevia.beep.BaseViewHolder
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.LanguageSettings
import com.mibevia.beep.R
import com.mibevia.beep.screens.core.MainActivity
import com.mibevia.beep.utils.SystemUtils
import java.util.Locale

class LanguagesViewHolder(viewGroup: ViewGroup) : BaseViewHolder(viewGroup, R.layout.language_item_layout) {
    private val languageText = itemView.findViewById<TextView>(R.id.languageTextView)
    private var locale: Locale? = null

    init {
        ClickBinder.bind(itemView, "change_language") {
            // Nothing happens on tap until showLocale has set a locale.
            val selectedLocale = locale
            if (selectedLocale != null) {
                val activity = itemView.context as Activity
                LanguageSettings.save(selectedLocale, activity)
                SystemUtils.launchActivity(MainActivity::class.java)
                activity.finish()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun showLocale(locale: Locale) {
        this.locale = locale
        // For French while the default is German this reads "French ---- Französisch"; an English
        // default shows only locale.displayName.
        val displayName = locale.getDisplayName(Locale.US) + " ---- " + locale.getDisplayName(Locale.getDefault())
        languageText.text = if (isUsLocale()) locale.displayName else displayName
    }

    private fun isUsLocale(): Boolean {
        // Compares only the language, so any English default such as en_GB counts.
        return Locale.US.language == Locale.getDefault().language
    }
}
