/*
 * Checks the provider data that HostProviders installs, read through the app's content resolver
 * with the URIs, columns, selections and sort orders the app itself uses: contacts data rows, a
 * photo, raw contact deletion and the call log. The first test reads the sample back and asserts
 * exact rows and counts. The second installs without granting permissions and expects the query to
 * throw SecurityException. reset runs after each test so installed data does not carry over.
 */
package com.mibevia.beep.provider

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import com.mibevia.beep.TestSupport
import com.mibevia.host.HostProviders
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceProvidersTest {
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    @After
    fun reset() = TestSupport.reset()

    /** The sample read back the way TableSync mirrors it: provider columns, mimetype filter, _id order. */
    @Test
    fun sampleIsServedAsTableSyncReadsIt() {
        HostProviders.install("sample-contacts.json")

        // A null projection returns every column; the check is only that the columns read
        // elsewhere exist.
        val columns = resolver.query(ContactsContract.Data.CONTENT_URI, null, null, null, null)!!.use { it.columnNames }
        assertTrue(columns.toList().containsAll(listOf("_id", "raw_contact_id", "contact_id", "mimetype", "data1", "photo_uri", "photo_thumb_uri")))
        val rows = ArrayList<String>()
        var photoUri: String? = null
        resolver.query(
            ContactsContract.Data.CONTENT_URI, arrayOf("contact_id", "mimetype", "data1", "display_name", "photo_uri"),
            "mimetype in('vnd.android.cursor.item/name','vnd.android.cursor.item/phone_v2')", null, "_id"
        )!!.use {
            while (it.moveToNext()) {
                // Each row becomes contact id, the mimetype after its last slash, data1 and then
                // the display name; a name row of contact 1 reads as 1 name followed by the name
                // twice.
                rows += "${it.getLong(0)} ${it.getString(1).substringAfterLast('/')} ${it.getString(2)} | ${it.getString(3)}"
                // Keeps the first non-null photo URI met in _id order.
                photoUri = photoUri ?: it.getString(4)
            }
        }
        // The last contact has a phone but no name row, so its display name is the number itself.
        assertEquals(
            listOf(
                "1 name Ada Lovelace | Ada Lovelace", "1 phone_v2 +1 650-555-0101 | Ada Lovelace",
                "2 name Bob Stone | Bob Stone", "2 phone_v2 (650) 555-0102 | Bob Stone", "2 phone_v2 +1 650-555-0112 | Bob Stone",
                "3 name Bob Stone | Bob Stone", "3 phone_v2 650-555-0102 | Bob Stone",
                "4 name Carla Diaz | Carla Diaz", "4 phone_v2 +44 20 7946 0103 | Carla Diaz",
                "5 phone_v2 +1 650-555-0104 | +1 650-555-0104"
            ), rows
        )
        // The photo URI opens as ImageSaver opens it, with its extra query parameter. Left open as ImageSaver
        // leaves it: closing a ParcelFileDescriptor here needs --add-opens java.base/java.io=ALL-UNNAMED.
        assertEquals(16, BitmapFactory.decodeStream(resolver.openInputStream(Uri.parse("$photoUri?restricted=false"))).width)

        // Deleting a raw contact takes its data rows with it.
        assertEquals(1, resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = 3", null))
        // The delete removed raw contact 3's data rows as well.
        assertEquals(0, resolver.query(ContactsContract.Data.CONTENT_URI, null, "raw_contact_id = 3", null, null)!!.use { it.count })

        // Calls newer than a known _id, then the deletion UsersDB.deleteSystemCall makes.
        val numbers = resolver.query(CallLog.Calls.CONTENT_URI, arrayOf("number", "type", "countryiso"), "_id > 4", null, "_id")!!.use {
            // Each call reads as number/type/country; the first call has an empty number, and
            // types 3 and 2 are CallLog's missed and outgoing.
            generateSequence { if (it.moveToNext()) "${it.getString(0)}/${it.getInt(1)}/${it.getString(2)}" else null }.toList()
        }
        assertEquals(listOf("/3/US", "+16505550101/3/US", "+16505550112/2/US"), numbers)
        assertEquals(1, resolver.delete(CallLog.Calls.CONTENT_URI, "_id=1", null))
        // Six calls remain after one is deleted, so the log held seven.
        assertEquals(6, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }

    @Test(expected = SecurityException::class)
    fun readingWithoutPermissionFailsAsOnADevice() {
        // Installs the sample with grantPermissions set to false, so the read below runs without
        // the permissions granted.
        HostProviders.install(grantPermissions = false)
        resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null)
    }
}
