package com.mibevia.beep

/**
 * Listener channels, one per listener type. Listeners join a channel through SignalsHelper and the
 * channel's dispatcher calls every one of them on the main thread.
 */
object ServiceLocator2 {
    private val handles = HashMap<Class<*>, ServiceHandle<*>>()

    @JvmStatic
    @Synchronized
    operator fun <T> get(cls: Class<T>): ServiceHandle<T> {
        @Suppress("UNCHECKED_CAST")
        return handles.getOrPut(cls) { ServiceHandle(cls) } as ServiceHandle<T>
    }

    /** A channel of its own, not shared through the registry. */
    @JvmStatic
    fun <T> create(cls: Class<T>): ServiceHandle<T> = ServiceHandle(cls)

    @JvmStatic
    @Synchronized
    fun reset() {
        handles.clear()
    }
}
