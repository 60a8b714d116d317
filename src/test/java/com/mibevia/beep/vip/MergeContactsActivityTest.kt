package com.mibevia.beep.vip

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.beep.merges.MergeContactsActivity
import com.mibevia.host.HostProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MergeContactsActivityTest {
    @Before
    fun start() {
        VipTestSupport.start()
        HostProviders.install("sample-contacts.json") // Bob Stone twice, sharing a number
        ContactsLoader().loadContacts()
    }

    @After
    fun reset() = VipTestSupport.reset()

    private fun contactCount(): Int {
        val done = CountDownLatch(1)
        var count = -1
        ServiceLocator[UsersDB::class.java].loadSummary(object : ResultCallback2<UsersDB.ContactIndex>() {
            override fun onResult(result: UsersDB.ContactIndex) {
                count = result.count
                result.cursor?.close()
                done.countDown()
            }
        })
        done.await(10, TimeUnit.SECONDS)
        return count
    }

    @Test
    fun duplicatesAreListedAndMerged() {
        val before = contactCount()
        val activity = Robolectric.buildActivity(MergeContactsActivity::class.java).setup().get()
        VipTestSupport.drain()
        assertEquals("Found 2 duplicates", activity.findViewById<TextView>(R.id.loadingTitle).text.toString())
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)

        activity.findViewById<View>(R.id.continueButton).performClick()
        VipTestSupport.drain()
        assertTrue(activity.isFinishing)
        assertEquals(before - 1, contactCount())
    }
}
