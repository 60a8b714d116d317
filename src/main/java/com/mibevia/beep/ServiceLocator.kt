package com.mibevia.beep

/**
 * One instance per class for the whole app, created on first use with its no-argument
 * constructor (a Kotlin object gives its INSTANCE).
 */
object ServiceLocator {
    private val instances = HashMap<Class<*>, Any>()

    @JvmStatic
    @Synchronized
    operator fun <T> get(cls: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return instances.getOrPut(cls) { create(cls) } as T
    }

    private fun create(cls: Class<*>): Any {
        val objectInstance = try {
            cls.getDeclaredField("INSTANCE").get(null)
        } catch (e: NoSuchFieldException) {
            null
        }
        return objectInstance ?: cls.getDeclaredConstructor().let {
            it.isAccessible = true
            it.newInstance()
        }
    }

    /** Drops every instance: a new application starts with new singletons. */
    @JvmStatic
    @Synchronized
    fun reset() {
        instances.clear()
    }
}
