package com.mibevia.beep.screens.main.dialer.model.data

/** One cell of the keypad grid: a digit key, or the delete, copy, paste or call key. */
class DialerItem {
    enum class Type { DIGIT, DELETE, COPY, PASTE, ICON, ZERO }

    var type: Type = Type.DIGIT
    var digit: String? = null
    var letters: String = ""
    var soundResId: Int = -1
    var iconResId: Int = 0
    var action: Runnable? = null
}
