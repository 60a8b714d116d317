package com.mibevia.beep.ui.activity

import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.BaseActivity2
import com.mibevia.beep.R
import java.util.Locale

/**
 * The language list that Settings' "change language" opens: one LanguagesViewHolder row per
 * language the device knows; a row saves its language and restarts the main screen.
 */
class LanguagesActivity : BaseActivity2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.languages_activity)
        val list = findViewById<RecyclerView>(R.id.languagesList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = LanguagesAdapter(languages())
    }

    /** Each language once (without a country), sorted by its English name. */
    private fun languages(): List<Locale> = Locale.getAvailableLocales()
        .filter { it.language.isNotEmpty() }
        .map { Locale(it.language) }
        .distinct()
        .sortedBy { it.getDisplayName(Locale.US) }

    private class LanguagesAdapter(private val locales: List<Locale>) :
        RecyclerView.Adapter<LanguagesViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LanguagesViewHolder(parent)

        override fun onBindViewHolder(holder: LanguagesViewHolder, position: Int) {
            holder.showLocale(locales[position])
        }

        override fun getItemCount() = locales.size
    }
}
