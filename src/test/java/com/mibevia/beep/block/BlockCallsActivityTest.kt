/*
 * Exercises BlockCallsActivity against UsersDB and BlockModel, which are resolved through
 * ServiceLocator after TestSupport.start and HostProviders.install have run. One test shows that
 * the private-calls switch stays off and opens the paywall with source "private_calls" until
 * TestSupport.pay is called. The other stores one number block and one region block, then reads
 * the RecyclerView rows while the filter checkboxes and a row's block button change what is
 * listed. Each interaction is followed by TestSupport.drain before the view is read.
 */
package com.mibevia.beep.block

import android.app.Application
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.BlockModel
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.host.HostProviders
import com.mibevia.beep.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlockCallsActivityTest {
    /**
     * A getter rather than a stored value, because a field initializer would run when the test
     * object is built, before start(); the getter reads ServiceLocator each time it is checked.
     */
    private val blockModel get() = ServiceLocator[BlockModel::class.java]

    @Before
    fun start() {
        TestSupport.start()
        HostProviders.install()
    }

    @After
    fun reset() = TestSupport.reset()

    /**
     * Builds and sets up a new activity on each call and drains afterwards, so the returned
     * activity has its switch state and list content loaded.
     */
    private fun open() = Robolectric.buildActivity(BlockCallsActivity::class.java).setup().get().also { TestSupport.drain() }

    @Test
    fun privateCallsSwitchIsRefusedToAnUnpaidUserAndKeptForAPaidOne() {
        val privateCalls = open().findViewById<SwitchCompat>(R.id.privateCalls)
        privateCalls.performClick()
        // For an unpaid user the click is undone: both the switch and BlockModel.privateCalls stay
        // false.
        assertFalse(privateCalls.isChecked)
        assertFalse(blockModel.privateCalls)
        assertEquals("private_calls", TestSupport.paywallSource())

        // After TestSupport.pay the same click on the same switch is kept, and
        // BlockModel.privateCalls turns true.
        TestSupport.pay()
        privateCalls.performClick()
        assertTrue(privateCalls.isChecked)
        assertTrue(blockModel.privateCalls)
    }

    @Test
    fun blocksAreListedByTheFiltersOfWhatIsBlockedAndUnblocked() {
        val usersDB = ServiceLocator[UsersDB::class.java]
        usersDB.blockPhoneAsync(ContactEntity().apply { phone = "+16505550199" }, null)
        // The region block is stored from a full international number and is listed below by its
        // region name, "London", not by the number.
        TestSupport.await<Boolean> { usersDB.blockRegionAsync(ContactEntity().apply { phone = "+442079460103" }, it) }
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Lays out the list first so RecyclerView has bound its children, then returns each row's
        // blockData text in on-screen order.
        fun shown(): List<String> {
            TestSupport.layOut(list)
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.blockData).text.toString() }
        }
        fun click(view: View) {
            view.performClick()
            TestSupport.drain()
        }
        // Only the numbers and regions filters apply to what is blocked here; the contacts filter
        // is hidden.
        assertEquals(View.GONE, activity.findViewById<CheckBox>(R.id.contactsFilter).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<CheckBox>(R.id.numbersFilter).visibility)
        assertEquals(listOf("+16505550199", "London"), shown())

        // Clicking the regions filter removes the region row and leaves only the number.
        click(activity.findViewById<CheckBox>(R.id.regionsFilter))
        assertEquals(listOf("+16505550199"), shown())

        // Row 0 is now the number, so its blockButton removes that block and the filtered list
        // becomes empty.
        click(list.getChildAt(0).findViewById(R.id.blockButton))
        assertEquals(emptyList<String>(), shown())
        // Clicking the regions filter again brings the region row back, which shows that the
        // number was unblocked and not just hidden.
        click(activity.findViewById<CheckBox>(R.id.regionsFilter))
        assertEquals(listOf("London"), shown())
    }
}
