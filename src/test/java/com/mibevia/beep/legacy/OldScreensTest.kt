package com.mibevia.beep.legacy

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.mibevia.beep.App
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.ServiceLocator2
import com.mibevia.beep.ui.activity.LanguagesActivity
import com.mibevia.beep.ui.activity.LauncherActivity
import com.mibevia.beep.ui.activity.MainActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OldScreensTest {
    @After
    fun reset() {
        ServiceLocator.reset()
        ServiceLocator2.reset()
    }

    @Test
    fun launcherAsksForPermissionsThenOpensTheOldMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        // Contacts synced and the onboarding steps done: only the permissions are missing.
        app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putBoolean("Synced", true)
            .putBoolean("Synced5", true).putInt("VERSION", 1).putInt("appUpdateVersion", 13005).commit()
        val controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
        val activity = controller.get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.continueButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingContainer).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(123, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        controller.pause()
        activity.onRequestPermissionsResult(123, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        controller.resume()

        assertEquals("com.mibevia.beep.ui.activity.MainActivity",
            shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oldMainScreenShowsItsTabsAndMenuAndOpensTheDialer() {
        App.context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("Call", "Logs"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialer"))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.phoneNumber).visibility)

        activity.findViewById<View>(R.id.dialerButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.phoneNumber).visibility)

        activity.findViewById<Toolbar>(R.id.mainMenuToolbar).menu.performIdentifierAction(R.id.changeLanguage, 0)
        assertEquals(LanguagesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
