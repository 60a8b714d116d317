package com.mibevia.beep.merge9

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.R
import com.mibevia.beep.settings_ui.SettingsFragment
import com.mibevia.beep.vip.VipTestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContactUsAndCallReceiverTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = VipTestSupport.start()

    @After
    fun reset() = VipTestSupport.reset()

    @Test
    fun contactUsOpensAnEmailToTheApp() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.settingsButton) }
            .single { it.text == app.getString(R.string.contact_us) }.performClick()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:contact@app.example"), mail.data)
        assertEquals(app.getString(R.string.contact_us_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun callReceiverLogsThePhoneStateBroadcast() {
        // Delivered to the receiver the manifest declares for phone state.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("RINGING"), ShadowLog.getLogsForTag("callsReceiver").map { it.msg })
    }
}
