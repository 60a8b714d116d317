package com.mibevia.beep

import android.view.View
import android.view.ViewGroup

/** A holder that shows one item of type T. */
abstract class BaseViewHolder2<T>(parent: ViewGroup, layoutRes: Int) : BaseViewHolder(parent, layoutRes) {

    abstract fun bind(item: T, position: Int)

    @JvmName("findViewOfId")
    fun <V : View> Int.findView(): V = itemView.findViewById(this)
}
