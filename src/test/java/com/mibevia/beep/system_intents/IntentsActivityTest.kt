/*
 * Checks that IntentsActivity, given a dial intent, starts MainActivity with the same action and
 * data and then finishes. The plain Application config keeps the app's start sequence from
 * running, so App.context is set by hand before the activity is built.
 */
package com.mibevia.beep.system_intents

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.mibevia.beep.App
import com.mibevia.beep.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntentsActivityTest {
    @After
    fun reset() = TestSupport.reset()

    @Test
    fun handsTheIntentToTheLauncherScreenAndFinishes() {
        App.context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:0501234567"))
        val activity = Robolectric.buildActivity(IntentsActivity::class.java, intent).setup().get()

        // Read from the activity's own shadow, since the forward is started by the activity
        // itself.
        val forwarded = shadowOf(activity).nextStartedActivity
        assertEquals("com.mibevia.beep.screens.core.MainActivity", forwarded.component?.className)
        assertEquals(Intent.ACTION_DIAL, forwarded.action)
        assertEquals(Uri.parse("tel:0501234567"), forwarded.data)
        assertTrue(activity.isFinishing)
    }
}
