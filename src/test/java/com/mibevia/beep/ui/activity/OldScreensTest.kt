/*
 * Exercises the older launcher and main screen under a plain Application, so each test sets
 * App.context itself and, where needed, registers the ActivityTracker from ServiceLocator.
 * startOldMainScreen keeps its controller in a field, which lets reset close the screen, drain
 * TestSupport's pending work and idle two seconds before TestSupport.reset. Device state comes
 * from preference keys, shadow permissions and the contacts provider that HostProviders installs.
 * The app's own contacts copy is read back through TestSupport.sql, and menu items are fired
 * through the toolbar menu rather than by clicking views.
 */
package com.mibevia.beep.ui.activity

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import com.mibevia.beep.ActivityTracker
import com.mibevia.beep.App
import com.mibevia.beep.CallPermissions
import com.mibevia.beep.R
import com.mibevia.beep.SearchModel
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SnackbarSignal
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.beep.merges.MergeContactsActivity
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.screens.main.users.MainFragment
import com.mibevia.beep.TestSupport
import com.mibevia.host.HostProviders
import com.mibevia.host.SampleData
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.StringReader
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OldScreensTest {
    /**
     * Null until startOldMainScreen runs. Tests that build only the launcher leave it null, and
     * reset then skips the closing step.
     */
    private var started: ActivityController<MainActivity>? = null

    @After
    fun reset() {
        // Closes the old main screen and lets the database answer its tabs, so nothing reaches a later test.
        started?.let { it.pause().stop().destroy(); TestSupport.drain() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestSupport.reset()
    }

    private fun startOldMainScreen(): MainActivity {
        // Registered before the build, so the tracker sees this activity's own creation callbacks.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ServiceLocator.get(ActivityTracker::class.java))
        started = Robolectric.buildActivity(MainActivity::class.java).setup()
        // 400 ms of looper time lets what the screen posts during start run before the test
        // inspects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return started!!.get()
    }

    /**
     * The toolbar's menu, whose items the tests fire with performIdentifierAction as a tap on the
     * item would.
     */
    private fun MainActivity.menu() = findViewById<Toolbar>(R.id.mainMenuToolbar).menu

    /**
     * Collects the text of every TextView under this view, in the order TestSupport.views returns
     * them. Used to look for a string anywhere in a window.
     */
    private fun View.texts() = TestSupport.views(this, TextView::class.java).map { it.text.toString() }

    @Test
    fun launcherAsksForPermissionsThenOpensTheOldMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        // Contacts synced and the onboarding steps done: only the permissions are missing.
        app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putBoolean("Synced", true)
            .putBoolean("Synced5", true).putInt("VERSION", 1).putInt("appUpdateVersion", 13005).commit()
        // Built with no permissions granted, so the launcher shows its continue button and hides
        // the loading view.
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val activity = controller.get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.continueButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingContainer).visibility)
        // A 10 ms step is enough for the launcher's posted permission request to be made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The activity is paused around the result, as it is while the system's permission dialog
        // is in front. It moves on only after it is resumed.
        controller.pause()
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        controller.resume()

        // The launcher opens this package's MainActivity, not the screens.core one used by the
        // newer start path.
        assertEquals("com.mibevia.beep.ui.activity.MainActivity",
            shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launcherOfANewVersionWaitsForTheDatabaseUpgradeThenUpdatesAndOpensTheOldMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        HostProviders.install()
        // Granting whatever CallPermissions reports missing leaves the launcher no permission
        // step, so it goes on to the upgrade path.
        shadowOf(app).grantPermissions(*CallPermissions.missingPermissions().toTypedArray())
        // An earlier version synced the contacts; this one has neither upgraded nor shown its update.
        val prefs = app.getSharedPreferences("contacts", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("Synced", true).putBoolean("Synced5", true).putBoolean("remoteConfigActivated", true).commit()

        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.upgrading_please_wait), activity.findViewById<TextView>(R.id.loadingTitle).text.toString())

        // peek leaves the intent queued, so the next line can still take it and check its class.
        TestSupport.waitUntil("the old main screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // Both values are written by the launcher. The defaults read here, -1 and 0, would show if
        // it had not written them.
        assertEquals(1, prefs.getInt("VERSION", -1))
        assertEquals(13005, prefs.getInt("appUpdateVersion", 0))
        // started is null in this test, so reset would not drain. The test drains the pending work
        // itself.
        TestSupport.drain()
    }

    @Test
    fun oldMainScreenShowsItsTabsAndMenuAndOpensTheDialer() {
        App.context = RuntimeEnvironment.getApplication()
        val activity = startOldMainScreen()

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Call", "Logs"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The dialer fragment is added at start, but its number field stays INVISIBLE until the
        // dialer button is pressed.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialer"))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.phoneNumber).visibility)

        activity.findViewById<View>(R.id.dialerButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.phoneNumber).visibility)

        // Each menu action starts an activity, and nextStartedActivity takes it off the queue, so
        // the second check sees only the languages screen.
        activity.menu().performIdentifierAction(R.id.mergeContacts, 0)
        assertEquals(MergeContactsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.menu().performIdentifierAction(R.id.changeLanguage, 0)
        assertEquals(LanguagesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun toolbarSearchFiltersTheContactsTabAndBackClosesIt() {
        App.context = RuntimeEnvironment.getApplication()
        val activity = startOldMainScreen()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // The Logs tab is selected first, to show that opening the search switches back to the
        // contacts tab at position 0.
        tabs.getTabAt(1)!!.select()
        val search = activity.menu().findItem(R.id.searchAction).actionView as SearchView

        search.isIconified = false
        assertEquals(0, tabs.selectedTabPosition)
        search.setQuery("ada", false)
        val contacts = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().single()
        // The query typed in the toolbar's search is copied into the contacts fragment's own
        // search view, reached here through its binding.
        val contactsSearch = contacts.binding.toolbar.menu.findItem(R.id.searchAction).actionView as SearchView
        assertEquals("ada", contactsSearch.query.toString())

        // Back clears the typed text first (SearchView's close), and the contacts filter with it, then closes the search.
        activity.onBackPressed()
        assertEquals("", search.query.toString())
        assertEquals("", ServiceLocator.get(SearchModel::class.java).query())
        // With the text already empty, the second back collapses the search view instead of
        // finishing the activity.
        activity.onBackPressed()
        assertTrue(search.isIconified)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun addContactButtonOffersTheDialedNumber() {
        App.context = RuntimeEnvironment.getApplication()
        val activity = startOldMainScreen()
        // Set on the DialerModel from ServiceLocator, which the add-contact dialog reads to fill
        // its phone field.
        ServiceLocator.get(DialerModel::class.java).dialedNumber = "+1 650-555-0107"

        activity.findViewById<View>(R.id.addNewContactButton).performClick()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("+1 650-555-0107", dialog.findViewById<EditText>(R.id.userPhone).text.toString())
    }

    @Test
    fun resetContactsAsksFirstThenRebuildsTheCopyFromTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        HostProviders.install("sample-contacts.json")
        // Builds the app's copy of the device contacts from the sample provider before the device
        // side changes.
        ContactsLoader().loadContacts()
        // A contact added on the device after the copy was made, and one deleted there.
        SampleData.load(app.contentResolver, StringReader("""{"contacts": [{"name": "Dan Reyes", "phones": ["+1 650-555-0105"]}]}"""))
        app.contentResolver.delete(ContactsContract.RawContacts.CONTENT_URI, "display_name = ?", arrayOf("Carla Diaz"))
        val activity = startOldMainScreen()
        val names = {
            TestSupport.sql("select display_name from contacts order by display_name") {
                val list = ArrayList<String>()
                while (it.moveToNext()) list += it.getString(0)
                list
            }
        }
        val before = names()
        assertFalse(before.contains("Dan Reyes"))
        // A name changed in the copy alone: the reset gives back the device's.
        ServiceLocator.get(UsersDB::class.java).database.write {
            // The renamed row is whichever name sorts first in the copy.
            it.execSQL("update contacts set display_name = 'Edited' where display_name = ?", arrayOf(before[0]))
        }
        val edited = names()

        activity.menu().performIdentifierAction(R.id.resetContacts, 0)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(confirm.findViewById<ImageView>(R.id.imageSign)!!.drawable)
        // Until the positive button is pressed, the copy keeps the edit, so the dialog only asks
        // and changes nothing.
        assertEquals(edited, names())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The progress popup (it may already be gone: the reset can be quick).
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.window!!.decorView.texts().contains(app.getString(R.string.please_wait)))

        TestSupport.waitUntil("the reset") { !progress.isShowing }
        // The expected list is built from the names before the edit. So the renamed row is back to
        // the device's name, the deleted contact is gone, and the added one is present.
        assertEquals((before - "Carla Diaz" + "Dan Reyes").sorted(), names())
    }

    @Test
    fun helpCenterQuestionIsSentAndAnsweredWithThanks() {
        App.context = RuntimeEnvironment.getApplication()
        val activity = startOldMainScreen()

        activity.findViewById<View>(R.id.contactUsButton).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(ask.window!!.decorView.texts().contains(activity.getString(R.string.help_center)))
        val send = ask.getButton(DialogInterface.BUTTON_POSITIVE)
        // The send button follows the text field: disabled while it is empty, enabled once text is
        // typed.
        assertFalse("an empty question can't be sent", send.isEnabled)
        TestSupport.views(ask.window!!.decorView, EditText::class.java).single().setText("How do I block a number?")
        assertTrue(send.isEnabled)
        send.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The question is checked in the log under the events logger tag, as a message that starts
        // with Question and holds the typed text.
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").any { it.msg.startsWith("Question") && it.msg.contains("How do I block a number?") })
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.texts().contains(activity.getString(R.string.thank_you_for_question)))
    }

    @Test
    fun snackbarSignalShowsItsMessageOnTheOldMainScreen() {
        App.context = RuntimeEnvironment.getApplication()
        val activity = startOldMainScreen()

        // The signal's dispatcher comes from ServiceLocator2. After one idle, the message appears
        // as a view inside the main screen's window.
        ServiceLocator2[SnackbarSignal::class.java].dispatcher.show("Contacts merged")
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.window.decorView.texts().contains("Contacts merged"))
    }
}
