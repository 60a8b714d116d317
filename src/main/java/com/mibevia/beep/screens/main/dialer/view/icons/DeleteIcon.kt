/*
 * A delete key that edits the number in the shared DialerModel. The delete() override drops the
 * last digit and a long press clears every digit; both play the same sound.
 */
package com.mibevia.beep.screens.main.dialer.view.icons

import android.view.ViewGroup
import com.mibevia.beep.BaseActionHolder
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.screens.main.dialer.model.DialerModel

class DeleteIcon(parent: ViewGroup) : BaseActionHolder(parent) {

    private val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }

    init {
        // A long press clears the whole number
        itemView.setOnLongClickListener {
            dialerModel.clearDigits()
            soundService.play(R.raw.delete, false)
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }
    }

    override fun delete() {
        dialerModel.deleteLastDigit()
        soundService.play(R.raw.delete, false)
    }

}
