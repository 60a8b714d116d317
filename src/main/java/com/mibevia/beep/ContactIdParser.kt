package com.mibevia.beep

/** Reads a row id written as text; -1 when the text is not a number. */
object ContactIdParser {
    fun parse(text: String): Long = text.trim().toLongOrNull() ?: -1L
}
