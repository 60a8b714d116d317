/*
 * Checks that a phone-state broadcast sent through the application reaches the receiver the
 * manifest declares, and that the receiver logs the call state under its tag. TestSupport.start
 * and TestSupport.reset bracket each test.
 */
package com.mibevia.beep.receivers

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.mibevia.beep.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = TestSupport.start()

    @After
    fun reset() = TestSupport.reset()

    @Test
    fun callReceiverLogsThePhoneStateBroadcast() {
        // Delivered to the receiver the manifest declares for phone state.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        // sendBroadcast only queues the delivery, so the log stays empty until the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("RINGING"), ShadowLog.getLogsForTag("callsReceiver").map { it.msg })
    }
}
