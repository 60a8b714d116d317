/*
 * Checks the listener channels under Robolectric. A dispatcher call from a worker thread is posted
 * to the main looper and reaches each registered listener in order. SignalsHelper.release detaches
 * those listeners. ActivityRunner holds a callback until an activity starts. The @After reset
 * clears both registries, so nothing carries over into the next test.
 */
package com.mibevia.beep

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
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
class SignalsTest {
    fun interface Ping {
        fun ping(value: Int)
    }

    @After
    fun reset() = TestSupport.reset()

    @Test
    fun dispatcherReachesEveryListenerOnTheMainThreadUntilReleased() {
        App.context = RuntimeEnvironment.getApplication()
        val received = ArrayList<String>()
        val helper = SignalsHelper()
        // This listener records whether it ran on the main looper, so "a1:true" shows that the
        // posted delivery happened there.
        helper.register(Ping::class.java, Ping { received += "a$it:${Looper.myLooper() == Looper.getMainLooper()}" })
        helper.register(Ping::class.java, Ping { received += "b$it" })

        val worker = Thread { ServiceLocator2[Ping::class.java].dispatcher.ping(1) }
        worker.start()
        worker.join()
        // Joining the worker means the proxy has already returned; the list is still empty because
        // delivery waits in the main queue until idle runs it.
        assertTrue("posted, not run on the worker", received.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a1:true", "b1"), received)

        helper.release()
        assertFalse(ServiceLocator2[Ping::class.java].hasListeners())
        // This call is made on the main thread, so delivery would be immediate; the size staying
        // at 2 shows that no listener survived release.
        ServiceLocator2[Ping::class.java].dispatcher.ping(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, received.size)
    }

    @Test
    fun activityRunnerRunsAQueuedCallbackOnceAnActivityStarts() {
        val app: Application = RuntimeEnvironment.getApplication()
        App.context = app
        app.registerActivityLifecycleCallbacks(ServiceLocator.get(ActivityTracker::class.java))
        val shown = ArrayList<Activity>()
        ServiceLocator2[ActivityRunner::class.java].dispatcher.run(object : ActivityRunner.DialogListener {
            override fun show(activity: Activity, signals: SignalsHelper) {
                shown += activity
            }

            override fun fallback() {
                shown.clear()
            }
        })
        assertTrue(shown.isEmpty())

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertEquals(1, shown.size)
        assertSame(activity, shown[0])
        // Moving the clock past the fallback delay shows that fallback, which would clear the
        // list, is not called once show has run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ActivityRunner.FALLBACK_DELAY))
        assertEquals("no fallback once it ran", 1, shown.size)
    }
}
