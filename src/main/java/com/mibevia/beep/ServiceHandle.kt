/*
 * Sends one call to a set of listeners. For an interface channel, each call on the dispatcher
 * reaches every listener added through add, in the order they were added. For a class channel, the
 * dispatcher is the locator's shared instance and the listener list plays no part.
 */
package com.mibevia.beep

import android.os.Looper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A listener channel. For an interface, [dispatcher] is a proxy that hands each call to every
 * registered listener on the main thread (at once when called there, else posted). For a class,
 * it is that class's app-wide instance.
 */
class ServiceHandle<T>(private val cls: Class<T>) {
    /**
     * Copy-on-write, so a listener that adds or removes listeners while a call is being delivered
     * does not change the pass already running; addIfAbsent keeps each listener in the list only
     * once.
     */
    private val listeners = CopyOnWriteArrayList<T>()

    var config: Any? = null

    @Suppress("UNCHECKED_CAST")
    val dispatcher: T by lazy {
        if (cls.isInterface) {
            Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
                if (method.declaringClass == Any::class.java) {
                    return@newProxyInstance when (method.name) {
                        "equals" -> proxy === args?.get(0)
                        "hashCode" -> System.identityHashCode(proxy)
                        else -> "Dispatcher(${cls.simpleName})"
                    }
                }
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    deliver(method, args)
                } else {
                    App.handler.post { deliver(method, args) }
                }
                // The caller never gets a listener's result; a primitive return type needs a zero,
                // because the proxy may not return null for it.
                defaultValue(method.returnType)
            } as T
        } else {
            ServiceLocator.get(cls)
        }
    }

    private fun deliver(method: java.lang.reflect.Method, args: Array<Any?>?) {
        for (listener in listeners) {
            try {
                method.invoke(listener, *(args ?: emptyArray()))
            } catch (e: java.lang.reflect.InvocationTargetException) {
                // The listener's own exception is rethrown unwrapped, and the listeners after it
                // get no call for that dispatch.
                throw e.targetException
            }
        }
    }

    private fun defaultValue(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        else -> null
    }

    fun hasListeners(): Boolean = listeners.isNotEmpty()

    fun add(listener: T) {
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: T) {
        listeners.remove(listener)
    }
}
