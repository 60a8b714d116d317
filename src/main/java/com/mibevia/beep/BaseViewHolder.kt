/*
 * Inflates the layout with the parent's context but does not attach it, because RecyclerView
 * attaches holders itself.
 */
package com.mibevia.beep

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView holder that inflates its own layout. */
open class BaseViewHolder(parent: ViewGroup, layoutRes: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {

    /**
     * T comes from the caller's expected type.
     */
    fun <T : View> findView(id: Int): T = itemView.findViewById(id)
}
