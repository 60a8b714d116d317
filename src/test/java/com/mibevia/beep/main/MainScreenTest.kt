/*
 * Drives MainActivity under Robolectric with the sample providers installed, CALL_PHONE granted,
 * the dialer role held and the splash and paywall flags set, so it opens straight to its tabs.
 * Lists fill from the database thread, so tests either idle the main looper with short real sleeps
 * (settle) or poll until a condition holds (waitFor) before reading views. Rows are read by laying
 * a RecyclerView out at a fixed height and joining each child's texts, so assertions compare
 * visible text. The controller is kept so tests can replay pause, stop, restart, recreate or
 * destroy.
 */
package com.mibevia.beep.main

import android.Manifest
import android.app.role.RoleManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SoundSettings
import com.mibevia.beep.block.BlockCallsActivity
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.merges.MergeContactsActivity
import com.mibevia.beep.screens.core.MainActivity
import com.mibevia.beep.ui.activity.LanguagesActivity
import com.mibevia.beep.users.main.UsersAdapter
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.awaitStarted
import com.mibevia.beep.TestSupport.layOut
import com.mibevia.beep.TestSupport.texts
import com.mibevia.host.HostProviders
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The main screen as the app shows it: MainActivity over the sample contacts and call log. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned when a test recreates or relaunches the activity.
     */
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun start() {
        // Installed before the activity is built, because the activity loads on start.
        HostProviders.install("sample-contacts.json")
        // A user who made the app the default dialer, granted its permissions and saw the splash and paywall.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        // commit() writes synchronously, so the flags are in place before setup runs.
        app.getSharedPreferences("app_Settings", 0).edit().putBoolean("splashed", true).commit()
        app.getSharedPreferences("screens", 0).edit().putBoolean("paywall_presented3", true).commit()
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Every test starts with the tabs present and the contacts list filled.
        waitFor { activity.findViewById<View>(R.id.tabLayout) != null && rows(R.id.recycler).isNotEmpty() }
    }

    @After
    fun reset() = TestSupport.reset()

    /** Lets the app's time and its background work (the database thread) run until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) =
        TestSupport.waitUntil("the screen") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

    /**
     * Ten rounds of 50 ms looper time, each followed by a real 20 ms sleep, so background results
     * get posted and then run. Used where there is no condition to poll.
     */
    private fun settle() {
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    /**
     * Getters look the view up on each use, so they follow a recreated activity.
     */
    private val tabs get() = view<TabLayout>(R.id.tabLayout)
    private val pager get() = view<ViewPager2>(R.id.viewPager)
    private val number get() = view<TextView>(R.id.phoneNumber)

    /** The visible texts of a list's rows, one string per row. */
    private fun rows(listId: Int): List<String> = rows(activity.findViewById<RecyclerView?>(listId))

    /** The recent-calls list: the page of tab 1 (its RecyclerView has no id). */
    private fun logs(): RecyclerView? = activity.supportFragmentManager.findFragmentByTag("f1")?.view as RecyclerView?

    private fun rows(list: RecyclerView?): List<String> {
        // A missing list gives no rows, so waitFor can poll before the view exists.
        list ?: return emptyList()
        // A tall layout binds rows beyond a normal screen; childCount only counts children that
        // were laid out.
        layOut(list, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" ") }
    }

    private fun tab(position: Int) {
        // Selecting the tab moves the pager, and settle lets its page load.
        tabs.getTabAt(position)!!.select()
        settle()
    }

    /** The keypad key showing [label]. */
    private fun key(label: String): View {
        // Searches only laid-out keys; first() throws if no key shows the label.
        val keypad = view<RecyclerView>(R.id.dialerRecycleView)
        return (0 until keypad.childCount).map { keypad.getChildAt(it) }.first { texts(it).contains(label) }
    }

    /**
     * By adapter position, for keys without a digit label. The keypad test uses 3 to delete (a
     * long press clears), 7 to copy and 11 to paste.
     */
    private fun keyAt(position: Int): View = view<RecyclerView>(R.id.dialerRecycleView).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Opens the dialer first; an empty string only opens it.
     */
    private fun dial(digits: String) {
        view<View>(R.id.dialerButton).performClick()
        settle()
        digits.forEach { key(it.toString()).performClick() }
        settle()
    }

    @Test
    fun tabsFollowTheTabStripAndTheSwipes() {
        tab(3)
        assertEquals(3, pager.currentItem)
        // Setting the pager directly must move the tab strip too.
        pager.currentItem = 1
        settle()
        assertEquals(1, tabs.selectedTabPosition)
    }

    @Test
    fun contactsShowWithTheirIndexAndFilterBySearchAndDialedNumber() {
        val all = rows(R.id.recycler)
        assertTrue(all.toString(), all.any { it.contains("Ada Lovelace") } && all.any { it.contains("Carla Diaz") })
        // The section index shows the letters of the loaded contacts.
        assertTrue(view<TextView>(R.id.sectionsView).text.contains("C"))
        val search = view<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.searchAction).actionView as SearchView
        search.setQuery("carla", false) // typed, not submitted
        // Filtering is asynchronous, so the test waits for the single row.
        waitFor { rows(R.id.recycler).size == 1 }
        assertTrue(rows(R.id.recycler)[0].contains("Carla Diaz"))
        search.setQuery("", false) // the box emptied
        // Clearing the query must bring back exactly the first list.
        waitFor { rows(R.id.recycler) == all }
        // Dialed digits filter the contacts by number, as the search text did.
        dial("7946")
        waitFor { rows(R.id.recycler).size == 1 }
        assertTrue(rows(R.id.recycler)[0].contains("Carla Diaz"))
        // Home and back with the dialer open: the list stays filtered by the number it shows.
        controller.pause().stop().restart().start().resume()
        // drain() and settle() let the resumed screen reload before the row count is checked.
        TestSupport.drain()
        settle()
        assertEquals(1, rows(R.id.recycler).size)
    }

    @Test
    fun recentCallsShowTheCallLog() {
        tab(1)
        // ViewPager2 fragments are tagged "f" plus the item id, which is how logs() finds page 1.
        waitFor { rows(logs()).isNotEmpty() }
        val calls = rows(logs())
        // Both a contact's name and a number with no contact appear.
        assertTrue(calls.toString(), calls.any { it.contains("Ada Lovelace") } && calls.any { it.contains("555-0199") })
    }

    @Test
    fun missedCallsShowUntilCleared() {
        // The badge count is set before the missed-calls tab is ever opened.
        waitFor { tabs.getTabAt(2)!!.badge?.number == 3 } // at start, before the tab is opened
        tab(2)
        waitFor { rows(R.id.itemsList).isNotEmpty() }
        assertTrue(rows(R.id.itemsList).toString(), rows(R.id.itemsList)[0].startsWith("3 missed calls"))
        assertEquals(3, tabs.getTabAt(2)!!.badge!!.number)
        // Clearing removes both the rows and the badge.
        view<View>(R.id.clearButton).performClick()
        waitFor { rows(R.id.itemsList).isEmpty() }
        assertNull(tabs.getTabAt(2)!!.badge)
    }

    @Test
    fun settingsOpenTheirScreensAndToggleTheKeySound() {
        tab(3)
        // Opening the settings tab must not start any activity.
        assertNull("no paywall on creation", shadowOf(app).nextStartedActivity)
        // Clicks the settings button of one row and returns the next started intent, which also
        // consumes it, so each click sees only its own launch.
        fun click(position: Int): Intent? {
            layOut(view(R.id.recyclerView), 4000).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.settingsButton).performClick()
            settle()
            return shadowOf(app).nextStartedActivity
        }
        assertEquals(MergeContactsActivity::class.java.name, click(0)!!.component!!.className)
        assertEquals(1, click(1)!!.getIntExtra("type", 0))
        assertEquals(2, click(2)!!.getIntExtra("type", 0))
        assertEquals(BlockCallsActivity::class.java.name, click(3)!!.component!!.className)
        assertEquals(LanguagesActivity::class.java.name, click(4)!!.component!!.className)
        // Position 5 toggles the key sound, so two clicks restore it.
        click(5)
        assertFalse(ServiceLocator.get(SoundSettings::class.java).isSoundEnabled)
        click(5)
        assertTrue(ServiceLocator.get(SoundSettings::class.java).isSoundEnabled)
        // The contact entry opens a chooser wrapping a mail intent with the app's subject.
        val chooser = click(6)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:contact@app.example"), mail.data)
        assertEquals(app.getString(R.string.contact_us_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun aContactsActionButtonCallsUntilALongPressMakesItAMessage() {
        val list = layOut(view(R.id.recycler), 4000)
        // Some rows hide the action button, so the first visible one is used.
        val button = (0 until list.childCount).map { list.getChildAt(it).findViewById<View?>(R.id.actionButton) }
            .first { it?.visibility == View.VISIBLE }!!
        button.performClick()
        awaitStarted { it.action == Intent.ACTION_CALL }

        // A long press opens a dialog of choices; item 1 turns the button into a message action,
        // stored as default_action 2.
        button.performLongClick()
        settle()
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        choices.performItemClick(choices, 1, 1)
        awaitStarted { it.action == Intent.ACTION_SENDTO && it.data!!.scheme == "smsto" }
        assertEquals(1, TestSupport.count("select count(*) from contacts where default_action = 2"))
        // Once changed, a plain click sends a message instead of calling.
        button.performClick()
        awaitStarted { it.action == Intent.ACTION_SENDTO }
    }

    @Test
    fun keypadTypesDeletesClearsCopiesAndPastes() {
        dial("123")
        assertEquals("123", number.text.toString())
        // Position 3 deletes the last digit.
        keyAt(3).performClick()
        assertEquals("12", number.text.toString())
        // Position 7 copies the shown number to the clipboard.
        keyAt(7).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("12", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // A long press on the delete key clears the whole number.
        keyAt(3).performLongClick()
        assertEquals("", number.text.toString())
        clipboard.setPrimaryClip(ClipData.newPlainText("n", "0501234"))
        // Position 11 pastes the clipboard text.
        keyAt(11).performClick()
        assertEquals("0501234", number.text.toString())
    }

    @Test
    fun addingAContactSavesTheDialedNumberAndRefusesEmptyFields() {
        view<View>(R.id.dialerButton).performClick()
        settle()
        view<View>(R.id.addNewContactButton).performClick()
        settle()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Saving with empty fields shows the no-information message somewhere in the content view.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(texts(activity.findViewById(android.R.id.content)).contains(app.getString(R.string.no_information_been_added)))
        dial("0501234")
        view<View>(R.id.addNewContactButton).performClick()
        settle()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialed number is prefilled in the new contact's phone field.
        assertEquals("0501234", dialog.findViewById<EditText>(R.id.userPhone)!!.text.toString())
        dialog.findViewById<EditText>(R.id.userName)!!.setText("Dana New")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { rows(R.id.recycler).any { it.contains("Dana New") } }
    }

    @Test
    fun shareSendsThePlayStoreLink() {
        view<View>(R.id.dialerButton).performClick()
        settle()
        view<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the store link built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aTurnedPhoneKeepsTheOpenDialer() {
        dial("7946")
        // Recreation keeps the dialer open with its number, and the tabs stay hidden.
        controller.recreate()
        activity = controller.get()
        waitFor { rows(R.id.recycler).size == 1 }
        assertEquals("7946", number.text.toString())
        assertEquals(View.VISIBLE, number.visibility)
        assertEquals(View.GONE, tabs.visibility)
        // Back closes the dialer. Reopening it shows the number again.
        activity.onBackPressed()
        settle()
        assertEquals(View.VISIBLE, tabs.visibility)
        view<View>(R.id.dialerButton).performClick()
        settle()
        assertEquals(View.VISIBLE, number.visibility)
    }

    @Test
    fun backClosesTheDialerThenReturnsToTheFirstTab() {
        dial("5")
        activity.onBackPressed()
        settle()
        assertEquals(View.GONE, number.visibility)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals("the contacts search bar is back", View.VISIBLE, view<View>(R.id.toolbar).visibility)
        // Back from another tab returns to tab 0 without finishing; only a second back finishes.
        tab(2)
        activity.onBackPressed()
        settle()
        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // A later launch in the same process: the dialer opens on the number the model kept.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.findViewById<View>(R.id.dialerButton) != null }
        dial("")
        assertEquals("5", number.text.toString())
    }

    @Test
    fun theFirstSectionStartsAtRowZero() {
        val adapter = view<RecyclerView>(R.id.recycler).adapter as UsersAdapter
        // Contacts all under one letter: the index is its lead entry and that letter, both at row 0.
        adapter.updateSections(arrayListOf(UsersDB.ContactIndexEntry(), UsersDB.ContactIndexEntry().apply { firstChar = "A" }))
        assertEquals(0, adapter.getSectionForPosition(0))
    }

    @Test
    fun aShownAgainContactsTabHasOneSearchAndItsRowsStopUpdatingWithTheScreen() {
        // The contacts tab's view made anew, as a pager or back stack does.
        val fragments = activity.supportFragmentManager
        val contacts = fragments.findFragmentByTag("f0")!!
        fragments.beginTransaction().detach(contacts).commitNow()
        fragments.beginTransaction().attach(contacts).commitNow()
        settle()
        // Exactly one menu item after the reattach, so the search action was not added twice.
        assertEquals(1, view<Toolbar>(R.id.toolbar).menu.size())
        controller.pause().stop().destroy()
        // After destroy, thirty seconds of looper time must leave no task scheduled: nothing keeps
        // posting updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun theMainScreenComesBackWhenTheAppIsTheDefaultDialerAgain() {
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        // Without the dialer role, resuming leaves the tabs out of the screen.
        roles.removeHeldRole(RoleManager.ROLE_DIALER)
        controller.pause().stop().restart().start().resume()
        settle()
        assertNull(activity.findViewById(R.id.tabLayout))
        // Getting the role back and resuming again restores the tabs and the filled list.
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        controller.pause().stop().restart().start().resume()
        waitFor { activity.findViewById<View>(R.id.tabLayout) != null && rows(R.id.recycler).isNotEmpty() }
    }
}
