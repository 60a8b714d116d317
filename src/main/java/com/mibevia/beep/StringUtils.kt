package com.mibevia.beep

object StringUtils {
    /** True for null, empty or whitespace-only text. */
    @JvmStatic
    fun isBlank(text: String?): Boolean = text.isNullOrBlank()
}
