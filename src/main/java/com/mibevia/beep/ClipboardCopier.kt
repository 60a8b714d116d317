/*
 * copy stores the text and puts it on the clipboard, using the text as the clip's label too. show
 * reads the stored text, so it must follow copy.
 */
package com.mibevia.beep

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/** Puts a text on the clipboard; [show] confirms it to the user. */
class ClipboardCopier {
    private var text: String? = null

    fun copy(text: String?): ClipboardCopier {
        this.text = text
        val clipboard = App.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
        return this
    }

    fun show() {
        // A null text shows as "null" after the copied string.
        Toast.makeText(App.context, ResourceStrings.getString(R.string.copied) + " " + text, Toast.LENGTH_SHORT).show()
    }
}
