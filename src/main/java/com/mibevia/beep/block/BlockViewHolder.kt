/*
 * Binds one blocked-entry row: it shows the entry's text and an icon chosen by its type, and
 * forwards the row's button click to the adapter. The click handler is set once per holder and
 * reads boundData, which bind replaces whenever the holder shows another item. A click therefore
 * acts on the item currently shown, and before the first bind it does nothing.
 */
package com.mibevia.beep.block

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.mibevia.beep.BaseViewHolder2
import com.mibevia.beep.BlockItem
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.R

class BlockViewHolder(blockAdapter: BlockAdapter, viewGroup: ViewGroup) :
    BaseViewHolder2<BlockItem>(viewGroup, R.layout.block_item) {

    val iconView: ImageView?
    val dataView: TextView?

    var boundData: BlockItem? = null

    init {
        iconView = findView(R.id.blockIcon)
        dataView = findView(R.id.blockData)
        ClickBinder.bind(findView(R.id.blockButton), "blockButton") {
            boundData?.run {
                blockAdapter.onBlockClicked(this)
            }
        }
    }

    override fun bind(data: BlockItem, position: Int) {
        boundData = data
        itemView.visibility = View.VISIBLE
        dataView?.text = data.data
        iconView?.setImageResource(
            when (data.type) {
                1 -> R.drawable.person
                2 -> R.drawable.person_outline
                else -> R.drawable.ambrela
            }
        )
    }
}
