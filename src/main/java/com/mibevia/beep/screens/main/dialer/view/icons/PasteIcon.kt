/*
 * A text key that replaces the dialer's number with plain text from the system clipboard. paste()
 * plays its sound first and then checks the primary clip's description for a text/plain MIME type.
 * It reads the first item's text or, failing that, the path of its URI, and writes the result to
 * the shared DialerModel's dialedNumber. Every failure path shows a toast and leaves the number
 * unchanged.
 */
package com.mibevia.beep.screens.main.dialer.view.icons

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.mibevia.beep.App
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.screens.main.dialer.model.data.DialerItem
import com.mibevia.beep.screens.main.dialer.view.BaseKeyViewHolder

class PasteIcon(parent: ViewGroup) : BaseKeyViewHolder(parent, R.layout.button_layout_text) {

    private val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }

    /**
     * The service is fetched through the application context on first use, which is the first
     * paste.
     */
    val clipboard by lazy { App.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager }

    init {
        itemView.findViewById<TextView>(R.id.iconText).text = ResourceStrings.getString(R.string.paste)
        ClickBinder.bind(itemView, "paste") {
            paste()
        }
    }

    private fun paste() {
        // The sound plays on every tap, including taps that end with an error toast.
        soundService.play(R.raw.paste, false)
        val description = clipboard.getPrimaryClipDescription()
        val primaryClip = clipboard.getPrimaryClip()
        // All four checks must pass; otherwise control falls through to the no-text toast at the
        // end.
        if (clipboard.hasPrimaryClip() && description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) && primaryClip != null) {
            val item = primaryClip.getItemAt(0)
            var pasteData: CharSequence? = if (item != null) item.getText() else null
            if (pasteData == null) {
                // Fall back to the path of a copied URI
                val uri: Uri? = if (item != null) item.getUri() else null
                if (uri != null) {
                    pasteData = uri.getPath()
                }
            }
            if (pasteData == null) {
                Toast.makeText(App.context, R.string.fail_reading_clipboard, Toast.LENGTH_SHORT).show()
            } else if (pasteData.length == 0) {
                Toast.makeText(App.context, R.string.clipboard_is_empty, Toast.LENGTH_SHORT).show()
            } else {
                dialerModel.dialedNumber = pasteData.toString()
            }
            // Returning here keeps the no-text toast from also showing after a clip has been
            // handled.
            return
        }

        Toast.makeText(App.context, R.string.no_text_found_in_clipboard, Toast.LENGTH_SHORT).show()
    }

    override fun bind(item: DialerItem) {
    }
}
