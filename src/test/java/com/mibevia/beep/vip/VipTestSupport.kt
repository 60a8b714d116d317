package com.mibevia.beep.vip

import android.content.Intent
import android.os.Looper
import com.mibevia.beep.ActivityTracker
import com.mibevia.beep.App
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.db.UsersDB
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.remote_config.RemoteConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** What the vip tests share: the app's globals as BeepApp sets them, and waiting for its threads. */
object VipTestSupport {
    val vipModel: VipModel get() = ServiceLocator[VipModel::class.java]

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        app.registerActivityLifecycleCallbacks(ServiceLocator[ActivityTracker::class.java])
        ServiceLocator[RemoteConfig::class.java].init(ServiceLocator[AppSettings::class.java])
    }

    fun reset() {
        ServiceLocator.reset()
        ServiceLocator2.reset()
    }

    /** The test's own purchase: the only way a paid status is set. */
    fun pay() = vipModel.setStatus("subs", 2, "test")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the database queue and the main thread finish what they were given, a few rounds deep. */
    fun drain() = repeat(3) {
        val latch = CountDownLatch(1)
        ServiceLocator[UsersDB::class.java].getAnyBlocked(object : ResultCallback2<Int>() {
            override fun onResult(result: Int) = latch.countDown()
        })
        latch.await(10, TimeUnit.SECONDS)
        idle()
    }

    /** The activities the app asked Android to start (after ActivityRunner's 1 s fallback). */
    fun startedActivities(): List<Intent> {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedActivity }.toList()
    }

    fun paywallSource(): String? = startedActivities()
        .firstOrNull { it.component?.className == SubscriptionActivity::class.java.name }?.getStringExtra("source")
}
