/*
 * Keeps an ongoing foreground notification for the current call. `start` registers call-state and
 * hangout listeners, launches a daemon thread that polls until the call model has no active call
 * and then posts `stopNotification`, and looks up the caller by the end of the number. The lookup
 * result is built into a notification on `App.executor`, with a Glide avatar loaded synchronously
 * and cropped to a circle, then posted with `startForeground`. Later events reuse the saved
 * builder and views to re-notify under the same id. Buttons in the custom view send broadcasts to
 * `MyBroadcastReceiver`, and the companion formats status text and elapsed call time.
 */
package com.mibevia.beep.call

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.mibevia.beep.App
import com.mibevia.beep.AudioRouteController
import com.mibevia.beep.CallStateListener
import com.mibevia.beep.CallStateModel
import com.mibevia.beep.Call2
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.DisplayUtils
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.HangoutEvent
import com.mibevia.beep.ImageLoader2
import com.mibevia.beep.Logger
import com.mibevia.beep.MuteController
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.ResourceStrings
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.db.UsersDB
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class CallNotification {

    /**
     * Null before `start` and after `stopNotification`. The main-thread posts in
     * `postCallNotification` and `updateNotification` check it, so work that finishes after a stop
     * posts nothing.
     */
    private var service: Service? = null
    /**
     * Kept from the last `buildNotification` so `updateNotification` can rebuild with fresh button
     * state without reloading the avatar; it stays null until the first build succeeds.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Replaced by each build; the builder holds this same object as its content view, so later
     * `setInt`/`setViewVisibility` calls change what the next `build()` shows.
     */
    private var remoteViews: RemoteViews? = null
    private val usersDB by lazy { ServiceLocator[UsersDB::class.java] }
    private val callModel by lazy { ServiceLocator[CallModel::class.java] }
    private val logger = Logger.create("callNotification")
    private val eventBus = SignalsHelper()

    fun start(service: Service) {
        // The watcher starts before any check on the call, so if no call is active yet it exits at
        // once and posts `stopNotification`.
        startWatcherThread()
        this.service = service
        eventBus.register(CallStateListener::class.java, CallStateListener { onCallStateChanged(it) })
        eventBus.register(HangoutEvent::class.java, HangoutEvent { onHangoutEvent() })

        // With no decoded number the listeners and the watcher stay, but no notification is ever
        // posted by `start`.
        val number = callModel.decodedNumber ?: return

        // Keeps at most the last 9 characters for the lookup. For example, "+15551234567" (12
        // chars) becomes substring(3) = "551234567"; a number of 9 or fewer characters is kept
        // whole because the start index is clamped to 0.
        val trimmed = number.substring((number.length - 9).coerceAtLeast(0))

        usersDB.findContactByPhone(trimmed, object : ResultCallback2<ContactEntity?>() {
            override fun onResult(contactEntity: ContactEntity?) {
                logger.log("onResult", contactEntity)
                // A found contact gets the full number so the view shows it untrimmed. With no
                // match, a new entity takes the caller display name from the call details, and the
                // name stays unset when there are no details.
                val contact = contactEntity?.also { it.phone = number } ?: ContactEntity().apply {
                    phone = number
                    val activeCall = callModel.activeCall
                    if (activeCall != null && activeCall.details != null) {
                        name = activeCall.details!!.callerDisplayName
                    }
                }

                // The response may arrive after stopNotification() was called, so recheck before updating
                if (callModel.activeCall != null && eventBus.isRegistered()) {
                    runUpdateDetails(contact)
                }
            }
        })
    }

    /**
     * Runs on the daemon thread, checking every 500 ms. An interrupt is only printed and the loop
     * continues, so only the active call becoming null ends it.
     */
    private fun waitForCallEnd() {
        while (callModel.activeCall != null) {
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        // The stop is posted to the main handler, so `service` is cleared on the same thread that
        // reads it in the posted updates.
        App.handler.post(this::runStopNotification)
    }

    private fun runStopNotification() {
        stopNotification()
    }

    /**
     * `stopForeground(true)` also removes the notification. Releasing the bus ends further update
     * events and is what the `isRegistered()` recheck in `start`'s callback sees.
     */
    fun stopNotification() {
        service?.stopForeground(true)
        service = null
        eventBus.release()
    }

    /**
     * Building runs on the executor because `loadAvatar` blocks until Glide returns the bitmap.
     */
    private fun postDetailsUpdate(contact: ContactEntity?) {
        if (contact == null) {
            return
        }
        App.executor.execute { postCallNotification(contact) }
    }

    private fun postCallNotification(contact: ContactEntity) {
        val notification = buildNotification(contact) ?: return
        notification.`when` = System.currentTimeMillis() - 5000

        // The call is read on the worker thread after the slow build. The posted block uses this
        // snapshot for the call but reads `service` live, so a stop that happened meanwhile
        // suppresses `startForeground`.
        val activeCall = callModel.activeCall
        App.handler.post {
            if (service != null && activeCall != null) {
                // From Android Q the phone-call foreground type is passed; older versions use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    service!!.startForeground(BLOCK_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                } else {
                    service!!.startForeground(BLOCK_NOTIFICATION_ID, notification)
                }
            }
        }
    }

    /**
     * Order matters: all four buttons are hidden first and then only the set for the current state
     * is shown, so buttons from an earlier state don't linger. Tints are applied last.
     */
    private fun updateViews() {
        hideButtons()
        updateButtonVisibility()
        updateMuteButton()
        updateMicButton()
    }

    /**
     * Yellow while audio goes to the speaker, black for any other route or when `audioState` is
     * null.
     */
    private fun updateMicButton() {
        remoteViews?.setInt(
            R.id.micButton, "setColorFilter",
            App.context.resources.getColor(
                if (callModel.audioState?.route == CallAudioState.ROUTE_SPEAKER) {
                    R.color.yellow
                } else {
                    R.color.black
                }
            )
        )
    }

    /**
     * Yellow only when `isMuted` is true; a null `audioState` counts as unmuted.
     */
    private fun updateMuteButton() {
        remoteViews?.setInt(
            R.id.muteButton, "setColorFilter",
            App.context.resources.getColor(
                if (callModel.audioState?.isMuted == true) {
                    R.color.yellow
                } else {
                    R.color.black
                }
            )
        )
    }

    private fun hideButtons() {
        remoteViews?.setViewVisibility(R.id.micButton, View.GONE)
        remoteViews?.setViewVisibility(R.id.muteButton, View.GONE)
        remoteViews?.setViewVisibility(R.id.answerButton, View.GONE)
        remoteViews?.setViewVisibility(R.id.endCallButton, View.GONE)
    }

    private fun scheduleUpdate() {
        // Passes this instance to `updateNotification` on the executor, off the main thread that
        // delivers the events.
        App.executor.execute { updateNotification(this) }
    }

    private fun updateButtonVisibility() {
        // With no active call, every button stays hidden from `hideButtons`. Ringing shows only
        // answer; every other state (dialing, active, holding, disconnecting…) shows mic, mute and
        // end.
        val call = callModel.activeCall ?: return
        if (call.state == Call.STATE_RINGING) {
            remoteViews?.setViewVisibility(R.id.answerButton, View.VISIBLE)
        } else {
            remoteViews?.setViewVisibility(R.id.micButton, View.VISIBLE)
            remoteViews?.setViewVisibility(R.id.muteButton, View.VISIBLE)
            remoteViews?.setViewVisibility(R.id.endCallButton, View.VISIBLE)
        }
    }

    private fun startWatcherThread() {
        Thread(this::waitForCallEnd).apply {
            isDaemon = true
            start()
        }
    }

    /**
     * All action intents share request code 0 and differ only by action. `PendingIntent` matching
     * compares the action, so each button still gets its own broadcast.
     */
    private fun createActionIntent(action: String): PendingIntent {
        val context = App.context
        val intent = Intent(context, MyBroadcastReceiver::class.java)
        intent.action = action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("android.intent.extra.NOTIFICATION_ID", 0)
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun buildNotification(contact: ContactEntity?): Notification? {
        // Returns null for no active call, no contact, or any exception in the build, which is
        // reported. `postCallNotification` then posts nothing.
        if (callModel.activeCall == null || contact == null) {
            return null
        }

        try {
            createNotificationChannel()
            val context = App.context

            // The avatar is sized to the platform large-icon height in pixels, rounded to an int,
            // and used as both width and height.
            val size = Math.round(context.resources.getDimension(android.R.dimen.notification_large_icon_height))
            val data = loadAvatar(contact, size)
            // If the avatar failed to load, this is null and the notification gets no large icon.
            val bitmap = circleCrop(data, size)

            val intent = Intent(context, CallActivity::class.java)
            // Tapping the notification body opens `CallActivity`; `REORDER_TO_FRONT` brings an
            // existing instance forward instead of stacking a new one.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

            remoteViews = RemoteViews(context.packageName, R.layout.notification_small)
            remoteViews?.setOnClickPendingIntent(R.id.micButton, createActionIntent(ACTION_MIC))
            remoteViews?.setOnClickPendingIntent(R.id.answerButton, createActionIntent(ACTION_ANSWER))
            remoteViews?.setOnClickPendingIntent(R.id.muteButton, createActionIntent(ACTION_MUTE))
            remoteViews?.setOnClickPendingIntent(R.id.endCallButton, createActionIntent(ACTION_END_CALL))
            remoteViews?.setTextViewText(R.id.userName, contact.name)
            remoteViews?.setTextViewText(R.id.phone, PhoneFormatter.format(contact.phone))

            notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_ID)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setDefaults(0)
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.call_icon)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
                .setColor(ResourceStrings.getColor(R.color.colorPrimary))
                .setColorized(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setLargeIcon(bitmap)
                .setLights(0, 0, 0)
                .setCustomContentView(remoteViews)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())

            // The button state must be applied before build(), or the built notification shows stale
            // buttons and tints.
            updateViews()
            return notificationBuilder!!.build()
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
        return null
    }

    private fun createNotificationChannel() {
        // Channels exist only from Oreo; earlier versions take sound, lights and priority from the
        // builder settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val mChannel = NotificationChannel(NOTIFICATION_ID, "Call info", NotificationManager.IMPORTANCE_LOW)
        mChannel.setShowBadge(true) // set false to disable badges, Oreo exclusive
        mChannel.enableLights(false)
        mChannel.enableVibration(false)
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        val mNotificationManager = App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every build. Recreating a channel with an existing id does not reset
        // settings the user has changed.
        mNotificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Returns a size×size bitmap with the avatar clipped to a circle and transparent corners, or
     * null when there is no avatar. The input bitmap is recycled, so the caller can't use it
     * afterwards.
     */
    private fun circleCrop(bitmap: Bitmap?, size: Int): Bitmap? {
        if (bitmap == null) {
            return null
        }

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)

        // Clears to fully transparent, so anything outside the ovals stays see-through.
        canvas.drawARGB(0, 0, 0, 0)
        val paint = Paint()
        val rect = Rect(0, 0, size, size)
        val rectF = RectF(rect)

        paint.isAntiAlias = true
        paint.color = Color.BLACK
        // Both ovals are opaque, so the `SRC_IN` draw below keeps the bitmap across the whole
        // outer circle. The red inner oval is fully covered by it.
        canvas.drawOval(rectF, paint)

        val borderWidth = DisplayUtils.dpToPx(8f)
        paint.color = Color.RED
        rectF.left += borderWidth
        rectF.top += borderWidth
        rectF.bottom -= borderWidth
        rectF.right -= borderWidth

        canvas.drawOval(rectF, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)


        val rectSource = Rect()
        // The source window starts at half the size difference and is as wide and high as the
        // inset oval. For example, with size 192, a 192×192 bitmap and `dpToPx(8f)` = 24, the
        // inset oval is 144 wide and the source is (0,0)-(144,144), scaled onto the full 192
        // square.
        val left = abs(size - bitmap.width) / 2
        val top = abs(size - bitmap.height) / 2
        rectSource.left = left
        rectSource.top = top
        rectSource.right = (left + rectF.width()).toInt()
        rectSource.bottom = (top + rectF.height()).toInt()

        canvas.drawBitmap(bitmap, rectSource, rect, paint)
        bitmap.recycle()

        return output
    }

    /**
     * Blocks on `submit().get()` until Glide finishes, so it runs only from the executor here. Any
     * load failure is reported and yields null.
     */
    private fun loadAvatar(contact: ContactEntity?, size: Int): Bitmap? {
        return try {
            // -1 is used as the photo id when there is no contact.
            val url = ImageLoader2.helper.getAvatarUrl(R.drawable.contact_avatar, contact?.photoId ?: -1, null)
            Glide.with(App.context)
                .asBitmap()
                .load(url)
                .skipMemoryCache(true)
                .override(size, size)
                .submit()
                .get()
        } catch (e: Exception) {
            ErrorReporter.report(e)
            null
        }
    }

    private fun onHangoutEvent() {
        scheduleUpdate()
    }

    private fun updateNotification(notificationCallService: CallNotification) {
        // Does nothing until a build has stored a builder, so events that arrive before the
        // contact lookup finishes are dropped.
        val builder = notificationCallService.notificationBuilder ?: return
        val notificationManager = App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationCallService.updateViews()

        // Rebuilds from the saved builder after `updateViews` changed its `RemoteViews`. Only the
        // button state and tints change; name, phone and avatar come from the last build.
        val notification = builder.build()
        App.handler.post {
            // Skips the post after `stopNotification`, so a late event can't bring back a removed
            // notification.
            if (notificationCallService.service == null) {
                return@post
            }
            // Uses the same id as `startForeground`, so this replaces the foreground notification
            // in place.
            notificationManager.notify(BLOCK_NOTIFICATION_ID, notification)
        }
    }

    private fun runUpdateDetails(contact: ContactEntity) {
        postDetailsUpdate(contact)
    }

    /**
     * Reads call and audio state at tap time, not when the notification was built. A null call or
     * audio state makes the answer, mute and mic actions do nothing.
     */
    internal class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action == null) {
                return
            }
            val callModel = ServiceLocator[CallModel::class.java]

            val audioState = callModel.audioState
            when (intent.action) {
                ACTION_END_CALL -> ServiceLocator[HangoutCommand::class.java].hangUp()

                ACTION_ANSWER -> {
                    val activeCall = callModel.activeCall ?: return
                    activeCall.answer(VideoProfile.STATE_AUDIO_ONLY)
                }

                ACTION_MUTE -> {
                    audioState ?: return
                    // Sets the opposite of the current mute state.
                    ServiceLocator2.get(MuteController::class.java).dispatcher.setMuted(!audioState.isMuted)
                }

                ACTION_MIC -> {
                    audioState ?: return
                    val route = audioState.route
                    // Speaker switches to earpiece; any other route, including earpiece, wired or
                    // Bluetooth, switches to speaker.
                    ServiceLocator2.get(AudioRouteController::class.java).dispatcher.setRoute(if (route == CallAudioState.ROUTE_SPEAKER) CallAudioState.ROUTE_EARPIECE else CallAudioState.ROUTE_SPEAKER)
                }
            }
        }
    }

    private fun onCallStateChanged(newState: Int) {
        // The new state itself is unused; any state change triggers a full view update.
        scheduleUpdate()
    }

    companion object {
        const val NOTIFICATION_ID = "call_info"
        /**
         * Shared by `startForeground` and `notify` so updates replace one notification.
         */
        private const val BLOCK_NOTIFICATION_ID = 17341
        private const val ACTION_MIC = "action_mic"
        private const val ACTION_ANSWER = "action_answer"
        private const val ACTION_MUTE = "action_mute"
        private const val ACTION_END_CALL = "action_end_call"

        /**
         * Looked up on each access, not cached.
         */
        val callStateModel: CallStateModel
            get() = ServiceLocator[CallStateModel::class.java]

        @SuppressLint("SwitchIntDef")
        fun getStatusText(call: Call2?, resend: Boolean): String? {
            // With `resend`, only holding or active calls get text (the elapsed time); any other
            // state or a null call gives null.
            if (resend) {
                // `&&` binds tighter than `||`, so this reads: call is null, or it is neither
                // holding nor active.
                return if (call == null || call.state != Call.STATE_HOLDING && call.state != Call.STATE_ACTIVE) {
                    null
                } else {
                    formatCallTime(call)
                }
            }

            val strings = ResourceStrings

            val disconnected = strings.getString(R.string.disconnected)
            val connecting = strings.getString(R.string.connecting)
            if (call == null) {
                return disconnected
            }

            // Without `resend`, every state maps to text, and states not listed here fall back to
            // "connecting".
            return when (call.state) {
                Call.STATE_RINGING -> strings.getString(R.string.ringing)
                Call.STATE_HOLDING, Call.STATE_ACTIVE -> formatCallTime(call)
                Call.STATE_DIALING -> strings.getString(R.string.dialing)
                Call.STATE_DISCONNECTING -> strings.getString(R.string.disconnecting)
                Call.STATE_DISCONNECTED -> disconnected
                else -> connecting
            }
        }

        private fun formatCallTime(call: Call2): String {
            // The time counts from connection; without it from creation, and without details the
            // start is now, which shows "00:00". As a side effect, this also stores the status and
            // start time in callStateModel.
            val startTime = call.details?.details?.connectTimeMillis?.takeIf { it > 0 } ?: call.details?.creationTimeMillis ?: System.currentTimeMillis()
            val duration = System.currentTimeMillis() - startTime
            val status = formatDuration(duration)
            callStateModel.callDuration = status
            callStateModel.startTime = startTime
            return status
        }

        /**
         * Hours are shown only when at least one hour has passed. For example, 3,723,000 ms gives
         * hours 1, minutes 62−60=2, seconds 3723−3720=3, so "01:02:03"; 65,000 ms gives "01:05".
         */
        fun formatDuration(millis: Long): String {
            val hours = TimeUnit.MILLISECONDS.toHours(millis)
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours)
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))

            return if (hours > 0) {
                String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
            }
        }
    }
}
