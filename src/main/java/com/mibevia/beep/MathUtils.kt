package com.mibevia.beep

object MathUtils {
    @JvmStatic
    fun min(a: Float, b: Float): Float = Math.min(a, b)

    @JvmStatic
    fun max(a: Float, b: Float): Float = Math.max(a, b)
}
