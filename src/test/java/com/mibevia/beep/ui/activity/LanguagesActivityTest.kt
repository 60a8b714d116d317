/*
 * Checks the language picker end to end. The row reading French is clicked, and the test then
 * checks the default locale, the application configuration, the saved preference, the finished
 * picker and the started MainActivity. Rows are made by calling the adapter's create and bind for
 * every position rather than taken from a laid-out list.
 */
package com.mibevia.beep.ui.activity

import android.app.Application
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mibevia.beep.ActivityTracker
import com.mibevia.beep.App
import com.mibevia.beep.R
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.Startup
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
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanguagesActivityTest {
    @After
    fun reset() {
        // The default locale belongs to the whole JVM, so it is put back before anything else to
        // keep French out of later tests.
        Locale.setDefault(Locale.US)
        TestSupport.reset()
    }

    @Test
    fun choosingALanguageSavesAndAppliesItRestartsTheMainScreenAndLastsToTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        App.context = app
        // The tracker is registered by hand because the plain Application from the config does not
        // run the app's own start sequence.
        app.registerActivityLifecycleCallbacks(ServiceLocator.get(ActivityTracker::class.java))
        val activity = Robolectric.buildActivity(LanguagesActivity::class.java).setup().get()

        val list = activity.findViewById<RecyclerView>(R.id.languagesList)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<LanguagesViewHolder>
        val rows = (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }
        }
        // single fails the test unless exactly one bound row reads French.
        val french = rows.single { it.itemView.findViewById<TextView>(R.id.languageTextView).text == "French" }

        french.itemView.performClick()

        assertEquals("fr", Locale.getDefault().language)
        assertEquals("fr", app.resources.configuration.locales[0].language)
        assertEquals("fr", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("language", null))
        assertTrue(activity.isFinishing)
        assertEquals("com.mibevia.beep.screens.core.MainActivity",
            shadowOf(app).nextStartedActivity.component?.className)

        // The next start of the app comes up in the chosen language.
        Locale.setDefault(Locale.US)
        // Startup.init stands for the next start of the app. With the locale set back to US, only
        // the saved preference can bring French back.
        Startup.init()
        assertEquals("fr", Locale.getDefault().language)
    }
}
