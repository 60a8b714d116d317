/*
 * Robolectric tests of VipActivity against two device contacts, Ann and Ben, who are put in the
 * contacts provider and loaded before each test. Each test opens the activity with a rule type in
 * its "type" extra and ticks one contact with pick. It then works the screen's views and reads the
 * stored rule back from UsersDB through savedRule. The first test covers the paywall for an unpaid
 * user, then the save after TestSupport.pay. The second covers the save prompt shown when back is
 * pressed before the rule is saved.
 */
package com.mibevia.beep.vip

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.TestSupport
import com.mibevia.beep.VipCallRule
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.loading.ContactsLoader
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VipActivityTest {
    @Before
    fun start() {
        TestSupport.start()
        HostProviders.install("""{"contacts": [{"name": "Ann", "phones": ["+1 650-555-0100"]}, {"name": "Ben", "phones": ["+1 650-555-0111"]}]}""")
        // Runs after install, so the two sample contacts are already in the provider when the
        // loader is called.
        ContactsLoader().loadContacts()
    }

    @After
    fun reset() = TestSupport.reset()

    /**
     * The type extra is the rule type that the tests later read back with savedRule (1 and 2
     * here); drain is called before the activity is returned.
     */
    private fun open(type: Int) = Robolectric.buildActivity(VipActivity::class.java, Intent().putExtra("type", type))
        .setup().get().also { TestSupport.drain() }

    /** Ticks the row of the contact named [name] in the editor's list and returns that contact. */
    private fun pick(activity: VipActivity, name: String): ContactEntity {
        val list = activity.findViewById<RecyclerView>(R.id.vipList)
        // A RecyclerView has child views only for laid-out rows, so the list is laid out before
        // its children are searched for the name.
        TestSupport.layOut(list, 3000)
        // first throws if no laid-out row shows that name.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.name)?.text?.toString() == name }
        row.findViewById<CheckBox>(R.id.statusBox).performClick()
        // The contact returned is the last one that forEachContact yields, not one looked up by
        // name; picked!! throws if it yields none.
        return ServiceLocator[com.mibevia.beep.MergeModel::class.java].let { model ->
            var picked: ContactEntity? = null
            model.forEachContact { picked = it }
            picked!!
        }
    }

    /**
     * Null means no rule of that type is stored for the contact, as the unpaid case asserts.
     */
    private fun savedRule(type: Int, contact: ContactEntity): VipCallRule? =
        TestSupport.await { ServiceLocator[UsersDB::class.java].loadVipAsync(type, contact.id, it) }

    @Test
    fun ruleIsPickedAndSavedForAPaidUserAndAnUnpaidOneIsSentToTheSubscription() {
        val activity = open(1)
        val ann = pick(activity, "Ann")
        activity.findViewById<RadioGroup>(R.id.missedCallsGroup).check(R.id.miss_2)
        activity.findViewById<RadioGroup>(R.id.timeGroup).check(R.id.min_10)
        val info = activity.findViewById<TextView>(R.id.info).text.toString()
        // With 2 missed calls and 10 minutes checked, the summary must hold both numbers as
        // separate words and end with the make_phone_to_ring_at_full string; the text itself is
        // the failure message.
        assertTrue(info, info.contains(" 2 ") && info.contains(" 10 ") && info.endsWith(activity.getString(R.string.make_phone_to_ring_at_full)))

        activity.findViewById<View>(R.id.doneButton).performClick()
        // While unpaid, done opens the paywall with source view_vip, and nothing is stored for
        // Ann.
        assertEquals("view_vip", TestSupport.paywallSource())
        TestSupport.drain()
        assertNull(savedRule(1, ann))

        // After paying, the same click stores 2 missed calls and 10 minutes and finishes the
        // activity.
        TestSupport.pay()
        activity.findViewById<View>(R.id.doneButton).performClick()
        TestSupport.drain()
        val rule = savedRule(1, ann)!!
        assertEquals(listOf(2, 10), listOf(rule.missedCalls, rule.minutes))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backWithUnsavedBroadcastRuleAsksToSave() {
        TestSupport.pay()
        val activity = open(2)
        val ben = pick(activity, "Ben")
        activity.onBackPressed()
        // Idling lets the back press show its dialog, and the activity is not yet finishing.
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
        // The positive button stores Ben's rule with type 2, the type the activity was opened
        // with, and then the activity finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.drain()
        assertEquals(2, savedRule(2, ben)!!.type)
        assertTrue(activity.isFinishing)
    }
}
