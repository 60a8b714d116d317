package com.mibevia.beep

/** The notifications list must be read again (SyncService finished a sync). */
fun interface ReloadSignal {
    fun reload()
}
