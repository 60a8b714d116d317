/*
 * Renders section header rows using separator_layout, showing the row's name in separator_text,
 * whose TextView is looked up once on first bind. NotificationsAdapter uses it for TITLE_ITEM
 * rows.
 */
package com.mibevia.beep.screens.main.users.notifications

import android.view.ViewGroup
import android.widget.TextView
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.R
import com.mibevia.beep.users.main.UserViewHolder

class TitleViewHolder(viewGroup: ViewGroup):UserViewHolder(viewGroup, R.layout.separator_layout) {
    private val separatorTextLazy = lazy { findView(R.id.separator_text) as TextView }

    private val separatorText: TextView get() = separatorTextLazy.value

    override fun bind(data: ContactEntity, position: Int) {
        separatorText.text = data.name
    }
}
