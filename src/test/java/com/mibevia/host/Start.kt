package com.mibevia.host

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as Android would, under Robolectric, and prints the screen it shows. Not part of the
 * test run (surefire picks classes named *Test); run it by name:
 *
 *     mvn -B test -Dtest=Start [-Dstart.intent=tel:+15550100] [-Dstart.sample=FILE] [-Dstart.grant=true]
 *
 * The application comes from the manifest. start.sample fills the device's contacts and call log
 * (HostProviders: a JSON file, or the shipped "sample-contacts.json"). start.grant=true gives the app
 * the default-dialer role and every permission its manifest asks for before it starts; without it the
 * app holds none, and its requests stay unanswered as on a phone whose user has not tapped yet.
 * start.intent is a URI sent as ACTION_VIEW; without it the launcher intent starts the app. Activities
 * the app starts come to the front; the screen in front is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private var top: Activity? = null

    @Test
    fun run() {
        val grant = System.getProperty("start.grant").toBoolean()
        HostProviders.install(System.getProperty("start.sample")?.ifEmpty { null }, grant)
        if (grant) {
            val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*declared.requestedPermissions!!)
            shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
            shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        }
        val uri = System.getProperty("start.intent")?.ifEmpty { null }
        open(if (uri == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.packageName))
        var shown = ""
        var quiet = 0
        // The main looper runs until the screen stays the same for 10 rounds (10 s of app time, 5 s real).
        for (round in 0 until 120) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(500)
            generateSequence { shadowOf(app).nextStartedActivity }.toList().forEach { open(it) }
            val screen = screen()
            quiet = if (screen == shown) quiet + 1 else 0
            shown = screen
            if (quiet == 10) break
        }
        println(shown)
    }

    /** Brings the app's activity the intent resolves to to the front, as the system does. */
    private fun open(intent: Intent) {
        val info = app.packageManager.resolveActivity(intent, 0)
        if (info == null || info.activityInfo.packageName != app.packageName) {
            println("The app asked Android to open: $intent")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.activityInfo.name) as Class<Activity>
        top = Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The visible views of the activity in front (and of a dialog over it): class, id and text. */
    private fun screen(): String {
        val activity = top ?: return "(no activity)"
        val out = StringBuilder("${activity.javaClass.name}\n")
        print(activity.findViewById(android.R.id.content), 1, out)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            out.append("Dialog\n")
            print(dialog.window!!.decorView, 1, out)
        }
        return out.toString()
    }

    private fun print(view: View, depth: Int, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        if (id != null || text != null) {
            out.append("  ".repeat(depth)).append(view.javaClass.simpleName)
            id?.let { out.append(" #").append(it) }
            text?.let { out.append(" \"").append(it).append('"') }
            out.append('\n')
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1, out)
    }
}
