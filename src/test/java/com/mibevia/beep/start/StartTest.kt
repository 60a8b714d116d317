/*
 * Drives the app's start path under Robolectric with the real application class from the manifest.
 * Each test launches MainActivity, idles the main looper, and then reads which fragment sits in
 * screens_root, which texts show, and which activity or permission request the shadows recorded.
 * Device state is arranged before launch through shadow permissions, a held dialer role, the
 * settings' splashed flag, preference keys and the contacts provider that HostProviders installs.
 * Remote permission variants are picked by replacing the Firebase Remote Config defaults before
 * launch.
 */
package com.mibevia.beep.start

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mibevia.beep.App
import com.mibevia.beep.BaseActivity3
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.SyncScreen
import com.mibevia.beep.application.BeepApp
import com.mibevia.beep.remote_config.AppSettings
import com.mibevia.beep.remote_config.RemoteConfig
import com.mibevia.beep.screens.core.MainActivity
import com.mibevia.beep.screens.core.PermissionsActivity
import com.mibevia.beep.screens.main.MainScreen
import com.mibevia.beep.screens.sync.SplashScreen
import com.mibevia.beep.vip.SubscriptionActivity
import com.mibevia.beep.vip.VipModel
import com.mibevia.beep.TestSupport
import com.mibevia.beep.TestSupport.texts
import com.mibevia.host.HostProviders
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The start: from the launcher (or a tel: intent) through onboarding to the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An otherwise empty subclass of BaseActivity3, used to show that the base class alone starts
     * PermissionsActivity when onboarding is not done.
     */
    class PlainScreen : BaseActivity3()

    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = ServiceLocator.get(AppSettings::class.java)
    /**
     * The permissions the permissions screen is expected to request, in this order. One test
     * compares the requested list with this one element by element.
     */
    private val permissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE)

    /** Process-wide flags, which other test classes may have left set. */
    @Before
    fun clearFlags() {
        AppSettings.overrideFlag = false
        PermissionsActivity.requested = false
    }

    @After
    fun reset() {
        // The flags are cleared after TestSupport.reset as well as before each test, so they end
        // false whichever class runs next.
        TestSupport.reset()
        clearFlags()
    }

    /**
     * Moves the main looper's clock on by the given seconds and runs what falls due. With the
     * default of 0, only tasks already due run, so delayed steps such as the splash need idle(1).
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * setup takes the activity through create, start, postCreate, resume and visible. The trailing
     * idle runs what those callbacks posted, so callers see a settled screen.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    /** A link as the system sends it: to the activity the manifest gives it, which hands it on to the launcher screen. */
    private fun link(uri: String): Intent {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.packageName)
        // The target is resolved from the package manager rather than named, so the test follows
        // whichever activity the manifest declares for view links. The !! fails the test if
        // nothing matches.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), link).setup()
        // This is the intent the link activity started, which callers pass to launch as the
        // launcher screen would receive it. nextStartedActivity also removes it from the shadow's
        // queue.
        return shadowOf(app).nextStartedActivity
    }

    private fun screen(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.screens_root)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun defaultDialer() = shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)

    /** A device where the onboarding has been done: role, permissions, first sync and paywall behind. */
    private fun onboarded() {
        HostProviders.install("sample-contacts.json")
        shadowOf(app).grantPermissions(*permissions)
        defaultDialer()
        settings.splashed.value = true
        // Together with splashed, these two keys mark the first sync and the paywall as done,
        // which is what lets a later launch go straight to MainScreen.
        app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putBoolean("Synced5", true).apply()
        app.getSharedPreferences("screens", Context.MODE_PRIVATE).edit().putBoolean("paywall_presented3", true).apply()
    }

    private fun deny(activity: Activity) {
        // Answers the latest permission request as if every permission in it were denied. It
        // reuses the request's own code so the activity matches the answer to its request, then
        // idles so the screen redraws.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
    }

    @Test
    fun applicationFromTheManifestRunsItsStartSequence() {
        assertTrue(app is BeepApp)
        // No @Config override is given, so the manifest's BeepApp is created. Its start sequence
        // has already filled App.context, App.flags and the remote config before the test body
        // runs.
        assertSame(app, App.context)
        assertTrue(App.flags != null)
        assertTrue(ServiceLocator.get(RemoteConfig::class.java).ready)
        // Remote defaults reach the config before anything reads them.
        assertEquals(1, settings.permissionsType)
        assertTrue(settings.useSubscriptionActivity)
    }

    @Test
    fun firstLaunchShowsTheSplashThenAsksForTheDefaultDialer() {
        val activity = launch().get()
        assertTrue(screen(activity) is SplashScreen)
        idle(1)
        assertEquals(app.getString(R.string.default_app_request_title), text(activity, R.id.title))
        assertEquals(app.getString(R.string.default_app_request_body), text(activity, R.id.body))
        assertNull("type 1 waits for the button", shadowOf(activity).nextStartedActivityForResult)
        activity.findViewById<View>(R.id.set_default_button).performClick()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun defaultDialerVariantsByRemotePermissionsType() {
        settings.splashed.value = true
        // permissionsType2 overrides the permissions type. With 0, the role request is sent as
        // soon as the screen appears, with no button press.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(settings.settingsMap + ("permissionsType2" to 0L))
        val asksAtOnce = launch()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(asksAtOnce.get()).nextStartedActivityForResult.intent.action)
        asksAtOnce.pause().stop().destroy()

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(settings.settingsMap + ("permissionsType2" to 2L))
        val activity = launch().get()
        assertEquals(app.getString(R.string.default_app_request_body_2), text(activity, R.id.body))
        // With type 2, the cancel button skips the dialer role: it sets the static override flag
        // and goes straight to the contacts permission request.
        activity.findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(AppSettings.overrideFlag)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
    }

    @Test
    fun permissionsScreenRequestsAgainThenSendsToSettingsWhenRefusedForGood() {
        settings.splashed.value = true
        defaultDialer()
        val activity = launch().get()
        assertEquals(app.getString(R.string.permission_request_title), text(activity, R.id.title))
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // While a rationale is still allowed for READ_CONTACTS, the first denial leaves the screen
        // asking again through its button.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        deny(activity)
        assertEquals(app.getString(R.string.permission_request_button), text(activity, R.id.set_default_button))
        val first = shadowOf(activity).lastRequestedPermission
        activity.findViewById<View>(R.id.set_default_button).performClick()
        assertTrue("asked again", first !== shadowOf(activity).lastRequestedPermission)

        // Without a rationale, the system would not show its dialog again. So a second denial
        // turns the button into a link to this app's details page in Settings, given as a package:
        // URI.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false)
        deny(activity)
        assertEquals(app.getString(R.string.settings), text(activity, R.id.set_default_button))
        activity.findViewById<View>(R.id.set_default_button).performClick()
        val settingsIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsIntent.action)
        assertEquals("package:${app.packageName}", settingsIntent.dataString)
    }

    @Test
    fun firstSyncThenThePaywallOnceThenTheMainScreenWithTheContacts() {
        HostProviders.install("sample-contacts.json")
        shadowOf(app).grantPermissions(*permissions)
        defaultDialer()
        settings.splashed.value = true
        val controller = launch()
        val activity = controller.get()
        assertTrue(screen(activity) is SyncScreen)
        assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.sync_title)))

        var paywall: Intent? = null
        // The sync needs an unknown number of looper steps, so the loop advances one second at a
        // time until some activity start is recorded.
        TestSupport.waitUntil("the paywall") { idle(1); paywall = shadowOf(app).nextStartedActivity; paywall != null }
        assertEquals(SubscriptionActivity::class.java.name, paywall!!.component!!.className)
        assertEquals("first run", paywall.getStringExtra("source"))

        controller.pause().stop() // the paywall is in front, then closed
        // Returning to the activity after the paywall is what moves it from the sync screen to
        // MainScreen. The contacts then arrive later, hence the second wait.
        controller.restart().start().resume()
        idle()
        assertTrue(screen(activity) is MainScreen)
        TestSupport.waitUntil("the contacts") { texts(activity.window.decorView).contains("Ada Lovelace") }
        assertNull("the paywall shows once", shadowOf(app).nextStartedActivity)
    }

    @Test
    fun laterLaunchGoesStraightToTheMainScreen() {
        onboarded()
        val activity = launch().get()
        assertTrue(screen(activity) is MainScreen)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun telIntentOpensTheDialerWithTheNumber() {
        onboarded()
        // A bare tel: link carries no number, so the main screen opens with the number field
        // hidden.
        val noNumber = launch(link("tel:")).get()
        idle(1)
        assertTrue(screen(noNumber) is MainScreen)
        assertEquals(View.GONE, noNumber.findViewById<View>(R.id.phoneNumber).visibility)

        val dialing = launch(link("tel:+1-555-0100"))
        idle(1)
        // The shown number has the link's dashes dropped, so the test looks for the digits alone.
        assertTrue(texts(dialing.get().window.decorView).contains("+15550100"))

        // The app running with its dialer closed: the link reaches its screen as a new intent.
        dialing.get().onBackPressed()
        dialing.newIntent(link("tel:+15550123"))
        idle()
        assertTrue(texts(dialing.get().window.decorView).contains("+15550123"))
    }

    @Test
    fun subscriptionStatusShowsPendingThenActive() {
        val activity = launch().get()
        val vip = ServiceLocator.get(VipModel::class.java)
        // Status 1 shows a pending dialog and status 2 an active one. The test reads the newest
        // dialog after each change, and the screen must not finish.
        vip.setStatus("subs", 1, "test")
        idle()
        assertEquals(app.getString(R.string.subscription_is_pending), dialogMessage())
        vip.setStatus("subs", 2, "test")
        idle()
        assertEquals(app.getString(R.string.subscription_is_active), dialogMessage())
        assertFalse(activity.isFinishing)
    }

    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun permissionsActivityAsksForWhatOtherScreensNeedThenCloses() {
        // A screen built on BaseActivity3 starts PermissionsActivity after a delay when onboarding
        // is not done.
        Robolectric.buildActivity(PlainScreen::class.java).setup()
        idle(1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PermissionsActivity::class.java.name, intent.component!!.className)
        // The static requested flag, cleared before each test, stops a second base screen from
        // asking again in the same run.
        Robolectric.buildActivity(PlainScreen::class.java).setup()
        assertNull("asked once per run", shadowOf(app).nextStartedActivity)

        settings.splashed.value = true
        val controller = Robolectric.buildActivity(PermissionsActivity::class.java, intent).setup()
        idle()
        val activity = controller.get()
        assertEquals(app.getString(R.string.default_app_request_title), text(activity, R.id.title))

        onboarded()
        // Once onboarding is complete, coming back to the activity is enough for it to finish
        // itself.
        controller.pause().stop().restart().start().resume()
        idle()
        assertTrue(activity.isFinishing)
    }
}
