/*
 * Gives each DialerItem a view type equal to the ordinal of its Type, and onCreateViewHolder turns
 * that number back into the Type to choose the holder class. Binding then passes the item at that
 * position to the holder. Because the view type is the ordinal, every Type needs its own branch in
 * the when.
 */
package com.mibevia.beep

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.screens.main.dialer.model.data.DialerItem
import com.mibevia.beep.screens.main.dialer.view.BaseKeyViewHolder
import com.mibevia.beep.screens.main.dialer.view.icons.CopyIcon
import com.mibevia.beep.screens.main.dialer.view.icons.DeleteIcon
import com.mibevia.beep.screens.main.dialer.view.icons.KeyViewHolder
import com.mibevia.beep.screens.main.dialer.view.icons.PasteIcon

/** The keypad's keys, each type with its holder; the list is KeyboardViewController's own. */
class DialerAdapter(private val items: ArrayList<DialerItem>) : RecyclerView.Adapter<BaseKeyViewHolder>() {

    override fun getItemCount(): Int = items.size

    /**
     * For a DIGIT item, the view type is DialerItem.Type.DIGIT.ordinal, which onCreateViewHolder
     * maps back to a KeyViewHolder.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseKeyViewHolder {
        return when (DialerItem.Type.values()[viewType]) {
            DialerItem.Type.DELETE -> DeleteIcon(parent)
            DialerItem.Type.COPY -> CopyIcon(parent)
            DialerItem.Type.PASTE -> PasteIcon(parent)
            DialerItem.Type.ICON -> BaseActionHolder(parent)
            // The 0 key also types its letters ("+") on a long press.
            DialerItem.Type.ZERO -> KeyViewHolder(parent).also { holder ->
                holder.itemView.setOnLongClickListener {
                    // The position is read when the key is pressed, not when the holder is made,
                    // because a recycled holder can later show another item.
                    holder.dial(items[holder.bindingAdapterPosition].letters)
                    true
                }
            }
            DialerItem.Type.DIGIT -> KeyViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: BaseKeyViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
