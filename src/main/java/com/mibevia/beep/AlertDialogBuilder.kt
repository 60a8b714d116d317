package com.mibevia.beep

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** AppCompat's AlertDialog.Builder, with a message given as text. */
class AlertDialogBuilder(context: Context) : AlertDialog.Builder(context) {

    fun setMessageText(message: String): AlertDialogBuilder {
        setMessage(message)
        return this
    }

    override fun setTitle(titleId: Int): AlertDialogBuilder = apply { super.setTitle(titleId) }
    override fun setTitle(title: CharSequence?): AlertDialogBuilder = apply { super.setTitle(title) }
    override fun setMessage(messageId: Int): AlertDialogBuilder = apply { super.setMessage(messageId) }
    override fun setMessage(message: CharSequence?): AlertDialogBuilder = apply { super.setMessage(message) }
    override fun setView(view: android.view.View?): AlertDialogBuilder = apply { super.setView(view) }
    override fun setCancelable(cancelable: Boolean): AlertDialogBuilder = apply { super.setCancelable(cancelable) }
    override fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setPositiveButton(textId, listener) }
    override fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?): AlertDialogBuilder =
        apply { super.setNegativeButton(textId, listener) }
    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): AlertDialogBuilder =
        apply { super.setOnCancelListener(listener) }
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): AlertDialogBuilder =
        apply { super.setOnDismissListener(listener) }
}
