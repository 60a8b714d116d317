/*
 * Runs the app's calling paths under Robolectric: dialling through the SIM dialog and the
 * default-dialer check, incoming calls fed to MyInCallService through FakeTelecom, block and VIP
 * rules acting on a ringing call, and the post-call screen. setUp installs one host contact, Dana,
 * who owns both test numbers, and builds UsersDB, so a lookup of either number finds her. Tests
 * read results from three places: activities started on the application shadow, the requests
 * FakeTelecom records as "method(args)" strings, and the models held by ServiceLocator. reset lets
 * go of the notification and waits for call-loss threads, so nothing runs on into the next test.
 */
package com.mibevia.beep.call

import android.Manifest
import android.app.ActivityOptions
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mibevia.beep.BlockModel
import com.mibevia.beep.BlockResult
import com.mibevia.beep.CallStateModel
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.dialer.view.CallCommand
import com.mibevia.beep.screens.main.dialer.view.SelectSlotCommand
import com.mibevia.beep.vip.SubscriptionActivity
import com.mibevia.beep.vip.VipModel
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.waitUntil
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
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Both numbers belong to Dana, whose contact stores them with a dash, so each lookup must
     * match the plain form against the dashed one.
     */
    private val number = "0541234567"
    private val other = "0501112222"

    @Before
    fun setUp() {
        HostProviders.install("""{"contacts": [{"name": "Dana", "phones": ["054-1234567", "050-1112222"]}]}""")
        ServiceLocator.get(UsersDB::class.java).build()
    }

    @After
    fun reset() {
        // A notification still being built posts to the next test's looper unless the service is let go.
        ServiceLocator.get(CallNotification::class.java).stopNotification()
        // A hang-up's call-loss updater refreshes the database for up to 5 s: it ends here, not in the next test.
        Thread.getAllStackTraces().filter { (_, stack) -> stack.any { it.methodName == "updateCallLoss" } }.keys.forEach { it.join(10000) }
        TestSupport.reset()
    }

    /** The activities (class names, or the action) the app started since the last look, ActivityRunner hops included. */
    /** Picks the second SIM in the slot dialog and presses its call button. */
    private fun chooseSim2() {
        // The dialog opens asynchronously, so it is polled for. sim2 is clicked before callButton,
        // and the slot listener in the last test then reports only slot 1.
        waitUntil("the SIM dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.sim2) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.sim2).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.callButton).performClick()
    }

    /**
     * Idles the main looper for 1100 ms so delayed starts get queued, then empties the shadow's
     * queue of started activities; the sequence stops at the first null. Each entry becomes the
     * component's class name, else the intent action (a call intent shows up as ACTION_CALL), else
     * "". Because the queue is emptied, each call sees only starts made since the previous call.
     */
    private fun started(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        return generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className ?: it.action ?: "" }.toList()
    }

    /** The call intent, among the activities the app starts. */
    private fun awaitCallIntent(): Intent = TestSupport.awaitStarted { it.action == Intent.ACTION_CALL }

    /**
     * Turns a callback-style UsersDB call into a direct return of the value handed to its
     * callback, through TestSupport.await.
     */
    private fun <T> db(call: (UsersDB, ResultCallback2<T>) -> Unit): T = TestSupport.await { call(ServiceLocator.get(UsersDB::class.java), it) }

    /**
     * Each call creates a new MyInCallService and FakeTelecom, and Telecom adds ringing call "c1".
     * Passing null gives a call with no handle, which is a private call.
     */
    private fun ringingService(from: String? = number): Pair<MyInCallService, FakeTelecom> {
        val service = Robolectric.buildService(MyInCallService::class.java).create().get()
        val telecom = FakeTelecom(service)
        telecom.add(Call.STATE_RINGING, from)
        return service to telecom
    }

    /**
     * After setup the main looper is idled once more, so work the screen posted while starting has
     * run before its views are read.
     */
    private fun callScreen(): ActivityController<CallActivity> =
        Robolectric.buildActivity(CallActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Sends one touch event at (0,0) with zero timestamps. The keypad keys are driven by separate
     * down and up events, not by performClick.
     */
    private fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun keypadCallChecksTheDefaultAppThenDialsTheTypedNumberOnTheChosenSlot() {
        // The activity is used only as the context for the avatar ImageView given to CallCommand
        // below.
        val home = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        // Two active subscriptions, ids 1 and 2, in SIM slots 0 and 1, together with the two
        // enabled phone accounts below, let the dialog offer a second SIM.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo())
        val telecomManager = app.getSystemService(TelecomManager::class.java)
        // Handles "sim1" and "sim2" are registered in slot order, so choosing the second SIM must
        // put sims[1] on the call intent.
        val sims = listOf("sim1", "sim2").map { PhoneAccountHandle(ComponentName(app, MyInCallService::class.java), it) }
        sims.forEach {
            telecomManager.registerPhoneAccount(PhoneAccount.builder(it, it.id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(telecomManager).enablePhoneAccount(it, true)
        }
        val typed = ContactEntity().apply { phone = number }

        // Not the default phone app yet: the user is asked to make it one, and nothing is dialled.
        val petra = ContactEntity().apply { id = 99; name = "Petra"; phone = "0529876543" }
        CallCommand("main_click").setAvatar(ImageView(home)).setContact(petra).startCall()
        chooseSim2()
        waitUntil("the default-app question") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == app.getText(R.string.default_app_request_body_2) }
        // started() also empties the queue, so the call intent awaited later comes only from the
        // second attempt.
        assertFalse(Intent.ACTION_CALL in started())

        // Once the app holds the dialer role, the same flow goes on to dial without the question.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        CallCommand("keyboard").setContact(typed).startCall()
        chooseSim2()
        val call = awaitCallIntent()
        assertEquals("tel:$number", call.dataString)
        assertEquals(sims[1], call.getParcelableExtra<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
        // The "slot" extra is the zero-based index, so 1 is the second SIM.
        assertEquals(1, call.getIntExtra("slot", -1))
        // The call not placed to Petra leaves her out of this one.
        val screen = callScreen().get()
        waitUntil("the caller") { screen.findViewById<TextView>(R.id.callerName)?.text == "Dana" }

        // The call screen shows the pending call until Telecom reports the real one; hanging it up
        // ends it without a Telecom call.
        assertEquals(Call.STATE_CONNECTING, ServiceLocator.get(CallModel::class.java).activeCall?.state)
        ServiceLocator.get(HangoutCommand::class.java).hangUp()
        assertNull(ServiceLocator.get(CallModel::class.java).activeCall)
    }

    @Test
    fun incomingCallShowsTheCallScreenAndTheNotification() {
        val (service, _) = ringingService()
        // started() idles past the 1100 ms delay; the ringing call alone must have started
        // CallActivity.
        assertTrue(CallActivity::class.java.name in started())
        waitUntil("the notification") { shadowOf(service).lastForegroundNotification != null }
        val views = shadowOf(service).lastForegroundNotification.contentView
        // The foreground notification uses the small custom layout.
        assertEquals(R.layout.notification_small, views.layoutId)

        val screen = callScreen().get()
        waitUntil("the caller") { screen.findViewById<TextView>(R.id.callerName)?.text == "Dana" }
        // While the call is ringing the answer button is shown and the timer shows the "ringing"
        // text, not a time.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.answerButtonContainer).visibility)
        assertEquals(app.getString(R.string.ringing), screen.findViewById<TextView>(R.id.timer).text)
    }

    @Test
    fun callScreenButtonsAnswerMuteSpeakerPlayTonesAndHangUp() {
        val (_, telecom) = ringingService()
        // The earpiece is the current route and the speaker is in the supported mask, so the
        // speaker button has a route to switch to.
        telecom.audio(CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
        val screen = callScreen().get()
        screen.findViewById<View>(R.id.answerButtonContainer).performClick()
        // FakeTelecom joins the adapter arguments with commas, and c1 is the only call id it uses.
        assertTrue(telecom.asked("answerCall(c1,0)"))

        telecom.update(Call.STATE_ACTIVE, number)
        // Each poll idles the looper for a second, because the live-call controls appear only
        // after delayed work that follows STATE_ACTIVE.
        waitUntil("the live call") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); screen.findViewById<View>(R.id.muteButtonContainer) != null }
        screen.findViewById<View>(R.id.muteButtonContainer).performClick()
        screen.findViewById<View>(R.id.speakerButtonContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(telecom.asked("mute(true)"))
        // Matched by prefix; 8 is CallAudioState.ROUTE_SPEAKER.
        assertTrue(telecom.asked("setAudioRoute(8"))

        screen.findViewById<View>(R.id.dialerButtonContainer).performClick()
        waitUntil("the keypad") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); screen.findViewById<View>(R.id.key_5) != null }
        screen.findViewById<View>(R.id.key_5).touch(MotionEvent.ACTION_DOWN)
        screen.findViewById<View>(R.id.key_5).touch(MotionEvent.ACTION_UP)
        assertTrue(telecom.asked("playDtmfTone(c1,5)"))
        // The key press both sends the tone for "5" to Telecom and appends "5" to the on-screen
        // keypad text.
        assertEquals("5", screen.findViewById<TextView>(R.id.dialerText).text.toString())

        screen.findViewById<View>(R.id.hangUpButtonContainer).performClick()
        assertTrue(telecom.asked("disconnectCall(c1)"))
    }

    @Test
    fun blockedCallerIsRejected() {
        // The block is stored in international form, while the call rings from the local form of
        // the same number, so rejection depends on the two being matched.
        db<BlockResult> { db, done -> db.blockPhoneAsync(ContactEntity().apply { phone = "+972541234567" }, done) }
        val (_, telecom) = ringingService()
        waitUntil("the rejection") { telecom.asked("rejectCall(c1") }
    }

    @Test
    fun privateCallIsRejectedWhenPrivateCallsAreBlocked() {
        TestSupport.pay()
        // BlockModel.privateCalls is set only after pay; the activity test shows the switch
        // refuses it to an unpaid user.
        ServiceLocator.get(BlockModel::class.java).privateCalls = true
        val (_, telecom) = ringingService(null)
        waitUntil("the rejection") { telecom.asked("rejectCall(c1") }
    }

    /**
     * Gives the user a VIP status, finds Dana by number (the !! fails the test if the lookup
     * returns null), and adds her to a VIP rule. The type argument selects the rule: 1 raises the
     * ring, 2 answers on its own.
     */
    private fun vipRule(type: Int) {
        ServiceLocator.get(VipModel::class.java).setStatus("subs", 2, "test")
        val dana = db<ContactEntity?> { db, done -> db.findContactByPhone(number, done) }!!
        db<BlockResult> { db, done -> db.insertVip(arrayListOf(dana), 5, 0, type, done) }
    }

    @Test
    fun vipRuleRaisesTheRingUntilTheCallIsAnsweredThenRestoresIt() {
        vipRule(1)
        val audio = app.getSystemService(AudioManager::class.java)
        // The ring volume starts at 2, so both the raise to the maximum and the restore to 2 are
        // visible.
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0)
        val (_, telecom) = ringingService()
        waitUntil("the raised ring") { audio.getStreamVolume(AudioManager.STREAM_RING) == audio.getStreamMaxVolume(AudioManager.STREAM_RING) }

        telecom.update(Call.STATE_ACTIVE, number)
        waitUntil("the restored ring") { audio.getStreamVolume(AudioManager.STREAM_RING) == 2 }
    }

    @Test
    fun broadcastRuleAnswersOnItsOwnOnTheSpeaker() {
        vipRule(2)
        val (_, telecom) = ringingService()
        telecom.audio(CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
        // Each poll idles the looper for 500 ms, because the answer comes from delayed work.
        waitUntil("the answer") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); telecom.asked("answerCall(c1,0)") }

        telecom.update(Call.STATE_ACTIVE, number)
        waitUntil("the speaker") { telecom.asked("setAudioRoute(8") }
    }

    @Test
    fun aBroadcastCallerWhoHangsUpFirstLeavesTheNextCallOnTheEarpiece() {
        vipRule(2)
        val (_, telecom) = ringingService()
        TestSupport.drain()
        // The caller hangs up while the call is still ringing, before the broadcast rule has
        // answered; the 3 s idle lets any delayed answer or route change run.
        telecom.update(Call.STATE_DISCONNECTED, number)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        // The next call comes from a number with no VIP rule and reuses the id c1.
        telecom.add(Call.STATE_RINGING, "0529876543")
        telecom.audio(CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
        telecom.update(Call.STATE_ACTIVE, "0529876543")
        TestSupport.drain()
        // The list of requests is never cleared, so this shows that neither call asked for the
        // speaker route.
        assertFalse(telecom.asked("setAudioRoute(8"))
    }

    @Test
    fun endedCallOpensThePostCallScreenAndTheCallLogIsRefreshed() {
        // Dana calls from her second number: the notification shows it and Call back dials it.
        val (service, telecom) = ringingService(other)
        // Empties the started-activity queue, so the check after the hang-up sees only what the
        // disconnect started.
        started()
        val screen = callScreen()
        waitUntil("the caller") { screen.get().findViewById<TextView>(R.id.callerName)?.text == "Dana" }
        waitUntil("the notification") { shadowOf(service).lastForegroundNotification != null }
        // The notification's RemoteViews are inflated into a FrameLayout so their text can be
        // read; they must show Dana's second number, as formatted by PhoneFormatter.
        val shown = shadowOf(service).lastForegroundNotification.contentView.apply(app, FrameLayout(app))
        assertEquals(PhoneFormatter.format(other), shown.findViewById<TextView>(R.id.phone).text)
        telecom.update(Call.STATE_ACTIVE, other)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The call-log row is inserted before the disconnect, so the import that follows it finds
        // exactly one call.
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, android.content.ContentValues().apply {
            put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.DATE, System.currentTimeMillis())
            put(CallLog.Calls.DURATION, 65); put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE)
        })
        telecom.update(Call.STATE_DISCONNECTED, other)

        assertTrue(PostCallActivity::class.java.name in started())
        assertTrue(screen.get().isFinishing)
        // FakeTelecom dates each call 65 000 ms before it is built, and the log row also says 65
        // s. The pattern accepts 01:05 to 01:09, leaving a few seconds for time spent in the test.
        assertTrue(ServiceLocator.get(CallStateModel::class.java).callDuration!!.matches(Regex("01:0[5-9]")))
        // The call log is imported once no call is left
        waitUntil("the call log") { db<UsersDB.TableCounts> { db, done -> db.getCounts(done) }.callCount == 1 }

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        // A new post-call screen dials the number the call actually came from, other, not Dana's
        // first number.
        Robolectric.buildActivity(PostCallActivity::class.java).setup().get().findViewById<View>(R.id.callButton).performClick()
        assertEquals("tel:$other", awaitCallIntent().dataString)
    }

    @Test
    fun aCallerFoundByLookupTakesTheirImageToThePostCallScreen() {
        // The caller's image goes to the post-call screen only after TestSupport.pay.
        TestSupport.pay()
        val (_, telecom) = ringingService()
        started()
        val screen = callScreen().get()
        waitUntil("the caller") { screen.findViewById<TextView>(R.id.callerName)?.text == "Dana" }
        val dana = ServiceLocator.get(CallStateModel::class.java).currentContact!!
        telecom.update(Call.STATE_DISCONNECTED, number)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The post-call screen is started for a result, so it is looked for in the for-result
        // queue, and its options carry the scene-transition data.
        val post = generateSequence { shadowOf(app).nextStartedActivityForResult }.first { it.intent.component?.className == PostCallActivity::class.java.name }
        // The shared elements are named after the looked-up contact's id and "duration", in that
        // order.
        assertEquals(listOf("${dana.id}", "duration"), ActivityOptions.fromBundle(post.options).sceneTransitionInfo?.sharedElementNames)
    }

    @Test
    fun theSlotDialogReportsOnlyTheChosenSlot() {
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val slots = ArrayList<Int>()
        // The listener adds every slot it is given, so the single-entry list shows that choosing
        // sim2 reported slot 1 once and nothing else.
        SelectSlotCommand().setForceDialog(true).setContactEntity(ContactEntity()).setListener { slots += it }.loadSavedSlot()
        chooseSim2()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), slots)
    }

    @Test
    fun postCallScreenOffersBlockNumberPaidBlockRegionAddContactAndCallBack() {
        // The post-call screen reads the number and duration from CallStateModel, so they are set
        // before the screen is built.
        ServiceLocator.get(CallStateModel::class.java).apply { phoneNumber = "052-765-4321"; callDuration = "01:05" }
        val screen = Robolectric.buildActivity(PostCallActivity::class.java).setup().get()
        // With a number in CallStateModel, the screen stays open, and the paywall check below
        // confirms it did not start SubscriptionActivity.
        assertFalse("opening it neither closes it nor opens the paywall", screen.isFinishing)
        assertFalse(SubscriptionActivity::class.java.name in started())
        assertEquals("01:05", screen.findViewById<TextView>(R.id.duration).text)
        assertEquals("052-765-4321", screen.findViewById<TextView>(R.id.phoneNumber).text)
        for (id in listOf(R.id.blockAllStateCalls, R.id.blockThisNumberButton, R.id.addNewContact, R.id.callButton)) {
            assertEquals(View.VISIBLE, screen.findViewById<View>(id).visibility)
        }

        screen.findViewById<View>(R.id.addNewContact).performClick()
        waitUntil("the new-contact dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        screen.findViewById<View>(R.id.callButton).performClick()
        // The dialled data keeps the number exactly as stored, dashes included.
        assertEquals("tel:052-765-4321", awaitCallIntent().dataString)

        // Both blocks close the screen: the number is blocked, the region needs a subscription.
        screen.findViewById<View>(R.id.blockThisNumberButton).performClick()
        // The number blocked with dashes is found under its digits alone; the result is polled
        // because the block is written asynchronously.
        waitUntil("the block") { db<Int> { db, done -> db.checkBlocked("0527654321", done) } > 0 }
        screen.findViewById<View>(R.id.blockAllStateCalls).performClick()
        // For an unpaid user the region block opens SubscriptionActivity instead of blocking, and
        // the screen still closes.
        assertTrue(SubscriptionActivity::class.java.name in started())
        assertTrue(screen.isFinishing)
    }
}
