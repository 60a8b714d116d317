package com.mibevia.beep

/** The app's strings and colours, without a Context at hand. */
object ResourceStrings {
    @JvmStatic
    fun getString(id: Int): String = App.context.getString(id)

    @JvmStatic
    fun getColor(id: Int): Int = App.context.getColor(id)
}
