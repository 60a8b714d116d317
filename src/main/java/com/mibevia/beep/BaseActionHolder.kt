package com.mibevia.beep

import android.view.ViewGroup
import android.widget.ImageView
import com.mibevia.beep.screens.main.dialer.model.data.DialerItem
import com.mibevia.beep.screens.main.dialer.view.BaseKeyViewHolder

/** A keypad key that shows its item's icon; a tap runs [delete], the key's action. */
open class BaseActionHolder(parent: ViewGroup) : BaseKeyViewHolder(parent, R.layout.button_layout_icon) {
    private val iconView: ImageView = itemView.findViewById(R.id.keyIcon)
    private var item: DialerItem? = null

    init {
        itemView.setOnClickListener { delete() }
    }

    override fun bind(item: DialerItem) {
        this.item = item
        iconView.setImageResource(item.iconResId)
    }

    /** Runs the bound item's action (the call key); the delete key removes a digit instead. */
    open fun delete() {
        item?.action?.run()
    }
}
