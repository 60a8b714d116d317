package com.mibevia.beep.start

import com.mibevia.beep.App
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.application.BeepApp
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.remote_config.RemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: from the launcher (or a tel: intent) through onboarding to the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = ServiceLocator.get(AppSettings::class.java)

    @After
    fun reset() {
        ServiceLocator.reset()
        ServiceLocator2.reset()
        AppSettings.overrideFlag = false
    }

    @Test
    fun applicationFromTheManifestRunsItsStartSequence() {
        assertTrue(app is BeepApp)
        assertSame(app, App.context)
        assertTrue(App.flags != null)
        assertTrue(ServiceLocator.get(RemoteConfig::class.java).ready)
        // Remote defaults reach the config before anything reads them.
        assertEquals(1, settings.permissionsType)
        assertTrue(settings.useSubscriptionActivity)
    }
}
