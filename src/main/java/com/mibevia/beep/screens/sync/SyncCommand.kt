package com.mibevia.beep.screens.sync

import android.content.Context
import com.mibevia.beep.App
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SyncState
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.beep.remote_config.RemoteConfig

class SyncCommand {
    private var onComplete: Runnable? = null
    private val contactsPrefs = App.context.getSharedPreferences("contacts", Context.MODE_PRIVATE)
    private val syncState = SyncState("Synced5", contactsPrefs)
    private val remoteConfigLazy = lazy { ServiceLocator.get(RemoteConfig::class.java) }
    private val remoteConfig by remoteConfigLazy

    fun syncBlocking(): Boolean = sync(true)

    private fun loadContacts() {
        ContactsLoader().loadContacts()
        // Marked only after loading returns, so a throwing load is retried on the next sync.
        syncState.markSynced()
    }

    fun setOnComplete(onComplete: Runnable?): SyncCommand {
        this.onComplete = onComplete
        return this
    }


    /**
     *
     * @param blocking when true, pending work moves to a background thread and onComplete runs on
     * the calling thread; otherwise contacts load here and onComplete is posted to the handler
     * @return true if contacts were loaded, a background sync was started, or remote config is not activated yet
     */
    private fun sync(blocking: Boolean): Boolean {
        // In blocking mode, unsynced contacts hand the whole sync to the "sync" thread and return
        // true at once. onComplete then follows the non-blocking path on that thread.
        val loadedContacts = if (!syncState.isSynced) {
            if (blocking) {
                loadContactsAsync()
                return true
            } else {
                loadContacts()
                true
            }
        } else false

        // The background sync(false) skips loading because contacts are now synced. It waits for
        // activation before running onComplete.
        if (!remoteConfig.isActivated) {
            if (blocking) {
                loadContactsAsync()
            } else {
                awaitRemoteConfig(onComplete)
            }
            return true
        } else {
            onComplete?.let {
                if (blocking) {
                    it.run();
                } else {
                    App.handler.post(it)
                }
            }
        }
        // True only if contacts were loaded during this non-blocking call.
        return loadedContacts
    }

    private fun loadContactsAsync() {
        Thread({ sync(false) }, "sync").start()
    }

    private fun awaitRemoteConfig(runnable: Runnable?) {
        val remoteConfig = ServiceLocator.get(RemoteConfig::class.java)
        remoteConfig.whenActivated(Runnable { runnable?.run() })
    }
}
