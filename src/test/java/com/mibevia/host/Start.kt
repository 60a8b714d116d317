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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Starts the app as Android would, under Robolectric, and prints the screen it shows. Not part of the
 * test run (surefire picks classes named *Test); run it by name:
 *
 *     mvn -B test -Dtest=Start [-Dstart.intent=tel:+15550100] [-Dstart.sample=FILE] [-Dstart.grant=true]
 *         [-Dstart.again=true]
 *
 * The application comes from the manifest. start.sample fills the device's contacts and call log
 * (HostProviders: a JSON file, or the shipped "sample-contacts.json"). start.grant=true gives the app
 * the default-dialer role and every permission its manifest asks for before it starts; without it the
 * app holds none, and its requests stay unanswered as on a phone whose user has not tapped yet.
 * start.intent is a URI sent as ACTION_VIEW; without it the launcher intent starts the app. Activities
 * the app starts come to the front; the screen in front is printed. start.again=true starts the app
 * from the launcher first, closes it when it settles, then starts it again (a later launch).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<Activity>>()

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
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        if (System.getProperty("start.again").toBoolean()) {
            open(launcher)
            runLooper()
            started.asReversed().forEach { it.pause().stop().destroy() } // the user leaves the app
            started.clear()
        }
        val uri = System.getProperty("start.intent")?.ifEmpty { null }
        open(if (uri == null) launcher else Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(app.packageName))
        println(runLooper())
    }

    /** Runs the main looper until the screen stays the same for 10 rounds (10 s of app time, 5 s real). */
    private fun runLooper(): String {
        var shown = ""
        var quiet = 0
        for (round in 0 until 120) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(500)
            generateSequence { shadowOf(app).nextStartedActivity }.toList().forEach { open(it) }
            val screen = screen()
            quiet = if (screen == shown) quiet + 1 else 0
            shown = screen
            if (quiet == 10) break
        }
        return shown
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
        started += Robolectric.buildActivity(cls, intent).setup()
    }

    /** The visible views of the activity in front (and of a dialog over it): class, id and text. */
    private fun screen(): String {
        val activity = started.lastOrNull()?.get() ?: return "(no activity)"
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
        // Resource ids carry a package byte; ids made at run time (View.generateViewId) do not.
        val id = view.id.takeIf { it != View.NO_ID && it ushr 24 != 0 }
            ?.let { runCatching { view.resources.getResourceEntryName(it) }.getOrNull() }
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
