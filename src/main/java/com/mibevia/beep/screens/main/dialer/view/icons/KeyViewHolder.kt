/*
 * A digit key in the dialer's list. bind stores the DialerItem and shows its digit, and a tap
 * passes that digit to dial. dial vibrates, appends the digit to the shared DialerModel and plays
 * the item's sound; it is public, so a digit can also be dialed without a click.
 */
package com.mibevia.beep.screens.main.dialer.view.icons

import android.view.ViewGroup
import android.widget.TextView
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.screens.main.dialer.model.data.DialerItem
import com.mibevia.beep.screens.main.dialer.view.BaseKeyViewHolder
import com.mibevia.beep.utils.SystemUtils

open class KeyViewHolder(parent: ViewGroup) : BaseKeyViewHolder(parent, R.layout.button_layout) {

    /**
     * This is nullable because findViewById returns null when the layout has no numberText, and in
     * that case bind just skips the label.
     */
    val numberView: TextView? = itemView.findViewById(R.id.numberText)

    private val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }

    private var item: DialerItem? = null

    init {
        itemView.setOnClickListener {
            dial(item?.digit)
        }
    }

    override fun bind(item: DialerItem) {
        this.item = item
        numberView?.text = item.digit
    }

    fun dial(digit: String?) {
        SystemUtils.vibrateShort()
        dialerModel.appendDigit(digit)
        // Before any bind, item is null, so no sound plays, although appendDigit was still called
        // with a null digit.
        item?.let {
            soundService.play(it.soundResId, false)
        }
    }
}
