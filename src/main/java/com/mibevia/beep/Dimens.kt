package com.mibevia.beep

object Dimens {
    @JvmStatic
    fun round(value: Float): Int = Math.round(value)

    @JvmStatic
    fun toPixels(pixels: Float): Int = Math.round(pixels)
}
