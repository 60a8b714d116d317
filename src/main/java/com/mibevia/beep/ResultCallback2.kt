package com.mibevia.beep

/** Receives the result of an asynchronous call. */
abstract class ResultCallback2<T> {
    abstract fun onResult(result: T)
}
