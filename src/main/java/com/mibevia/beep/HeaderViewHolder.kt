package com.mibevia.beep

import android.view.ViewGroup
import android.widget.TextView
import com.mibevia.beep.users.main.UserViewHolder

/** A header row of a contacts list (item type 1): shows only its title. */
class HeaderViewHolder(parent: ViewGroup) : UserViewHolder(parent, R.layout.separator_layout) {
    private val titleView: TextView = itemView.findViewById(R.id.separator_text)

    override fun bind(data: ContactEntity, position: Int) {
        titleView.text = data.name
    }
}
