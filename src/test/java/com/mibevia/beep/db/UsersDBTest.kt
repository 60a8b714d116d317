/*
 * Checks UsersDB against contacts and calls that HostProviders loads from a JSON fixture. It reads
 * the database's own tables (contacts, phones, emails, images, calls_2, blocked_phones) with raw
 * SQL and also checks the cursors and entities its callback methods return. Most tests fill the
 * database with ContactsLoader; one runs a full SyncCommand instead. Each test then calls UsersDB
 * methods through TestSupport.await, which turns a callback into a return value. setUp and the
 * @After reset run around every test, so each test starts from the same fixture rows: five
 * contacts and seven calls.
 */
package com.mibevia.beep.db

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.provider.CallLog
import android.provider.ContactsContract
import com.mibevia.beep.App
import com.mibevia.beep.BlockModel
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.DataItem
import com.mibevia.beep.DuplicateContact
import com.mibevia.beep.ImageSaveListener
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.VipCallRule
import com.mibevia.beep.loading.ContactsLoader
import com.mibevia.beep.screens.sync.SyncCommand
import com.mibevia.beep.users.model.DetailItem.MimeType
import com.mibevia.beep.vip.VipModel
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.await
import com.mibevia.beep.TestSupport.sql
import com.mibevia.host.HostProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The jobs of UsersDB, run on the sample contacts and calls of the device stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsersDBTest {
    /**
     * Fetched from ServiceLocator in setUp, after App.context and the providers are in place.
     */
    private lateinit var db: UsersDB

    @Before
    fun setUp() {
        // Set first, because the helpers here and the locator's objects use App.context and its
        // contentResolver.
        App.context = RuntimeEnvironment.getApplication()
        // Fills the providers that the app queries. Every count and list asserted below depends on
        // this fixture's exact rows.
        HostProviders.install("sample-contacts.json")
        db = ServiceLocator.get(UsersDB::class.java)
    }

    @After
    fun reset() = TestSupport.reset()

    /**
     * Runs the query through TestSupport.sql and returns the first column of every row as a
     * string. SQL nulls stay null, so a left join with no match appears as null in the list.
     */
    private fun column(query: String): List<String?> = sql(query) { c -> List(c.count) { c.moveToPosition(it); c.getString(0) } }

    /**
     * Reads one named column from a cursor returned by UsersDB and closes the cursor. A null
     * cursor gives an empty list, and getColumnIndexOrThrow fails at once if the column is missing
     * from the result.
     */
    private fun column(cursor: Cursor?, name: String): List<String?> {
        if (cursor == null) return emptyList()
        val index = cursor.getColumnIndexOrThrow(name)
        return cursor.use { List(it.count) { i -> it.moveToPosition(i); it.getString(index) } }
    }

    /**
     * Builds the database from the providers. Most tests start here instead of running the full
     * sync.
     */
    private fun load() = ContactsLoader().loadContacts()

    /**
     * Finds the contact's phone by display name (the lowest id wins when a name repeats) and
     * resolves it back through findContactByPhone. Both first() and !! throw when nothing matches,
     * so an unknown name fails the test.
     */
    private fun contact(name: String) = await<ContactEntity?> { db.findContactByPhone(column("select phone_number from contacts where display_name = '$name' order by id").first()!!, it) }!!

    /**
     * Counts the rows left in the device call log, to check that a deletion reached the provider
     * too.
     */
    private fun providerCalls(): Int =
        App.context.contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)!!.use { it.count }

    @Test
    fun firstSyncImportsContactsNumbersEmailsPhotosCallsAndRegions() {
        // The sync reports completion only through the "Synced5" flag in this preference file, so
        // the test polls it after syncBlocking returns.
        val prefs = App.context.getSharedPreferences("contacts", Context.MODE_PRIVATE)
        SyncCommand().syncBlocking()
        TestSupport.waitUntil("the first sync") { prefs.getBoolean("Synced5", false) }

        // The number-only contact sorts first because '+' orders before letters. The duplicated
        // name stays as two separate contacts.
        assertEquals(listOf("+1 650-555-0104", "Ada Lovelace", "Bob Stone", "Bob Stone", "Carla Diaz"),
            column("select display_name from contacts order by display_name"))
        // Numbers are kept as the provider wrote them, with or without a country code. There are
        // six rows for five contacts because one of the duplicated contacts has two numbers.
        assertEquals(listOf("+16505550101", "6505550102", "+16505550112", "6505550102", "+442079460103", "+16505550104"),
            column("select data from phones order by id"))
        // The normalized key keeps the last nine digits: +16505550101 becomes 505550101, and
        // +442079460103 becomes 079460103 below.
        assertEquals(listOf("505550101"), column("select normalized from phones where data = '+16505550101'"))
        assertEquals(listOf("ada@example.com", "bob@example.com"), column("select data from emails order by id"))
        // Ada's photo is stored under photos/ and is her contact image.
        val image = column("select image from contacts where display_name = 'Ada Lovelace'").single()!!
        // The image key names a PNG file in the external photos directory.
        assertTrue(java.io.File(App.context.getExternalFilesDir("photos"), "$image.png").isFile)
        assertEquals(listOf(image), column("select data from images"))
        // Seven calls, each linked to the contact of its number (Bob's number is stored twice).
        assertEquals(listOf("Ada Lovelace", "Bob Stone", "Carla Diaz", null, null, "Ada Lovelace", "Bob Stone"),
            column("select c.display_name from calls_2 left join contacts c on c.id = calls_2.contacts_id order by calls_2.date"))
        // The expected region comes from PhoneFormatter.regionOf itself, so the test follows that
        // function instead of a fixed string.
        assertEquals(PhoneFormatter.regionOf("+442079460103"),
            column("select geocoded_location from calls_2 where normalized = '079460103'").single())
        // Calls with an empty number all get the same "unknown" region; distinct collapses them to
        // one row.
        assertEquals(listOf("unknown"), column("select distinct geocoded_location from calls_2 where number = ''"))
    }

    @Test
    fun newCallsAreAddedOnceAndOlderRegionsStay() {
        load()
        // Captured before the insert so the old rows can be compared after the refresh.
        val regions = column("select geocoded_location from calls_2 order by id")
        // The missed call goes straight into the provider, so UsersDB only sees it once
        // refreshScores runs.
        val values = ContentValues()
        values.put(CallLog.Calls.NUMBER, "+16505550102")
        values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
        values.put(CallLog.Calls.DATE, System.currentTimeMillis())
        values.put(CallLog.Calls.COUNTRY_ISO, "US")
        App.context.contentResolver.insert(CallLog.Calls.CONTENT_URI, values)

        // refreshScores reports true when it picked up new calls; the second call below reports
        // false because nothing is new.
        assertTrue(await<Boolean> { db.refreshScores(it) })
        // The number is stored for both Bob Stones, yet the call is one row.
        assertEquals(8, column("select id from calls_2").size)
        // The earlier regions are left as they were, and the new call is appended last by id with
        // its own region.
        assertEquals(regions + PhoneFormatter.regionOf("+16505550102"), column("select geocoded_location from calls_2 order by id"))
        assertEquals(false, await<Boolean> { db.refreshScores(it) })
    }

    @Test
    fun contactsListComesWithItsIndex() {
        load()
        val summary = await<UsersDB.ContactIndex> { db.loadSummary(it) }
        val names = column(summary.cursor, "display_name")
        assertEquals(listOf("+1 650-555-0104", "Ada Lovelace", "Bob Stone", "Bob Stone", "Carla Diaz"), names)
        assertEquals(names.size, summary.count)
        // A "*" entry comes first at row 0, then each first character with the row of its first
        // contact. B is at 2 and C is at 4 because the two B contacts take rows 2 and 3.
        assertEquals(listOf("*" to 0, "+" to 0, "A" to 1, "B" to 2, "C" to 4),
            summary.entries!!.map { it.firstChar to it.rowNumber })
    }

    @Test
    fun searchMatchesNamesAndNumbers() {
        load()
        fun search(text: String): List<Pair<String?, String?>> {
            // The same contains pattern is passed twice, so the text can match either a name or a
            // number.
            val response = await<SearchResponse> { db.searchCount("%$text%", "%$text%", it) }
            return response.cursor.use { c ->
                List(c.count) { c.moveToPosition(it); c.getString(c.getColumnIndexOrThrow("display_name")) to c.getString(c.getColumnIndexOrThrow("phone_number")) }
            }.also { assertEquals(it.size, response.count) }
        }
        assertEquals(listOf("Bob Stone", "Bob Stone"), search("bob").map { it.first })
        // Digits from the middle of the stored international number are enough to match.
        assertEquals(listOf("Carla Diaz" to "+442079460103"), search("7946"))
        // A number of no contact is found by its calls.
        assertEquals(listOf(null to PhoneFormatter.format("+16505550199", "US")), search("0199"))
        // No match gives an empty cursor and a count of zero.
        assertEquals(emptyList<Pair<String?, String?>>(), search("ann"))
    }

    @Test
    fun recentCallsAndMissedCallsSinceATime() {
        load()
        // Recent calls come newest first: this is the date order of the first test, reversed.
        val recent = await<SearchResponse> { db.loadCallLogCountsAsync(it) }
        assertEquals(7, recent.count)
        assertEquals(listOf("Bob Stone", "Ada Lovelace", null, null, "Carla Diaz", "Bob Stone", "Ada Lovelace"),
            column(recent.cursor, "display_name"))

        // Ninety minutes before now. Only the calls after this time count in the lists below.
        val since = System.currentTimeMillis() - 90 * 60_000
        // The first list is empty and the second holds two calls, one from a known contact and one
        // from a number with no contact. countMissedAsync returns the same two.
        val lists = await<Array<SearchResponse>> { db.loadNotifications(it, since) }
        assertEquals(0, lists[0].count)
        assertEquals(listOf("Ada Lovelace", null), column(lists[1].cursor, "display_name"))
        assertEquals(2, lists[1].count)
        assertEquals(2, await<Int> { db.countMissedAsync(it, since) })

        // Blocking private numbers hides the private call from both lists.
        ServiceLocator.get(BlockModel::class.java).privateCalls = true
        // With private calls blocked, the empty-number call leaves the list and seven rows become
        // six.
        assertEquals(6, await<SearchResponse> { db.loadCallLogCountsAsync(it) }.count)
        assertEquals(listOf("Ada Lovelace"), column(await<Array<SearchResponse>> { db.loadNotifications(it, since) }[1].cursor, "display_name"))
    }

    @Test
    fun historyOfAContactAndOfANumber() {
        load()
        val ada = contact("Ada Lovelace")
        // The contact's two calls, newest first, with type 3 (missed) and then 2 (outgoing) as
        // CallLog numbers them.
        val history = await<SearchResponse?> { db.loadCallLogsAsync(ada, it) }!!
        assertEquals(listOf("3", "2"), column(history.cursor, "type"))
        assertEquals(2, history.count)

        // The entity has no id, only a phone, so the history is looked up by number; the bracketed
        // format still matches the stored call.
        val unknown = ContactEntity()
        unknown.phone = "(650) 555-0199"
        val numberHistory = await<SearchResponse?> { db.loadCallLogsAsync(unknown, it) }!!
        assertEquals(1, numberHistory.count)
        assertEquals(listOf("0"), column(numberHistory.cursor, "face_zoom"))
    }

    @Test
    fun callerIsFoundByNumber() {
        load()
        // Spaces and no country code still match, through the normalized key.
        assertEquals("Ada Lovelace", await<ContactEntity?> { db.findContactByPhone("650 555 0101", it) }!!.name)
        // A number that appears only in calls has no contact, so the lookup gives null.
        assertNull(await<ContactEntity?> { db.findContactByPhone("+1 650-555-0199", it) })
    }

    @Test
    fun contactIsSavedLoadedAndDeleted() {
        load()
        val data = ContactData()
        data.name = "Dan Brown"
        data.phone = "+1 650-555-0199"
        data.email = "dan@example.com"
        // The returned entity carries the new id that the later calls use.
        val saved = await<ContactEntity> { db.saveContactAsync(data, it) }
        // His earlier call now belongs to him, and the device has him too.
        assertEquals(1, await<SearchResponse?> { db.loadCallLogsAsync(saved, it) }!!.count)
        val loaded = await<ContactEntity?> { db.loadContactAsync(saved.id, it) }!!
        assertEquals(listOf("Dan Brown", "+1 650-555-0199"), listOf(loaded.name, loaded.phone))
        assertEquals("dan@example.com", await<String?> { db.loadEmailAsync(loaded.emailId, it) })
        // The name is also written to the device's ContactsContract data, where data1 holds it.
        assertEquals(1, App.context.contentResolver.query(ContactsContract.Data.CONTENT_URI, null,
            "data1 = 'Dan Brown'", null, null)!!.use { it.count })

        await<Void?> { db.deleteContactAsync(saved.id, it) }
        assertNull(await<ContactEntity?> { db.loadContactAsync(saved.id, it) })
        // The call row is kept, but its contacts_id becomes null once the contact is deleted.
        assertEquals(listOf(null), column("select contacts_id from calls_2 where normalized = '505550199'"))
    }

    @Test
    fun oneCallIsDeletedHereAndOnTheDevice() {
        load()
        // Calls are identified by date here. deleteCallAsync takes that date and no callback.
        val date = column("select date from calls_2 where normalized = '505550199'").single()!!.toLong()
        db.deleteCallAsync(date)
        assertEquals(emptyList<String?>(), column("select id from calls_2 where date = $date"))
        // The device log drops from seven calls to six as well.
        assertEquals(6, providerCalls())
    }

    @Test
    fun numbersContactsAndRegionsAreBlockedAndUnblocked() {
        load()
        // Blocking here runs under a VIP status; a later test shows that some checks return 0
        // without it.
        ServiceLocator.get(VipModel::class.java).setStatus("subs", 2, "test")
        fun check(number: String) = await<Int> { db.checkBlocked(number, it) }
        val carla = contact("Carla Diaz")
        val stranger = ContactEntity()
        stranger.phone = "+1 650-555-0199"

        // The stranger has no id, so only the number is blocked; the other contact is blocked as a
        // contact.
        await<Void?> { db.blockPhoneAsync(stranger, it) }
        await<Void?> { db.blockContactAsync(carla, it) }
        // checkBlocked returns 2 for a blocked number, 1 for a blocked contact and 0 otherwise.
        // The number without "+" still matches through normalization.
        assertEquals(2, check("6505550199"))
        assertEquals(1, check("+44 20 7946 0103"))
        assertEquals(0, check("+1 650-555-0101"))
        // 3 is 1 or 2, the kinds of block now present. After the region block it becomes 7.
        assertEquals(3, await<Int> { db.getAnyBlocked(it) })

        // The region is taken from the stranger's number, and the call reports true.
        assertTrue(await<Boolean> { db.blockRegionAsync(stranger, it) })
        // The region of the stranger is the region of every 650 number here.
        assertEquals(4, check("+1 650-555-0101"))
        assertEquals(7, await<Int> { db.getAnyBlocked(it) })
        // getBlockCounts takes a mask: 7 returns all three blocks, in the order contact, number,
        // region, and 2 returns only the number block.
        val blocks = await<SearchResponse> { db.getBlockCounts(7, it) }
        assertEquals(listOf("Carla Diaz", "+1 650-555-0199", PhoneFormatter.regionOf("+16505550199")), column(blocks.cursor, "data"))
        assertEquals(3, blocks.count)
        assertEquals(listOf("2"), column(await<SearchResponse> { db.getBlockCounts(2, it) }.cursor, "type"))
        // Calls from a blocked region leave the recent calls.
        assertEquals(listOf(null, "Carla Diaz"), column(await<SearchResponse> { db.loadCallLogCountsAsync(it) }.cursor, "display_name"))

        // The number is unblocked in another format, and the contact by its id as an Int.
        await<Void?> { db.unblockPhoneAsync("650-555-0199", it) }
        await<Void?> { db.unblockContactAsync(carla.id.toInt(), it) }
        await<Void?> { db.deleteRegionAsync(PhoneFormatter.regionOf("+16505550199"), it) }
        // Or-ing the three results is zero only if each check is zero.
        assertEquals(0, check("6505550199") or check("+44 20 7946 0103") or check("+1 650-555-0101"))
        assertEquals(0, await<Int> { db.getAnyBlocked(it) })
        assertEquals(7, await<SearchResponse> { db.loadCallLogCountsAsync(it) }.count)
    }

    @Test
    fun privateAndUnknownCallersAreBlockedOnlyForVip() {
        load()
        val blockModel = ServiceLocator.get(BlockModel::class.java)
        blockModel.privateCalls = true
        blockModel.unknownCalls = true
        // With both flags set but no VIP status, the empty number is not blocked.
        assertEquals(0, await<Int> { db.checkBlocked("", it) })
        ServiceLocator.get(VipModel::class.java).setStatus("subs", 2, "test")
        // After VIP is set, an empty number gets 8 or 0x10, a number with no contact gets only
        // 0x10, and a contact's number gets 0.
        assertEquals(8 or 0x10, await<Int> { db.checkBlocked("", it) })
        assertEquals(0x10, await<Int> { db.checkBlocked("+1 650-555-0199", it) })
        assertEquals(0, await<Int> { db.checkBlocked("+1 650-555-0101", it) })
    }

    @Test
    fun vipRulesAreSavedLoadedAndRemoved() {
        load()
        val ada = contact("Ada Lovelace")
        // The three numbers come back as the rule's minutes, missedCalls and type, in that order.
        await<Void?> { db.insertVip(arrayListOf(ada), 10, 2, 1, it) }
        val rule = await<VipCallRule?> { db.loadVipAsync(1, ada.id, it) }!!
        assertEquals(listOf(ada.id.toInt(), 10, 2, 1), listOf(rule.contactId, rule.minutes, rule.missedCalls, rule.type))

        // The lookup by a differently formatted number returns the contact's rules together with
        // its calls, missed before outgoing.
        val vip = await<com.mibevia.beep.VipContactResult> { db.loadVipContacts("+1 (650) 555-0101", it) }
        assertEquals(1, vip.vipRules.size)
        assertEquals(listOf(CallLog.Calls.MISSED_TYPE, CallLog.Calls.OUTGOING_TYPE), vip.logs.map { it.type })

        db.removeVip(rule)
        assertNull(await<VipCallRule?> { db.loadVipAsync(1, ada.id, it) })
    }

    @Test
    fun duplicatesAreFoundAndMerged() {
        load()
        // Only the third flag finds the two same-name contacts, both in group 0. With only the
        // first flag set, nothing is found.
        val found = await<ArrayList<DuplicateContact>> { db.cleanupBlocked(false, false, true, it) }
        assertEquals(listOf("Bob Stone", "Bob Stone"), found.map { it.contact.name })
        assertEquals(setOf(0), found.map { it.groupIndex }.toSet())
        assertEquals(0, await<ArrayList<DuplicateContact>> { db.cleanupBlocked(true, false, false, it) }.size)

        // The merge keeps the first entry. It now holds all three phone rows, including the shared
        // number twice, and both calls.
        await<Void?> { db.mergeDuplicatesAsync(found, it) }
        val bob = found[0].contact
        assertEquals(listOf("Bob Stone"), column("select display_name from contacts where display_name like 'Bob%'"))
        assertEquals(listOf("6505550102", "+16505550112", "6505550102"), column("select data from phones where contacts_id = ${bob.id} order by id"))
        assertEquals(2, await<SearchResponse?> { db.loadCallLogsAsync(bob, it) }!!.count)

        // Deleting the merged, blocked Bob (one number twice): his numbers stay blocked once.
        ServiceLocator.get(VipModel::class.java).setStatus("subs", 2, "test")
        await<Void?> { db.blockContactAsync(bob, it) }
        await<Void?> { db.deleteContactAsync(bob.id, it) }
        // Although the merged contact has the same number twice, blocked_phones keeps each
        // normalized number only once.
        assertEquals(listOf("505550102", "505550112"), column("select normalized from blocked_phones order by normalized"))
    }

    @Test
    fun simSlotPerContact() {
        load()
        val ada = contact("Ada Lovelace")
        // -1 means no slot has been set.
        assertEquals(-1, await<Int> { db.getSlot(ada.id, it) })
        await<Void?> { db.updateSlot(ada.id, 1, it) }
        assertEquals(1, await<Int> { db.getSlot(ada.id, it) })
        // Sets the slot of every contact, which is why only one distinct value remains.
        await<Void?> { db.updateAllSlots(0, it) }
        assertEquals(listOf("0"), column("select distinct slot from contacts"))
    }

    @Test
    fun alternativeNamesNumbersAndEmails() {
        load()
        val ada = contact("Ada Lovelace")
        fun phones() = await<ArrayList<DataItem>> { db.getAlternatives(ada.id, MimeType.PHONE, it) }
        await<Void?> { db.addAlternative(ada.id, MimeType.PHONE, "+1 650-555-0111", it) }
        // The added number is kept as typed, after the one stored from the provider.
        assertEquals(listOf("+16505550101", "+1 650-555-0111"), phones().map { it.value })

        val added = phones()[1]
        // With true, the edited value becomes the contact's phone as loaded, and a lookup by
        // another format of it finds the contact.
        await<Void?> { db.updateAlternative(DataItem("+1 650-555-0122", MimeType.PHONE, added.id), true, ada.id, it) }
        assertEquals("+1 650-555-0122", await<ContactEntity?> { db.loadContactAsync(ada.id, it) }!!.phone)
        assertEquals(ada.id, await<ContactEntity?> { db.findContactByPhone("(650) 555-0122", it) }?.id)
        await<Void?> { db.deleteAlternative(phones()[1], it) }
        assertEquals(listOf("+16505550101"), phones().map { it.value })
        // The deleted one was her own: the one left takes its place.
        assertEquals("+16505550101", await<ContactEntity?> { db.loadContactAsync(ada.id, it) }!!.phone)

        await<Void?> { db.addAlternative(ada.id, MimeType.NAME, "Countess of Lovelace", it) }
        val name = await<ArrayList<DataItem>> { db.getAlternatives(ada.id, MimeType.NAME, it) }.last()
        // Applying a name item makes it the contact's display name.
        db.updateData(name, ada.id)
        assertEquals("Countess of Lovelace", await<ContactEntity?> { db.loadContactAsync(ada.id, it) }!!.name)
        val email = await<ArrayList<DataItem>> { db.getAlternatives(ada.id, MimeType.EMAIL, it) }.single()
        // Editing the email changes what the contact's emailId loads.
        await<Void?> { db.updateAlternative(DataItem("ada@lovelace.org", MimeType.EMAIL, email.id), true, ada.id, it) }
        val emailId = await<ContactEntity?> { db.loadContactAsync(ada.id, it) }!!.emailId
        assertEquals("ada@lovelace.org", await<String?> { db.loadEmailAsync(emailId, it) })
    }

    @Test
    fun contactImagesAreSavedAndListed() {
        load()
        val carla = contact("Carla Diaz")
        val picked = ContactData()
        // 42 is passed as the picked image's id and comes back as the photoId.
        picked.contactId = 42
        // saveImage reports through a listener rather than a callback, so a latch waits for it.
        // onFailure does nothing, so a failure shows up as a timeout.
        val saved = CountDownLatch(1)
        db.saveImage(carla.id, picked, object : ImageSaveListener {
            override fun onSuccess() = saved.countDown()
            override fun onFailure() {}
        })
        assertTrue(saved.await(TestSupport.WAIT_MILLIS, TimeUnit.MILLISECONDS))
        assertEquals(listOf(42L), await<ArrayList<Long>> { db.loadImagesAsync(carla.id, it) })
        assertEquals(42L, await<ContactEntity?> { db.loadContactAsync(carla.id, it) }!!.photoId)
    }
}
