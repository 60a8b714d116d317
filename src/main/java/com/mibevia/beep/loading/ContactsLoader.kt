package com.mibevia.beep.loading

import com.mibevia.beep.Analytics
import com.mibevia.beep.LoadCompleteNotifier
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.ImageExtractor
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.jo
import com.google.firebase.perf.metrics.Trace

class ContactsLoader {
    private val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }

    /**
     * Build the users database, fill it and extract the contact images.
     */
    fun loadContacts(){
        val trace: Trace = jo.f("db_load")
        Analytics.log("db build start")
        usersDB.build()
        usersDB.importContacts()
        ServiceLocator.get(ImageExtractor::class.java).extract()

        // Listeners are notified and the trace is stopped only after build, import and image
        // extraction have all returned.
        LoadCompleteNotifier.notifyLoaded()
        trace.stop()
    }
}
