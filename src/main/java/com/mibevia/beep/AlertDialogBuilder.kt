package com.mibevia.beep

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** AppCompat's AlertDialog.Builder, with a message given as text. */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {

    fun setMessageText(message: String): AlertDialogBuilder {
        setMessage(message)
        return this
    }

    // Keeps the type for a chain that goes on with setMessageText (CallCommand).
    override fun setTitle(titleId: Int): AlertDialogBuilder = apply { super.setTitle(titleId) }
}
