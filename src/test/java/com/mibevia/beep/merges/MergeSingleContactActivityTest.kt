/*
 * Walks the link flow end to end: it opens a profile through ContactShareCommand, fires that
 * profile's link menu item, builds the merge screen from the intent the item started, then filters
 * by search, ticks the second copy of the duplicated contact and continues. rows polls until the
 * adapter reaches an expected count, lays the list out and returns its children, so each search
 * step is checked against the rows actually shown. The final checks read the tables directly: one
 * contact of that name remains, and it holds the phones of both copies.
 */
package com.mibevia.beep.merges

import android.app.Application
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.ContactShareCommand
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.beep.users.ContactsProfileActivity
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.count
import com.mibevia.beep.TestSupport.sql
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

/** Linking a contact with others: from the profile's "link" item, search, select, merge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MergeSingleContactActivityTest {
    /**
     * A getter, so each access asks the service locator again rather than keeping an instance from
     * an earlier test.
     */
    private val db get() = ServiceLocator[UsersDB::class.java]

    @Before
    fun start() {
        TestSupport.start()
        HostProviders.install("sample-contacts.json") // Bob Stone twice
        ContactsLoader().loadContacts()
        TestSupport.drain()
    }

    @After
    fun reset() = TestSupport.reset()

    /** The list's rows as laid out on a tall screen, after the search thread, the database and the main thread are done. */
    private fun rows(list: RecyclerView, count: Int): List<View> {
        // Drains on every poll, so the count is compared again after each round of pending work.
        TestSupport.waitUntil("$count rows") { TestSupport.drain(); list.adapter!!.itemCount == count }
        TestSupport.layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun linksTheChosenContactWithOneFoundBySearch() {
        // Ordered by id, so the contact read comes from a fixed order of the two same-named rows.
        val bob = sql("select * from contacts where display_name = 'Bob Stone' order by id") { db.readContact(it)!! }
        ContactShareCommand().setContact(bob).start()
        // single fails the test if the share command started no profile screen or more than one.
        val opened = TestSupport.startedActivities().single { it.component?.className == ContactsProfileActivity::class.java.name }
        val profile = Robolectric.buildActivity(ContactsProfileActivity::class.java, opened).setup().get()
        TestSupport.drain()
        profile.findViewById<Toolbar>(R.id.profileToolbar).menu.performIdentifierAction(R.id.link, 0)
        val intent = TestSupport.startedActivities().single { it.component?.className == MergeSingleContactActivity::class.java.name }
        val activity = Robolectric.buildActivity(MergeSingleContactActivity::class.java, intent).setup().get()
        TestSupport.drain()

        val search = activity.findViewById<Toolbar>(R.id.userToolbar).menu.findItem(R.id.searchAction).actionView as SearchView
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Waits for the first full load so the unfiltered count is known before any query is
        // typed.
        TestSupport.waitUntil("the contacts") { TestSupport.drain(); list.adapter!!.itemCount > 0 }
        val all = list.adapter!!.itemCount
        // The list follows the box as it is typed, and an emptied box shows every contact again.
        search.setQuery("Carla", false)
        // The list is looked up again for each check, so the count reflects the list after that
        // query.
        assertEquals(1, rows(activity.findViewById(R.id.list), 1).size)
        search.setQuery("", false)
        assertEquals(all, rows(activity.findViewById(R.id.list), all).size)
        search.setQuery("Bob", true)
        val rows = rows(activity.findViewById(R.id.list), 2)
        assertEquals(listOf("Bob Stone", "Bob Stone"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() })
        // The contact being linked arrives already checked; the other copy has to be ticked by
        // hand.
        assertEquals(1, rows.count { it.findViewById<CheckBox>(R.id.statusBox).isChecked }) // the chosen contact
        rows.single { !it.findViewById<CheckBox>(R.id.statusBox).isChecked }.findViewById<View>(R.id.statusBox).performClick()

        activity.findViewById<View>(R.id.continueButton).performClick()
        TestSupport.drain()
        assertTrue(activity.isFinishing)
        assertEquals(1, count("select count(*) from contacts where display_name = 'Bob Stone'"))
        // Phones are counted under the first contact's id, so the merge keeps that id and moves
        // the other copy's numbers onto it, three in all from the sample.
        assertEquals(3, count("select count(*) from phones where contacts_id = ${bob.id}")) // both contacts' numbers
    }
}
