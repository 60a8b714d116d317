/*
 * Checks the analytics events logged by MainActivity and LauncherActivity, read back from
 * Robolectric's ShadowLog under the "AppEventsLogger" tag. The main screen is set up, switched to
 * its second tab and torn down, and only then is the launcher created and its continue button
 * pressed. Entries logged earlier in the test stay in the log, so each check looks for a matching
 * entry anywhere in it.
 */
package com.mibevia.beep.analytics

import android.app.Application
import android.os.Looper
import android.view.View
import com.mibevia.beep.App
import com.mibevia.beep.CallPermissions
import com.mibevia.beep.R
import com.mibevia.beep.ui.activity.LauncherActivity
import com.mibevia.beep.ui.activity.MainActivity
import com.mibevia.beep.TestSupport
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The old screens' Facebook events, as the Facebook SDK (its stand-in logs them) receives them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FacebookAnalyticsTest {
    @After
    fun reset() {
        // Runs the main-looper work queued for the next second, so delayed posts from this test
        // run here and not in the next test, before TestSupport.reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        TestSupport.reset()
    }

    /**
     * Returns the message text of every log entry under the tag, in logged order, and is read
     * again at each check so it includes events logged since the previous one.
     */
    private fun events() = ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg }

    @Test
    fun oldScreensLogTheScreensShownAndTheActionsTakenThere() {
        // App.context must point at the Robolectric application before MainActivity is built.
        App.context = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // getTabAt(1) is the second tab, and the check below expects it to be logged as
        // screen=logs; the !! fails the test at once if the layout has fewer than two tabs.
        main.get().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        assertTrue(events().any { it.startsWith("screenChanged") && it.contains("screen=logs") })
        // The start-up logging runs on the executor (Tapjoy connects after it); the tabs read the database.
        TestSupport.waitUntil("Tapjoy") { ShadowLog.getLogsForTag("Tapjoy").isNotEmpty() }
        // The main activity is taken through pause, stop and destroy before the launcher is built,
        // so only the launcher is running during the permission checks.
        main.pause().stop().destroy()
        TestSupport.drain()

        // The launcher names an action after the screen it shows.
        assertTrue(CallPermissions.missingPermissions().isNotEmpty())
        // The missing-permission check above is why the launcher shows its permissions screen,
        // which the screen=permissions check relies on.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        launcher.findViewById<View>(R.id.continueButton).performClick()
        assertTrue(events().any { it.startsWith("screenChanged") && it.contains("screen=permissions") })
        // Pressing continueButton must log an entry that starts with the shown screen's name and
        // carries the button's id as action=continueButton.
        assertTrue(events().any { it.startsWith("Screen permissions") && it.contains("action=continueButton") })
    }
}
