package com.mibevia.beep

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Application-wide globals: the application context, the main-thread handler, a background
 * executor and the flags of this run. AppInitializer sets the context when the app starts.
 */
object App {
    @JvmStatic
    lateinit var context: Context

    @JvmStatic
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    val executor: ExecutorService by lazy { Executors.newCachedThreadPool() }

    @JvmStatic
    var flags: AppFlags? = null
}
