/*
 * Displays one SettingsItem as a title with an optional icon. Taps on either view go through
 * ClickBinder to the item's listener, tagged with the item's event name.
 */
package com.mibevia.beep.settings_ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mibevia.beep.BaseViewHolder
import com.mibevia.beep.ClickBinder
import com.bumptech.glide.Glide
import com.mibevia.beep.R

class SettingsViewHolder(container: ViewGroup) : BaseViewHolder(container, R.layout.settings_item) {

    val titleView: TextView = itemView.findViewById(R.id.settingsButton)
    private val iconView: ImageView = itemView.findViewById(R.id.icon)

    fun bind(data: SettingsAdapter.SettingsItem) {
        bindIcon(data)
        titleView.setText(data.titleRes)
        ClickBinder.bindClick(titleView, data.eventName, data.listener::onClick)
        ClickBinder.bindClick(iconView, data.eventName, data.listener::onClick)
    }

    private fun bindIcon(data: SettingsAdapter.SettingsItem) {
        // Both branches set visibility because holders are recycled, and a row without an icon
        // must not keep the icon of the row drawn there before.
        if (data.iconRes == 0 || data.iconRes == -1) {
            iconView.visibility = View.GONE
        } else {
            iconView.visibility = View.VISIBLE
            Glide.with(iconView).load(data.iconRes).into(iconView)
        }
    }

}
