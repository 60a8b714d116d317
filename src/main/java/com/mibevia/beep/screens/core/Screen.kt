package com.mibevia.beep.screens.core

/** The steps of the start flow. [id] is what a saved state keeps; it never changes for a step. */
enum class Screen(val id: Int) {
    NONE(0),
    SPLASH(1),
    DEFAULT_DIALER(2),
    PERMISSIONS(3),
    PERMISSIONS_SETTINGS(4),
    SYNCHRONIZE(5),
    MAIN(6);

    companion object {
        @JvmStatic
        fun fromId(id: Int): Screen = values().firstOrNull { it.id == id } ?: NONE
    }
}
