/*
 * Shows an ongoing phone call and ends itself when the call is gone. It picks a layout for the
 * call state, binds the call buttons and keypad, and shows the caller's photo, name, number and
 * SIM label while a timer refreshes the duration. onStart, onNewIntent, call-state signals and the
 * dialer toggle all go through scheduleUpdate, which throttles calls to update. update checks that
 * callModel still has an active call and that callViewModel is dirty before it rebuilds the
 * screen. Wake locks taken in onCreate light the screen and are later swapped for a proximity
 * lock; finishCall releases them and then opens PostCallActivity or just finishes.
 */
package com.mibevia.beep.call

import android.annotation.SuppressLint
import android.app.SharedElementCallback
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.mibevia.beep.App
import com.mibevia.beep.AudioRouteController
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.Call2
import com.mibevia.beep.CallStateListener
import com.mibevia.beep.CallStateModel
import com.mibevia.beep.CallVerifier
import com.mibevia.beep.CallViewModel
import com.mibevia.beep.ClickBinder
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.HangoutEvent
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.Logger
import com.mibevia.beep.MuteController
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.screens.main.dialer.model.DialerModel
import com.mibevia.beep.utils.SystemUtils
import com.mibevia.beep.vip.VipModel

class CallActivity : BaseActivity3() {
    /**
     * The tag includes the activity's toString, so log lines from two instances can be told apart.
     */
    private val logger2 = Logger.create("CallActivity $this")

    /**
     * Every service is resolved lazily, so nothing is looked up until first use; callModel is
     * first read in onCreate.
     */
    private val callModel by lazy { ServiceLocator.get(CallModel::class.java) }
    private val usersDB by lazy { ServiceLocator.get(UsersDB::class.java) }
    private val callViewModel by lazy { ServiceLocator.get(CallViewModel::class.java) }
    /**
     * Mute and audio-route changes are not applied here; they go to the dispatchers of the
     * controllers from ServiceLocator2.
     */
    private val muteSignal by lazy { ServiceLocator2.get(MuteController::class.java).dispatcher }
    private val audioRouteSignal by lazy { ServiceLocator2.get(AudioRouteController::class.java).dispatcher }
    private val dialerModel by lazy { ServiceLocator.get(DialerModel::class.java) }
    private val callStateModel by lazy { ServiceLocator.get(CallStateModel::class.java) }
    private val vipModel by lazy { ServiceLocator.get(VipModel::class.java) }

    /**
     * Keeps R.id.timer refreshed while started; it is restarted after every layout change because
     * each layout has its own timer view.
     */
    private val callTimer = CallTimer()
    private val callVerifier = CallVerifier()

    /**
     * Scene root that every call layout is inflated into; set in onCreate, before onStart can
     * trigger an update.
     */
    private lateinit var rootView: FrameLayout
    private var callerInfo: ContactEntity? = null
    /**
     * Layout currently shown in rootView, or 0 for none; transitionToLayout does nothing when
     * asked for this same layout.
     */
    private var layoutId = 0
    /**
     * Makes wakeScreen acquire its locks once per instance, although onNewIntent calls it again.
     */
    private var wakeRequested = false
    /**
     * screenWakeLock and partialWakeLock come from wakeScreen, and callWakeLock is the proximity
     * lock from setCallConnected.
     */
    private var screenWakeLock: PowerManager.WakeLock? = null
    private var partialWakeLock: PowerManager.WakeLock? = null
    private var callWakeLock: PowerManager.WakeLock? = null

    /**
     * Monotonic time of the last update in milliseconds, taken from System.nanoTime, so wall-clock
     * changes do not affect throttling.
     */
    private var lastUpdateMillis: Long = 0
    /**
     * True while an update is queued, so further requests in the same window merge into it instead
     * of queuing more.
     */
    private var updatePending = false
    /**
     * Latched to true by CallTimer once the call is holding or active and passed to getStatusText;
     * nothing here sets it back.
     */
    private var connected = false

    /**
     * The order matters. The enter transition is postponed before any view exists. initFromCall
     * reads callerInfo from the contact the call was placed to. When the contact is already known,
     * the outgoing layout is shown at once.
     */
    override fun onCreate(bundle: Bundle?) {
        logger2.log("On create")
        super.onCreate(bundle)
        showOverLockScreen2()
        // The postponed transition is resumed by onMapSharedElements, by loadImage once the photo
        // loads or when there is no image view, or by showPlaceholder. Clearing the avatar view
        // keeps a later onCreate from postponing again.
        if (callModel.avatarView != null) {
            postponeEnterTransition()
            callModel.clearCallerState()
        }
        setContentView(R.layout.call_activity)
        rootView = findViewById(R.id.sceneContainer)
        // Must run before the null check below, because it fills callerInfo.
        initFromCall()
        if (callerInfo != null) {
            // Inflated without attaching and then added by hand; recording layoutId means a
            // dialing or connecting state does not transition to the same layout again.
            rootView.addView(layoutInflater.inflate(R.layout.call_outgoing, rootView, false))
            layoutId = R.layout.call_outgoing
        }
        // Registered after the content view exists, because the callback looks up R.id.userImage.
        setupSharedElements()
        wakeScreen()
    }

    private fun setupSharedElements() {
        setEnterSharedElementCallback(object : SharedElementCallback() {
            // Maps the contact id, as a string, to the photo view, which is the same name
            // loadImage sets as the transition name. It resumes the postponed transition only when
            // names are given and the photo view exists.
            override fun onMapSharedElements(names: List<String>?, sharedElements: MutableMap<String, View>?) {
                logger2.log("onMapSharedElements", names, sharedElements)
                if (names.isNullOrEmpty()) {
                    return
                }
                val view = findViewById<View>(R.id.userImage) ?: return
                callerInfo?.let { sharedElements?.set("${it.id}", view) }
                startPostponedEnterTransition()
            }

            override fun onSharedElementStart(sharedElementNames: List<String>?, sharedElements: List<View>?, sharedElementSnapshots: List<View>?) {
                logger2.log(sharedElementNames, sharedElements, sharedElementSnapshots)
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots)
            }
        })
    }

    private fun initFromCall() {
        callerInfo = callModel.currentContact
        callStateModel.reset()
        // currentContact is used only once, so a later call does not pick up this contact.
        callModel.currentContact = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also runs when the activity is destroyed without finishCall, so no lock outlives the
        // screen.
        releaseWakeLocks()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        logger2.log("onNewIntent")
        // Only the first wakeScreen call of an instance does anything, so this mostly relies on
        // scheduleUpdate.
        wakeScreen()
        scheduleUpdate("onNewIntent")
    }

    override fun onStart() {
        super.onStart()
        // Started and stopped with visibility, so the 100 ms refresh chain does not run while the
        // screen is hidden.
        callTimer.start2()
        scheduleUpdate("On Start")
    }

    override fun onStop() {
        super.onStop()
        callTimer.stop()
    }

    private fun releaseWakeLocks() {
        releaseLock(screenWakeLock)
        releaseLock(partialWakeLock)
        releaseLock(callWakeLock)
        // Clearing the fields lets this method run twice and lets setCallConnected take a new
        // proximity lock later.
        screenWakeLock = null
        partialWakeLock = null
        callWakeLock = null
    }

    private fun releaseLock(lock: PowerManager.WakeLock?) {
        if (lock != null) {
            // WakeLock.release throws when the lock is no longer held, for example after its
            // timeout; catching it lets the remaining locks still be released.
            try {
                lock.release()
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun registerSignals(signalsHelper: SignalsHelper) {
        // Audio-state events only refresh the three button highlights; call-state changes go
        // through the throttled full update.
        signalsHelper.register(HangoutEvent::class.java, HangoutEvent {
            updateMuteButton()
            updateSpeakerButton()
            updateBluetoothButton()
        })
        signalsHelper.register(CallStateListener::class.java, CallStateListener { _ -> scheduleUpdate("onStateChanged") })
    }

    // Runs the update at most once per second
    private fun scheduleUpdate(debugReason: String) {
        if (updatePending) {
            return
        }
        updatePending = true
        // Example: if the last update ran at 10,000 ms and a request comes at 10,300, since is 300
        // and the update is posted 700 ms later; a request at 11,500 runs at once.
        val since: Long = System.nanoTime() / (1000 * 1000) - lastUpdateMillis
        if (since < 1000) {
            App.handler.postDelayed({ update(debugReason) }, 1000 - since)
        } else {
            update(debugReason)
        }
    }

    private fun update(debugReason: String) {
        // A delayed update can arrive after the activity has finished, so it stops here.
        if (isFinishing || isDestroyed) return
        // The timestamp and flag are set first, so requests made while this update runs are
        // throttled against it.
        lastUpdateMillis = System.nanoTime() / 1_000_000
        updatePending = false

        // verifyCall finishes the activity when callModel has no active call.
        if (!verifyCall(debugReason)) return
        // When callViewModel is not dirty after getting the current call and dialer flag, the rest
        // of the update is skipped.
        if (!initCallViewModel()) return
        // Restarted so the timer picks up the timer view of the layout now showing.
        callTimer.start2()

        val call = callModel.activeCall

        if (!callVerifier.verify(call, callModel.isDialerOpen)) return
        logCallDetails(call)
        setCallConnected(call)
        // A missing call maps to -1, which matches no branch in initLayout and leaves the layout
        // as it is.
        initLayout(call?.state ?: -1)
        setupButtons(call)
        call?.let { setupKeypad(it) }
        loadCallerInfo()
        showPhoneNumber()
        updateSimLabels()
    }

    private fun logCallDetails(call: Call2?) {
        // For a tel: handle the scheme-specific part is the number itself.
        val handle: Uri? = call?.details?.handle
        logger2.log("phone number", handle?.schemeSpecificPart, "Call", call)
    }

    private fun setCallConnected(call: Call2?) {
        val state = call?.state
        // The proximity lock is taken once per lock lifetime: when the call is dialing, connecting
        // or active and none is held yet.
        if ((state == Call.STATE_ACTIVE
        || state == Call.STATE_CONNECTING
        || state == Call.STATE_DIALING)
            && callWakeLock == null) {

            // Turns the screen off while the phone is held to the ear
            val wakeLock = powerManager.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                packageName + "_3:" + "Call"
            )

            // The timeout of Integer.MAX_VALUE milliseconds is about 24.8 days, so in practice the
            // lock lasts until releaseWakeLocks.
            wakeLock.acquire(Integer.MAX_VALUE.toLong())
            callWakeLock = wakeLock
            // The full wake lock is dropped so it no longer holds the screen on once the proximity
            // lock takes over; the partial lock stays held.
            screenWakeLock?.let {
                releaseLock(it)
                screenWakeLock = null
            }
        }
    }

    private fun finishCall() {
        logger2.log("App finished")
        // Locks are released before either exit path.
        releaseWakeLocks()
        // PostCallActivity opens unless the user turned the call summary off (only VIP users can).
        // Otherwise the activity just goes back.
        if (!vipModel.shouldShowCallSummary()) {
            finish()
            return
        }
        // A caller found by the phone lookup is known only to callStateModel.
        val callerInfo = callerInfo ?: callStateModel.currentContact
        val userImage = findView(R.id.userImage)
        val data = if (callerInfo != null) callerInfo.id.toString() else null
        // Each pair couples a view with a string: the photo with the contact id, or null when no
        // contact is known, and the timer with "duration".
        SystemUtils.launchActivity(PostCallActivity::class.java, arrayOf(userImage to data, findView(R.id.timer) to "duration"))
        finish()
    }

    private fun verifyCall(debugReason: String): Boolean {
        logger2.log("verifyCall", debugReason, "callViewModel.isDirty()", callViewModel.isDirty())
        val call = callModel.activeCall
        // Without an active call there is nothing to show, so the screen closes and update stops.
        if (call == null) {
            logger2.log("call == null")
            finishCall()
            return false
        }
        logger2.log("verifyCall success")
        return true
    }

    private fun initCallViewModel(): Boolean {
        logger2.log("initCallViewModel")
        val call = callModel.activeCall
        // Both inputs are passed in before the dirty check, so a change in either the call or the
        // dialer flag can trigger a refresh.
        callViewModel.setCall(call)
        callViewModel.setDialerOpen(callModel.isDialerOpen)
        if (!callViewModel.isDirty()) {
            logger2.log("initCallViewModel error")
            return false
        }
        callViewModel.refresh()
        logger2.log("initCallViewModel success")
        return true
    }

    private fun initLayout(state: Int) {
        logger2.log("initLayout", state)
        // Ringing shows the incoming layout, dialing or connecting the outgoing one, and active
        // the live layout with or without the dialer. Disconnected finishes. Holding and any other
        // state keep the current layout.
        when (state) {
            Call.STATE_RINGING -> {
                transitionToLayout(R.layout.call_incoming)
            }
            Call.STATE_DIALING, Call.STATE_CONNECTING -> {
                transitionToLayout(R.layout.call_outgoing)
            }
            Call.STATE_ACTIVE -> {
                transitionToLayout(if (callModel.isDialerOpen) R.layout.call_live_with_dialer else R.layout.call_live)
            }
            Call.STATE_DISCONNECTED -> {
                finishCall()
            }
        }
    }

    private fun registerTransitionListener() {
        // This uses the platform android.transition type, because the window's shared element
        // transition is not an androidx one. When it ends, the image circle fades in over 300 ms.
        window.sharedElementEnterTransition.addListener(object : android.transition.Transition.TransitionListener {
            override fun onTransitionEnd(transition: android.transition.Transition?) {
                findViewById<View>(R.id.imageCircle).animate().alpha(1f).setDuration(300).start()
            }
            override fun onTransitionCancel(transition: android.transition.Transition?) {}
            override fun onTransitionPause(transition: android.transition.Transition?) {}
            override fun onTransitionResume(transition: android.transition.Transition?) {}
            override fun onTransitionStart(transition: android.transition.Transition?) {}
        })
    }

    private fun loadImage(callerInfo: ContactEntity?) {
        // The container is made visible for both a real caller and the placeholder.
        findViewById<View>(R.id.imageContainer)?.visibility = View.VISIBLE
        logger2.log("Image loading")
        val userImage = findViewById<ImageView>(R.id.userImage)
        registerTransitionListener()
        // Layouts without a photo view resume the postponed transition at once, so the entry
        // animation is not left waiting.
        if (userImage == null) {
            startPostponedEnterTransition()
            return
        }
        // A contact without a photo uses photoId 0, which shows the default avatar.
        ViewCompat.setTransitionName(userImage, "${callerInfo?.id}")
        val imageLoader = ImageLoader2(userImage)
        // The transition resumes only after the photo has loaded, so the shared image animates
        // with its picture in place.
        imageLoader.onDone {
            logger2.log("Image loaded")
            startPostponedEnterTransition()
        }
        imageLoader.withContactId(callerInfo?.photoId ?: 0L)
        imageLoader.load()
    }

    private fun setupKeypad(call: Call2) {
        // key_0 serves as a probe: layouts without a keypad skip all twelve keys, while a layout
        // that has key_0 must have the other eleven.
        findViewById<View>(R.id.key_0) ?: return
        setKeyListener(R.id.key_0, call)
        setKeyListener(R.id.key_1, call)
        setKeyListener(R.id.key_2, call)
        setKeyListener(R.id.key_3, call)
        setKeyListener(R.id.key_4, call)
        setKeyListener(R.id.key_5, call)
        setKeyListener(R.id.key_6, call)
        setKeyListener(R.id.key_7, call)
        setKeyListener(R.id.key_8, call)
        setKeyListener(R.id.key_9, call)
        setKeyListener(R.id.key_hash, call)
        setKeyListener(R.id.key_star, call)
    }

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    private fun setKeyListener(id: Int, call: Call2) {
        val button = findViewById<Button>(id)
        // The first character of the key's label is both the DTMF digit sent and the character
        // appended to dialerText.
        val text = button.text
        // A touch listener is used instead of a click listener so the tone lasts from press to
        // release; returning true consumes the event.
        button.setOnTouchListener { _, event ->
            // Tones are only played during an active call
            if (call.state != Call.STATE_ACTIVE) {
                call.stopDtmfTone()
                return@setOnTouchListener false
            }
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    call.playDtmfTone(text[0])
                    findViewById<TextView>(R.id.dialerText)?.let { it.text = "${it.text}${text[0]}" }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    call.stopDtmfTone()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Posts itself on the timer view every 100 ms, so its callbacks live on that view and stop
     * must remove them from the same view.
     */
    inner class CallTimer : Runnable {

        var timerView: TextView? = null

        fun start2() {
            // The pending run is removed from the old view before the view is replaced; otherwise
            // the old chain would keep posting alongside the new one.
            stop()
            timerView = findViewById(R.id.timer)
            run()
        }

        fun stop() {
            timerView?.removeCallbacks(this)
        }

        @SuppressLint("SwitchIntDef")
        override fun run() {
            // When the layout has no timer view the chain ends here and nothing is reposted.
            timerView ?: return
            // A null status text leaves the timer's current text unchanged.
            val callDuration = CallNotification.getStatusText(callModel.activeCall, connected)
            if (callDuration != null) {
                timerView?.text = callDuration
            }
            val call = callModel.activeCall
            val state = call?.state
            if (state == Call.STATE_HOLDING || state == Call.STATE_ACTIVE) {
                connected = true
            }
            // Reposts on the same view, so the text updates ten times a second until stop.
            timerView?.postDelayed(this, 100)
        }
    }

    private fun setupButtons(call: Call2?) {
        // Each lambda becomes a View.OnClickListener by SAM conversion, and setupButton skips any
        // button whose container is not in the current layout.
        setupButton(R.id.answerButtonContainer, R.id.answerButton, R.drawable.call_icon, "call", { call?.answer(VideoProfile.STATE_AUDIO_ONLY) })
        setupButton(R.id.hangUpButtonContainer, R.id.hangUpButton, R.drawable.end_call_icon, "end_call", { ServiceLocator.get(HangoutCommand::class.java).hangUp() })

        // Toggles mute: muted gives setMuted(false) and unmuted gives setMuted(true); with no
        // audio state the comparison is false, so it unmutes.
        setupButton(R.id.muteButtonContainer, R.id.muteButton, R.drawable.mute_icon, "mute_icon", { muteSignal.setMuted(callModel.audioState?.isMuted == false) })
        setupButton(R.id.speakerButtonContainer, R.id.speakerButton, R.drawable.speaker, "speaker", { routeAudio(CallAudioState.ROUTE_SPEAKER) })
        setupButton(R.id.dialerButtonContainer, R.id.dialerButton, R.drawable.dialer_icon, "dialerButton", { toggleDialer() })
        setupButton(R.id.bluetoothButtonContainer, R.id.bluetoothButton, R.drawable.blutooth_icon, "bluetoothButton", { routeAudio(CallAudioState.ROUTE_BLUETOOTH) })
        // The add-call button is shown only when callModel.canAddCall is true, and tapping it only
        // shows a toast.
        findViewById<View>(R.id.addCallButtonContainer)?.also { if(callModel.canAddCall) it.visibility = View.VISIBLE else it.visibility = View.GONE }
        setupButton(R.id.addCallButtonContainer, R.id.addCallButton, R.drawable.pluse_icon, "addCallButton", {
            Toast.makeText(App.context, R.string.conferemce_coming_soon, Toast.LENGTH_LONG).show()
        })

        // After the buttons are bound again, their highlights are synced to the current audio
        // state.
        updateMuteButton()
        updateSpeakerButton()
        updateBluetoothButton()
    }

    private fun setupButton(buttonId: Int, buttonIconId: Int, iconId: Int, contentDescription: String, clickListener: View.OnClickListener?) {
        // Lookups go through rootView; the icon lookup is not null-checked, so a layout that has
        // the container must also have the icon.
        val button = rootView.findViewById<View>(buttonId) ?: return
        rootView.findViewById<ImageView>(buttonIconId).setImageResource(iconId)
        ClickBinder.bindClick(button, contentDescription) { view -> clickListener?.onClick(view) }
    }

    private fun updateMuteButton() {
        // Without an audio state the highlight is left as it was.
        val callAudioState = callModel.audioState ?: return
        setButtonHighlight(R.id.muteButtonContainer, callAudioState.isMuted)
    }

    private fun updateSpeakerButton() {
        val callAudioState = callModel.audioState ?: return
        setButtonHighlight(R.id.speakerButtonContainer, callAudioState.route == CallAudioState.ROUTE_SPEAKER)
    }

    private fun updateBluetoothButton() {
        val callAudioState = callModel.audioState ?: return
        setButtonHighlight(R.id.bluetoothButtonContainer, callAudioState.route == CallAudioState.ROUTE_BLUETOOTH)
    }

    private fun setButtonHighlight(buttonId: Int, highlight: Boolean) {
        val buttonContainer = findViewById<View>(buttonId)
        if (highlight) {
            buttonContainer?.setBackgroundResource(R.drawable.circle2)
        } else {
            buttonContainer?.background = null
        }
    }

    private fun transitionToLayout(layoutId: Int) {
        // Repeated updates with an unchanged state do not animate again.
        if (this.layoutId == layoutId) {
            return
        }
        this.layoutId = layoutId
        val scene = Scene.getSceneForLayout(rootView, layoutId, this)

        // TransitionManager.go swaps in the new views at once and animates afterwards, so the rest
        // of update binds buttons on the new layout. The timer restarts at the end or on cancel
        // because its view was replaced.
        TransitionManager.go(
            scene,
            TransitionSet()
                .setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                .addTransition(AutoTransition())
                .addListener(object : TransitionListenerAdapter() {
                    override fun onTransitionEnd(transition: Transition) {
                        super.onTransitionEnd(transition)
                        callTimer.start2()
                    }
                    override fun onTransitionCancel(transition: Transition) {
                        super.onTransitionCancel(transition)
                        callTimer.start2()
                    }
                })
        )
    }

    private fun routeAudio(route: Int) {
        val callAudioState = callModel.audioState ?: return
        var callRoute = route
        // Route constants are bit flags, and infix and binds tighter than ==. Example: with a mask
        // of earpiece 1 plus speaker 8, which is 9, a Bluetooth request of 2 gives 9 and 2 = 0, so
        // a toast shows.
        if (callAudioState.supportedRouteMask and route == 0) {
            Toast.makeText(App.context, R.string.action_not_available, Toast.LENGTH_LONG).show()
            return
        } else if (callAudioState.route == route) {
            // Tapping the route already in use switches to the route callModel.getAudioRoute()
            // returns, so the button acts as a toggle.
            callRoute = callModel.getAudioRoute()
        }
        logger2.log("selected rout", callRoute)
        audioRouteSignal.setRoute(callRoute)
    }

    private fun toggleDialer() {
        // The next update reads this flag and picks the live layout with or without the dialer.
        callModel.isDialerOpen = !callModel.isDialerOpen
        scheduleUpdate("toggleDialer")
    }

    override fun onBackPressed() {
        // Back never leaves the call screen; it only closes an open dialer.
        if (!callModel.isDialerOpen) {
            return
        }
        toggleDialer()
    }

    private fun wakeScreen() {
        if (wakeRequested)
            return
        wakeRequested = true

        logger2.log("waking up the screen")

        val powerManager = powerManager
        // ACQUIRE_CAUSES_WAKEUP makes the full lock turn the screen on, while the partial lock
        // keeps the CPU running; the _1, _2 and _3 tags tell the three locks apart.
        val wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            packageName + "_1:" + "Call"
        )
        // get a wake lock
        // this is an ugly way of waking up the screen
        wakeLock.acquire(Integer.MAX_VALUE.toLong())
        partialWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            packageName + "_2:" + "Call"
        )

        partialWakeLock?.acquire(Integer.MAX_VALUE.toLong())
        screenWakeLock = wakeLock
    }

    private fun loadCallerInfo() {
        // A contact known from initFromCall is shown directly; otherwise the caller is looked up
        // by the decoded number, and with no number the placeholder shows.
        val info = callerInfo
        if (info != null) {
            showCaller(info)
            return
        }
        val number = callModel.decodedNumber
        if (number == null) {
            showPlaceholder()
            return
        }
        // The lookup is asynchronous; its result comes on the database thread and is shown on the
        // main thread. The result is ignored once the activity is finishing or destroyed. Errors
        // are reported instead of thrown, so the callback cannot crash the screen.
        usersDB.findContactByPhone(number, object : ResultCallback2<ContactEntity?>() {
            override fun onResult(result: ContactEntity?) = runOnUiThread {
                try {
                    if (isFinishing || isDestroyed) {
                        return@runOnUiThread
                    }
                    if (result == null) {
                        showPlaceholder()
                    } else {
                        // The looked-up number is written onto the found contact before it is
                        // shown and stored.
                        showCaller(result.also { it.phone = number })
                    }
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }
        })
    }

    private fun showPlaceholder() {
        // The transition resumes here because the placeholder has no photo to wait for.
        startPostponedEnterTransition()
        val caller = ContactEntity()
        caller.phone = callModel.decodedNumber
        loadImage(caller)
    }

    private fun showCaller(caller: ContactEntity) {
        // The contact stored here is the one PostCallActivity shows.
        callStateModel.currentContact = caller
        loadImage(caller)
        showCallerName(caller)
    }

    private fun showCallerName(caller: ContactEntity?) {
        // A null contact or name clears the caller name text.
        findViewById<TextView>(R.id.callerName)?.text = caller?.name
    }

    private fun showPhoneNumber() {
        val phoneNumber = findViewById<TextView>(R.id.phoneNumber)
        if (phoneNumber != null) {
            // The formatted number is also stored in callStateModel.
            val number = PhoneFormatter.format(callModel.decodedNumber)
            phoneNumber.text = number
            callStateModel.phoneNumber = number
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSimLabels() {
        // With a single SIM the labels are not touched at all.
        if(dialerModel.hasMultipleSims()) {

            val call = callModel.activeCall
            // A layout without simLeft skips the labels, while one that has it is expected to have
            // simRight too.
            val simLeft = findViewById<TextView>(R.id.simLeft) ?: return
            val simRight = findViewById<TextView>(R.id.simRight)

            if (call == null) {
                simLeft.visibility = View.GONE
                simRight.visibility = View.GONE
                return
            }

            // A call without an account handle leaves the labels as they are.
            val simId = call.details?.accountHandle ?: return

            val simIds = dialerModel.getPhoneAccounts()
            var index = -1
            // Finds the position of the call's account among the phone accounts, and the last
            // match wins. Example: for accounts [A, B] and a call on B, the index is 1, so both
            // labels read SIM 2 in blue.
            simIds?.forEachIndexed { i, s -> if (s != null && TextUtils.equals(s.id, simId.id)) index = i }
            if(index == -1) {
                simLeft.visibility = View.GONE
                simRight.visibility = View.GONE
                return
            }

            arrayOf(simLeft, simRight).forEach {

                it.visibility = View.VISIBLE

                // Both labels get the same text; an index above 2 makes them visible but leaves
                // their text unchanged.
                when (index) {
                    0 -> {
                        it.text = "SIM 1"
                        it.setTextColor(it.resources.getColor(R.color.green, App.context.theme))
                    }

                    1 -> {
                        it.text = "SIM 2"
                        it.setTextColor(it.resources.getColor(R.color.blue, App.context.theme))
                    }

                    2 -> {
                        it.text = "SIM 3"
                        it.setTextColor(it.resources.getColor(R.color.red, App.context.theme))
                    }
                }
            }
        }
    }

    private fun showOverLockScreen2() {
        showOverLockScreen()
        // Devices on API 27 and newer use setTurnScreenOn, and older ones use the window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    private fun findView(viewId: Int): View? {
        return findViewById(viewId)
    }

    /**
     * Fetched from the application context on every access rather than cached.
     */
    private val powerManager: PowerManager
        get() = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

    companion object
}
