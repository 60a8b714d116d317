/*
 * Merges two same-named contacts directly through UsersDB, then opens the unmerge screen for the
 * result and checks that one press splits them back exactly. bobs is the yardstick: each row with
 * that name reduced to its phone, its email count and its call count, compared before the merge,
 * after it and after the split. The merged contact is set as ContactInfoModel's active user before
 * the screen is built, and the screen then lists the one contact merged into it.
 */
package com.mibevia.beep.merges

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.DuplicateContact
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.beep.users.model.ContactInfoModel
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.await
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnmergeContactsActivityTest {
    private val usersDB get() = ServiceLocator[UsersDB::class.java]

    @Before
    fun start() {
        TestSupport.start()
        // Bob Stone twice (duplicates by name), each with a number and a call of his own.
        HostProviders.install("""{"contacts": [{"name": "Bob Stone", "phones": ["+1 650-555-0102"]},
            {"name": "Bob Stone", "phones": ["+1 650-555-0112"], "emails": ["bob@example.com"]}],
            "calls": [{"number": "+16505550102"}, {"number": "+16505550112"}, {"number": "+16505550112"}]}""")
        ContactsLoader().loadContacts()
    }

    @After
    fun reset() = TestSupport.reset()

    /** Each Bob Stone contact as "phone_number email-count calls-count". */
    private fun bobs(): List<String> = TestSupport.sql("select c.phone_number, (select count(*) from emails where contacts_id = c.id)," +
        " (select count(*) from calls_2 where contacts_id = c.id) from contacts c where display_name = 'Bob Stone' order by id") {
        val rows = ArrayList<String>()
        // Each row becomes phone, email count and call count joined by spaces; one number with no
        // email and one call reads as that number followed by 0 1.
        while (it.moveToNext()) rows.add("${it.getString(0)} ${it.getInt(1)} ${it.getInt(2)}")
        rows
    }

    @Test
    fun mergedContactIsListedAndSplitOff() {
        val before = bobs()
        // The second copy holds the only email and two of the three calls.
        assertEquals(listOf("+16505550102 0 1", "+16505550112 1 2"), before)
        val duplicates = await<ArrayList<DuplicateContact>> { usersDB.cleanupBlocked(false, false, true, it) }
        // The duplicates found are merged as returned, with no screen involved.
        await<Void?> { usersDB.mergeDuplicatesAsync(duplicates, it) }
        // One row is left with the first phone and the sums of both copies: 0 + 1 emails and 1 + 2
        // calls.
        assertEquals(listOf("+16505550102 1 3"), bobs())
        ServiceLocator[ContactInfoModel::class.java].setActiveUser(duplicates[0].contact)

        val activity = Robolectric.buildActivity(UnmergeContactsActivity::class.java).setup().get()
        TestSupport.drain()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        assertEquals(1, list.adapter!!.itemCount)
        TestSupport.layOut(list)
        assertEquals("Bob Stone", list.getChildAt(0).findViewById<TextView>(R.id.name).text.toString())

        activity.findViewById<View>(R.id.unmergeButton).performClick()
        TestSupport.drain()
        assertTrue(activity.isFinishing)
        // The split restores each copy's own phone, email and calls, so the rows equal those taken
        // before the merge.
        assertEquals(before, bobs())
    }
}
