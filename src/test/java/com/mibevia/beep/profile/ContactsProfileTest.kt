/*
 * Exercises the contact profile screen end to end: each test opens a profile the way the app does,
 * through ContactShareCommand and the intent it starts, then taps menus, detail rows and dialogs
 * and checks the tables, the intents handed to Android and the views. The helpers chain: open
 * builds the activity and records its controller, tapDetail and menu act and then settle, and
 * choose, press and field work on whatever dialog ShadowDialog reports as the latest, so each must
 * follow the action that showed that dialog. Every opened controller is closed in reset before the
 * shared support is reset.
 */
package com.mibevia.beep.profile

import android.Manifest
import android.app.Application
import android.app.role.RoleManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.CallLog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.mibevia.beep.BlockModel
import com.mibevia.beep.ContactCursorMapper
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ContactShareCommand
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.R
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.block.BlockCallsActivity
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.beep.users.ContactsProfileActivity
import com.mibevia.beep.users.logs_tabs.ProfileItemViewHolder
import com.mibevia.beep.users.model.ContactInfoModel
import com.mibevia.beep.vip.SubscriptionActivity
import com.mibevia.beep.vip.VipModel
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.count
import com.mibevia.beep.TestSupport.sql
import com.mibevia.beep.TestSupport.views
import com.mibevia.host.HostProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The jobs of the contact profile, on its screen, over the sample contacts and calls of the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContactsProfileTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var db: UsersDB

    @Before
    fun setUp() {
        TestSupport.start()
        HostProviders.install("sample-contacts.json")
        // Fetched in setUp after TestSupport.start, not when the test object is constructed.
        db = ServiceLocator.get(UsersDB::class.java)
        ContactsLoader().loadContacts()
        // Drained here so every test starts with the loaded contacts in place.
        settle()
    }

    /** The profiles a test opened. */
    private val opened = mutableListOf<ActivityController<ContactsProfileActivity>>()

    @After
    fun reset() {
        // Closes them and lets their loads answer, so no late layout of theirs reaches a later test.
        opened.forEach { it.close() }
        settle()
        TestSupport.reset()
    }

    private fun settle() = TestSupport.drain()

    /**
     * The name goes straight into the SQL; rows are ordered by id so a repeated name comes back in
     * a fixed order.
     */
    private fun contact(name: String): ContactEntity =
        sql("select * from contacts where display_name = '$name' order by id") { db.readContact(it)!! }

    /** What the app asked Android to start since the last call. */
    private fun started(): List<Intent> = TestSupport.startedActivities()

    /** Opens the profile as a contact or call row does: ContactShareCommand. */
    private fun open(contact: ContactEntity): ContactsProfileActivity {
        ContactShareCommand().setContact(contact).start()
        // Takes the latest started intent and checks that it targets the profile screen before
        // building from it.
        val intent = started().last()
        assertEquals(ContactsProfileActivity::class.java.name, intent.component?.className)
        // The controller is kept so reset can close it.
        val activity = Robolectric.buildActivity(ContactsProfileActivity::class.java, intent).setup().also { opened += it }.get()
        settle()
        return activity
    }

    private fun open(name: String) = open(contact(name))

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps the item of the latest list dialog whose text starts with [text]. */
    private fun choose(text: String) {
        val list = dialog().listView
        // first throws when no item starts with the text, failing the test at the missing choice.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(text) }
        // A null view is enough: the click reaches the list's item listener with only the
        // position.
        list.performItemClick(null, position, position.toLong())
        settle()
    }

    private fun press(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        settle()
    }

    /**
     * The first EditText anywhere in the latest dialog's window.
     */
    private fun field(): EditText = views(dialog().window!!.decorView, EditText::class.java).first()

    /**
     * The holder is null-asserted, so the row must already be laid out.
     */
    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    /** Taps a row of the details list (0 name, 1 phone, 2 email). */
    private fun tapDetail(activity: ContactsProfileActivity, position: Int, view: Int = R.id.dataContent) {
        row(activity.findViewById(R.id.detailsList), position).findViewById<View>(view).performClick()
        settle()
    }

    private fun menu(activity: ContactsProfileActivity, id: Int) {
        activity.findViewById<Toolbar>(R.id.profileToolbar).menu.performIdentifierAction(id, 0)
        settle()
    }

    private fun title(activity: ContactsProfileActivity) =
        activity.findViewById<CollapsingToolbarLayout>(R.id.mainCollapsing).title.toString()

    @Test
    fun opensWithNamePhotoAndCallHistory() {
        val activity = open("Ada Lovelace")
        assertEquals("Ada Lovelace", title(activity))
        // Glide loads the photo on its own threads.
        TestSupport.waitUntil("her own photo") { activity.findViewById<ImageView>(R.id.profileImage).drawable is BitmapDrawable }
        val logs = activity.findViewById<RecyclerView>(R.id.logsList)
        assertEquals(2, logs.adapter!!.itemCount)
        assertEquals("(650) 555-0101", row(logs, 0).findViewById<TextView>(R.id.phoneNumber).text.toString())
        // The missed call is red, the connected outgoing one in its row's own colour.
        TestSupport.layOut(logs)
        // Each call row's background carries a BlendModeColorFilter, and its colour is the tint
        // read here.
        val tints = (0..1).map { (row(logs, it).findViewById<View>(R.id.logContainer).background.colorFilter as BlendModeColorFilter).color }
        // Compared as a set, so the order of the two calls in the list does not matter.
        assertEquals(setOf(Color.parseColor("#ff5555"), Color.parseColor("#1ecae8")), tints.toSet())
        val details = activity.findViewById<RecyclerView>(R.id.detailsList)
        assertEquals("ada@example.com", row(details, 2).findViewById<TextView>(R.id.dataContent).text.toString())
    }

    @Test
    fun aReboundDetailRowKeepsItsNewText() {
        val activity = open("Ada Lovelace")
        val holder = activity.findViewById<RecyclerView>(R.id.detailsList).findViewHolderForAdapterPosition(2) as ProfileItemViewHolder
        val items = ServiceLocator.get(ContactInfoModel::class.java).details
        // Rebound to the name before the email's lookup returns.
        holder.bindDetailItem(items[2])
        holder.bindDetailItem(items[0])
        settle()
        // The later bind wins: when the email lookup returns afterwards, it must not overwrite the
        // name text.
        assertEquals("Ada Lovelace", holder.contentView.text.toString())
    }

    @Test
    fun callsAndEmailsTheContact() {
        // Sets this app as the holder of the dialer role before the call is placed.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        val activity = open("Ada Lovelace")
        menu(activity, R.id.callAction)
        // The user allows the call when asked.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Delivers the grant by hand with the request code the activity last used, as the system
        // would after the user's answer.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(started().any { it.action == Intent.ACTION_CALL && it.data.toString().contains("6505550101") })

        // Tapping the email row's icon sends to that address; tapping its text opens the row's
        // menu instead.
        tapDetail(activity, 2, R.id.icon)
        val email = started().single { it.action == Intent.ACTION_SEND }
        assertEquals(listOf("ada@example.com"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        // A phone's menu texts that number; a chosen second email's menu emails that address.
        tapDetail(activity, 1)
        choose(app.getString(R.string.send_sms))
        assertEquals("smsto:+16505550101", started().single { it.action == Intent.ACTION_SENDTO }.data.toString())
        tapDetail(activity, 2)
        // Adding a second email turns the row into a picker the next time it is tapped.
        choose("Add another")
        field().setText("ada2@example.com")
        press()
        tapDetail(activity, 2)
        val picker = views(dialog().window!!.decorView, RecyclerView::class.java).single()
        // Two entries, the stored email and then the added one, each with its own view type.
        assertEquals("the own email in the main layout", listOf(1, 2), (0..1).map { picker.adapter!!.getItemViewType(it) })
        // Picking the second entry and then send must address the added email, not the stored one.
        row(picker, 1).performClick()
        settle()
        choose(app.getString(R.string.send_email))
        assertEquals(listOf("ada2@example.com"), started().single { it.action == Intent.ACTION_SEND }.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun aProfileFromARecentCallShowsTheEmail() {
        // Ada as the recent-calls list reads her row (LogsAdapter).
        val calls = TestSupport.await<SearchResponse> { db.loadCallLogCountsAsync(it) }.cursor!!
        // The call-log counts query yields the rows the recent-calls list reads, and the mapper
        // turns each into the contact built from it.
        val mapper = ContactCursorMapper().apply { setCursor(calls) }
        // generateSequence stops when moveToNext fails; first throws if no row carries that name.
        val ada = generateSequence { if (calls.moveToNext()) mapper.read(calls) else null }.first { it.name == "Ada Lovelace" }
        val activity = open(ada)
        // The email shows even though the contact was built from a call row rather than from the
        // contacts table.
        assertEquals("ada@example.com", row(activity.findViewById(R.id.detailsList), 2).findViewById<TextView>(R.id.dataContent).text.toString())
    }

    @Test
    fun aFirstEmailBecomesTheContactsOwn() {
        val activity = open("Carla Diaz")
        // With no email stored, the row opens the entry field directly instead of a menu.
        tapDetail(activity, 2)
        field().setText("carla@example.com")
        press()
        // The first email becomes the row's own text, and the icon then sends to it.
        assertEquals("carla@example.com", row(activity.findViewById(R.id.detailsList), 2).findViewById<TextView>(R.id.dataContent).text.toString())
        tapDetail(activity, 2, R.id.icon)
        assertEquals(listOf("carla@example.com"), started().single { it.action == Intent.ACTION_SEND }.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun addsAnUnsavedNumberToContacts() {
        // A contact built only from a phone number stands for a number not in the address book, so
        // the photo area is hidden.
        val activity = open(ContactEntity().apply { phone = "+16505550199" })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageContainer).visibility)
        activity.findViewById<View>(R.id.addUserButton).performClick()
        settle()
        dialog().findViewById<EditText>(R.id.userName)!!.setText("Dan Rivers")
        press()
        // The typed name and the number the profile was opened with are stored together in one new
        // contacts row.
        assertEquals(1, count("select count(*) from contacts where display_name = 'Dan Rivers' and phone_number = '+16505550199'"))
    }

    @Test
    fun addsAnotherNumberButRefusesAnEmptyOne() {
        val activity = open("Ada Lovelace")
        tapDetail(activity, 1)
        choose("Add another")
        // Saving the empty field keeps the dialog up and puts an error on the field.
        press()
        assertTrue("an empty number is refused", dialog().isShowing)
        assertNotNull(field().error)
        field().setText("+1 650 555 0177")
        press()
        val id = contact("Ada Lovelace").id
        // One stored number plus the added one gives two phones rows.
        assertEquals(2, count("select count(*) from phones where contacts_id = $id"))
    }

    @Test
    fun editsTheName() {
        val activity = open("Ada Lovelace")
        tapDetail(activity, 0)
        choose("Edit")
        assertEquals("Ada Lovelace", field().text.toString())
        field().setText("Ada King")
        press()
        // The new name is written to the names table, and the collapsing title follows it.
        assertEquals(1, count("select count(*) from names where data = 'Ada King'"))
        assertEquals("Ada King", title(activity))
    }

    @Test
    fun deletesAnAlternativeNumber() {
        val bob = contact("Bob Stone")
        val activity = open(bob)
        tapDetail(activity, 1)
        // This contact holds two numbers, so the phone row opens a picker listing both.
        val picker = views(dialog().window!!.decorView, RecyclerView::class.java).single()
        assertEquals(2, picker.adapter!!.itemCount)
        row(picker, 1).performClick()
        settle()
        choose("Delete")
        press()
        // Deleting the second entry leaves the other number, one row.
        assertEquals(1, count("select count(*) from phones where contacts_id = ${bob.id}"))
    }

    @Test
    fun picksAnImageForTheContact() {
        val activity = open("Ada Lovelace")
        activity.findViewById<View>(R.id.imageContainer).performClick()
        settle()
        val picker = dialog()
        assertTrue(picker.isShowing)
        val images = views(picker.window!!.decorView, RecyclerView::class.java).single()
        // Her stored photo (listed by her contact id), then the default pictures.
        assertEquals(1 + ImageLoader2.defaultImageIds().size, images.adapter!!.itemCount)
        // Position 1 is the first default picture, just after the stored photo.
        row(images, 1).findViewById<View>(R.id.image).performClick()
        settle()
        val image = R.drawable.default_avatar_1.toLong()
        // The stored photo id is the drawable's resource id, checked both in the table and in the
        // active user held by ContactInfoModel.
        assertEquals(image, contact("Ada Lovelace").photoId)
        assertEquals(image, ServiceLocator.get(ContactInfoModel::class.java).activeUser!!.photoId)
    }

    @Test
    fun blocksTheContactAndThenOffersTheBlockedCallsScreen() {
        val ada = contact("Ada Lovelace")
        var activity = open(ada)
        menu(activity, R.id.block)
        choose(app.getString(R.string.block_contacts))
        // Blocking writes a blocked_contacts row for the contact and closes the profile.
        assertEquals(1, count("select count(*) from blocked_contacts where contacts_id = ${ada.id}"))
        assertTrue(activity.isFinishing)

        activity = open(ada)
        // Once the contact is blocked, the same menu item leads to the blocked calls screen
        // instead.
        menu(activity, R.id.block)
        assertTrue(started().any { it.component?.className == BlockCallsActivity::class.java.name })
    }

    @Test
    fun blockingAllUnknownCallsIsForSubscribersOnly() {
        val blockModel = ServiceLocator.get(BlockModel::class.java)
        val activity = open(ContactEntity().apply { phone = "+16505550199" })
        activity.findViewById<View>(R.id.blockUserButton).performClick()
        settle()
        choose(app.getString(R.string.block_all_unknown_calls))
        // Without a subscription, the choice opens the subscription screen and leaves the setting
        // off.
        assertTrue(started().any { it.component?.className == SubscriptionActivity::class.java.name })
        assertFalse(blockModel.unknownCalls)

        // After the status is set on VipModel, the same choice turns the setting on.
        ServiceLocator.get(VipModel::class.java).setStatus("subs", 2, "test")
        activity.findViewById<View>(R.id.blockUserButton).performClick()
        settle()
        choose(app.getString(R.string.block_all_unknown_calls))
        assertTrue(blockModel.unknownCalls)
    }

    @Test
    fun setsAndStopsAVipRule() {
        ServiceLocator.get(VipModel::class.java).setStatus("subs", 2, "test")
        val ada = contact("Ada Lovelace")
        val activity = open(ada)
        activity.findViewById<View>(R.id.vipButton).performClick()
        settle()
        dialog().findViewById<View>(R.id.doneButton)!!.performClick()
        settle()
        // Done saves the rule as one vip row of that type for the contact.
        assertEquals(1, count("select count(*) from vip where contacts_id = ${ada.id} and type = 1"))

        activity.findViewById<View>(R.id.vipButton).performClick()
        settle()
        val stop = dialog().findViewById<View>(R.id.stopButton)!!
        // With a rule in place the dialog offers stop, which removes every vip row of the contact.
        assertEquals(View.VISIBLE, stop.visibility)
        stop.performClick()
        settle()
        assertEquals(0, count("select count(*) from vip where contacts_id = ${ada.id}"))
    }

    @Test
    fun deletesTheContact() {
        val ada = contact("Ada Lovelace")
        val activity = open(ada)
        menu(activity, R.id.delete)
        // The delete item asks for confirmation; the positive button removes the row and closes
        // the profile.
        press()
        assertEquals(0, count("select count(*) from contacts where id = ${ada.id}"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deletesOneCallFromTheHistory() {
        // Counts rows in the device call log through the content resolver, so the deletion is
        // checked at the source as well as in the list.
        fun deviceCalls() = app.contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)!!.use { it.count }
        val before = deviceCalls()
        val activity = open("Ada Lovelace")
        val logs = activity.findViewById<RecyclerView>(R.id.logsList)
        row(logs, 0).findViewById<View>(R.id.logContainer).performClick()
        settle()
        press()
        assertEquals(before - 1, deviceCalls())
        // Two calls were listed and one remains.
        assertEquals(1, logs.adapter!!.itemCount)
    }
}
