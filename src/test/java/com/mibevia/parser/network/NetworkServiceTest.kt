/*
 * Robolectric test that NetworkService, registered as a receiver, turns CONNECTIVITY_ACTION
 * broadcasts into ConnectionChangeSignal reports collected through SignalsHelper. The active
 * network is set to none and two broadcasts are sent; then the network is restored and one more is
 * sent. The list must be exactly [false, true], so a repeat of an unchanged state is not reported.
 */
package com.mibevia.parser.network

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.mibevia.beep.App
import com.mibevia.beep.SignalsHelper
import com.mibevia.beep.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkServiceTest {
    @After
    fun reset() = TestSupport.reset()

    @Test
    fun registeredServiceReportsEachChangeOfTheConnectionOnce() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        assertNotNull("the device starts connected", network)
        val changes = ArrayList<Boolean>()
        val signals = SignalsHelper()
        signals.register(ConnectionChangeSignal::class.java, ConnectionChangeSignal { changes += it })
        val service = NetworkService()
        service.register()
        val broadcast = {
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
        }

        shadowOf(connectivity).setActiveNetworkInfo(null)
        // Two broadcasts with no network give only one false between them.
        broadcast()
        broadcast()
        shadowOf(connectivity).setActiveNetworkInfo(network)
        broadcast()

        assertEquals(listOf(false, true), changes)
        // The service is itself the receiver, since unregisterReceiver takes it directly.
        app.unregisterReceiver(service)
        signals.release()
    }
}
