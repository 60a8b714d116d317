package com.mibevia.beep.loading

import com.mibevia.beep.Analytics
import com.mibevia.beep.LoadCompleteNotifier
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.ImageExtractor
import com.mibevia.beep.db.UsersDB
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import java.util.concurrent.CountDownLatch

class ContactsLoader {
    private val usersDB: UsersDB by lazy { ServiceLocator.get(UsersDB::class.java) }

    /**
     * Build the users database, fill it and extract the contact images.
     */
    fun loadContacts(){
        val trace: Trace = FirebasePerformance.getInstance().newTrace("db_load").apply { start() }
        Analytics.log("db build start")
        usersDB.build()
        ServiceLocator.get(ImageExtractor::class.java).extract()
        // build and extract only queue their work: wait until the database thread has done it.
        val done = CountDownLatch(1)
        usersDB.database.read { done.countDown() }
        done.await()

        // Listeners are notified and the trace is stopped only after build, import and image
        // extraction have all returned.
        LoadCompleteNotifier.notifyLoaded()
        trace.stop()
    }
}
