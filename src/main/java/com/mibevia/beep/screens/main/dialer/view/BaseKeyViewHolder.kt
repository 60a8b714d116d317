/*
 * Base for dialer key view holders. It turns off the system click sound on each key's view and
 * gives subclasses a SoundService that is looked up on first use. Subclasses implement bind for a
 * DialerItem.
 */
package com.mibevia.beep.screens.main.dialer.view

import android.view.ViewGroup
import com.mibevia.beep.BaseViewHolder
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.screens.main.dialer.model.data.DialerItem
import com.mibevia.beep.sound.SoundService

abstract class BaseKeyViewHolder(parent: ViewGroup, layoutId: Int) : BaseViewHolder(parent, layoutId) {
    private val soundServiceLazy = lazy { ServiceLocator[SoundService::class.java] }

    init {
        itemView.isSoundEffectsEnabled = false
    }

    abstract fun bind(item: DialerItem)

    val soundService: SoundService by soundServiceLazy
}
