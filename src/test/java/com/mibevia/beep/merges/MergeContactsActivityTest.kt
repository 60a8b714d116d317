/*
 * Drives the duplicate-merge screen under Robolectric over a sample address book in which one
 * contact appears twice with a shared number, and compares the stored contact count before and
 * after. Each test takes the count first, builds the activity, drains pending work so the
 * duplicate search has answered, then presses continue or one of the fetch options. The setup
 * order matters: the providers are installed before the loader copies their contacts into the app
 * database, which both the screen and contactCount read.
 */
package com.mibevia.beep.merges

import android.app.Application
import android.view.View
import android.widget.TextView
import com.mibevia.beep.SelectableContactViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.host.HostProviders
import com.mibevia.beep.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MergeContactsActivityTest {
    @Before
    fun start() {
        TestSupport.start()
        HostProviders.install("sample-contacts.json") // Bob Stone twice, sharing a number
        ContactsLoader().loadContacts()
    }

    @After
    fun reset() = TestSupport.reset()

    /**
     * Awaits the summary index, closes its cursor so none is left open between calls, and returns
     * the row count; merging the pair lowers it by exactly one.
     */
    private fun contactCount(): Int =
        TestSupport.await<UsersDB.ContactIndex> { ServiceLocator[UsersDB::class.java].loadSummary(it) }.let { it.cursor?.close(); it.count }

    @Test
    fun duplicatesAreListedAndMerged() {
        val before = contactCount()
        val activity = Robolectric.buildActivity(MergeContactsActivity::class.java).setup().get()
        TestSupport.drain()
        assertEquals("Found 2 duplicates", activity.findViewById<TextView>(R.id.loadingTitle).text.toString())
        // Two rows, one for each copy of the duplicated contact.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)

        activity.findViewById<View>(R.id.continueButton).performClick()
        TestSupport.drain()
        assertTrue(activity.isFinishing)
        // The two copies fold into one, so one contact fewer is stored.
        assertEquals(before - 1, contactCount())
    }

    @Test
    fun withNothingSelectedNothingIsMerged() {
        val before = contactCount()
        val activity = Robolectric.buildActivity(MergeContactsActivity::class.java).setup().get()
        TestSupport.drain()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Lays the list out before each lookup, so the holder returned is the one bound at that
        // position now.
        fun row(position: Int): SelectableContactViewHolder {
            return TestSupport.layOut(list).findViewHolderForAdapterPosition(position) as SelectableContactViewHolder
        }
        // The rows start checked, so one tap on each box clears it and leaves nothing chosen.
        for (position in 0..1) row(position).statusBox.performClick()
        for (position in 0..1) {
            assertFalse(row(position).statusBox.isChecked)
            assertNull(row(position).container.background) // unselected rows lose their colour
        }

        activity.findViewById<View>(R.id.continueButton).performClick()
        TestSupport.drain()
        assertTrue(activity.isFinishing)
        // With no row selected, continue still finishes the screen but merges nothing, so the
        // count is unchanged.
        assertEquals(before, contactCount())
    }

    @Test
    fun mergingIsRefusedWhileDuplicatesAreFetched() {
        val before = contactCount()
        val activity = Robolectric.buildActivity(MergeContactsActivity::class.java).setup().get()
        TestSupport.drain()
        // No drain follows this tap, so continue is pressed while the new fetch is still pending.
        activity.findViewById<View>(R.id.byPhoneEmailName).performClick() // fetches again
        activity.findViewById<View>(R.id.continueButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.we_are_not_done_yet_fetching_contacts),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())

        TestSupport.drain() // the fetch ends and closes the dialog
        // The refusal leaves the screen open and the stored contacts as they were.
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
        assertEquals(before, contactCount())
    }

    @Test
    fun mergingStaysRefusedUntilTheLastOfTwoQuickFetchesAnswers() {
        val activity = Robolectric.buildActivity(MergeContactsActivity::class.java).setup().get()
        TestSupport.drain()
        val database = ServiceLocator[UsersDB::class.java].database
        activity.findViewById<View>(R.id.byImage).performClick()
        // A read queued behind the first fetch and awaited here means that fetch's database work
        // is done.
        TestSupport.await<Unit> { cb -> database.read { cb.onResult(Unit) } } // the first fetch has answered
        val hold = CountDownLatch(1)
        // Blocks the database reader on the latch, so the second fetch cannot answer until hold
        // counts down.
        database.read { hold.await() } // the second fetch waits behind this
        activity.findViewById<View>(R.id.byNotes).performClick()
        TestSupport.idle() // the first answer reaches the screen
        // Continue comes after the first answer but before the second, so a screen that stopped
        // refusing on the first answer would merge and finish here.
        activity.findViewById<View>(R.id.continueButton).performClick()
        hold.countDown()
        TestSupport.drain()
        // The screen is still open, so the refusal held until the later fetch answered.
        assertFalse(activity.isFinishing)
    }
}
