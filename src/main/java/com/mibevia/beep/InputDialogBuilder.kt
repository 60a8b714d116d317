package com.mibevia.beep

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * A dialog with one text field. The positive button hands the typed text to the input callback
 * and closes the dialog; an empty (or blank) field is refused: the dialog stays open and the field
 * shows an error.
 */
class InputDialogBuilder(activity: Activity) : AlertDialog.Builder(activity) {
    private val inputView = EditText(activity)
    private var onInput: ((String) -> Unit)? = null

    init {
        setView(inputView)
    }

    /** buttonRes labels the positive button, hintRes is the field's hint. */
    fun setInput(buttonRes: Int, hintRes: Int, onInput: (String) -> Unit): InputDialogBuilder {
        inputView.setHint(hintRes)
        this.onInput = onInput
        setPositiveButton(buttonRes, null)
        return this
    }

    fun setInputType(inputType: Int): InputDialogBuilder {
        inputView.inputType = inputType
        return this
    }

    fun setText(text: String?): InputDialogBuilder {
        inputView.setText(text)
        return this
    }

    override fun show(): AlertDialog {
        val dialog = super.show()
        // Set after show, so that a refused input does not close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            val text = inputView.text.toString()
            if (text.isBlank()) {
                inputView.error = ResourceStrings.getString(R.string.field_is_empty)
                return@setOnClickListener
            }
            dialog.dismiss()
            onInput?.invoke(text)
        }
        return dialog
    }
}
