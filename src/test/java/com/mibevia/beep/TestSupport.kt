package com.mibevia.beep

import android.content.Intent
import android.database.Cursor
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.remote_config.RemoteConfig
import com.mibevia.beep.vip.SubscriptionActivity
import com.mibevia.beep.vip.VipModel
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * What the tests share: the app's globals as BeepApp sets them, the registries' reset, waiting for the
 * app's threads, its database read back, and its screens' views.
 */
object TestSupport {
    val vipModel: VipModel get() = ServiceLocator[VipModel::class.java]

    private val usersDB get() = ServiceLocator[UsersDB::class.java]

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        app.registerActivityLifecycleCallbacks(ServiceLocator[ActivityTracker::class.java])
        ServiceLocator[RemoteConfig::class.java].init(ServiceLocator[AppSettings::class.java])
    }

    /** Every test class's @After: no singleton or listener reaches the next test. */
    fun reset() {
        ServiceLocator.reset()
        ServiceLocator2.reset()
    }

    /** The test's own purchase: the only way a paid status is set. */
    fun pay() = vipModel.setStatus("subs", 2, "test")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** How long a test waits for the app's background work: enough for a cold start on a newly started machine. */
    const val WAIT_MILLIS = 120_000L

    /** Runs the main looper until [done] holds, for work that other threads post to it ([WAIT_MILLIS] at most). */
    fun waitUntil(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + WAIT_MILLIS
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(10)
        }
    }

    /** Runs an asynchronous call that answers on its own thread (UsersDB's) and returns the answer. */
    fun <T> await(call: (ResultCallback2<T>) -> Unit): T {
        val done = CountDownLatch(1)
        var value: Any? = null
        call(object : ResultCallback2<T>() {
            override fun onResult(result: T) {
                value = result
                done.countDown()
            }
        })
        assertTrue("no answer", done.await(WAIT_MILLIS, TimeUnit.MILLISECONDS))
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /** Waits until the database thread has done all it was given, then runs [query] on it. */
    fun <T> sql(query: String, read: (Cursor) -> T): T =
        await { cb -> usersDB.database.read { d -> d.query(query).use { cb.onResult(read(it)) } } }

    fun count(query: String): Int = sql(query) { it.moveToFirst(); it.getInt(0) }

    /** Lets the database queue and the main thread finish what they were given, a few rounds deep. */
    fun drain() = repeat(4) {
        await<Unit> { cb -> usersDB.database.read { cb.onResult(Unit) } }
        idle()
    }

    /** The activities the app asked Android to start (after ActivityRunner's 1 s fallback). */
    fun startedActivities(): List<Intent> {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /** Waits until the app asks Android to start an activity that [matches] (a call looks its number up on the database thread first), and returns it. */
    fun awaitStarted(matches: (Intent) -> Boolean): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var found: Intent? = null
        waitUntil("the started activity") { found = found ?: generateSequence { app.nextStartedActivity }.firstOrNull(matches); found != null }
        return found!!
    }

    fun paywallSource(): String? = startedActivities()
        .firstOrNull { it.component?.className == SubscriptionActivity::class.java.name }?.getStringExtra("source")

    /** Lays a list out 480 px wide and [height] tall, so that all its rows are bound (the test screen is small). */
    fun layOut(list: RecyclerView, height: Int = 2000): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, height)
        return list
    }

    /** The views of [type] in the tree under [root], shown or not. */
    fun <T : View> views(root: View, type: Class<T>): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList()

    /** The texts shown in the tree under [view] (invisible branches left out). */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
