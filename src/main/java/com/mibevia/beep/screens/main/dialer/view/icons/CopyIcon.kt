/*
 * A text key on the dialer that copies the number held in the shared DialerModel to the clipboard
 * when tapped. The label is set once in init, and the click handler reads dialedNumber at tap
 * time, so it copies the number as it stands then. bind is empty because the key shows no per-item
 * data.
 */
package com.mibevia.beep.screens.main.dialer.view.icons

import android.text.TextUtils
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.mibevia.beep.App
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ClipboardCopier
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.screens.main.dialer.model.data.DialerItem
import com.mibevia.beep.screens.main.dialer.view.BaseKeyViewHolder

class CopyIcon(parent: ViewGroup) : BaseKeyViewHolder(parent, R.layout.button_layout_text) {
    /**
     * The lazy delegate looks the model up on first use rather than during construction.
     */
    val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }

    init {
        itemView.findViewById<TextView>(R.id.iconText).text = ResourceStrings.getString(R.string.copy)
        ClickBinder.bind(itemView, "copy") {
            // A null or empty number shows a hint instead of copying, and no sound is played.
            if (TextUtils.isEmpty(dialerModel.dialedNumber)) {
                Toast.makeText(App.context, R.string.enter_number_to_copy, Toast.LENGTH_SHORT).show()
            } else {
                ClipboardCopier().copy(dialerModel.dialedNumber).show()
                soundService.play(R.raw.copy, false)
            }
        }
    }

    override fun bind(item: DialerItem) {
    }
}
