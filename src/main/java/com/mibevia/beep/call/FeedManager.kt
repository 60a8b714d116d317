/*
 * Keeps a cached list of feed entries, each with a title, a link and an image address, and exposes
 * it as LiveData. refreshIfEligible checks a remote setting and runs refreshFeed on a background
 * executor. refreshFeed downloads and parses the XML feed with fetchItems at most once per UTC day
 * and stores the result through saveItems. It then reads the result back with loadItems and posts
 * it. Shared preferences hold the joined item string and the last fetch time, which these methods
 * share.
 */
package com.mibevia.beep.call

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mibevia.beep.App
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.remote_config.AppSettings
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

object FeedManager {

    data class Item (
        val title:String,
        val contentUrl: String,
        val imageUrl: String,
    )

    private val appSettings = lazy {
        ServiceLocator.get(AppSettings::class.java)
    }

    /**
     * Starts as null, meaning nothing has been loaded yet; only refreshFeed posts to it.
     */
    private val items: MutableLiveData<List<Item>?> = MutableLiveData(null)

    /** The feed's address; the system property beep.feed.url points a run at another server. */
    val feedUrl: String
        get() = System.getProperty("beep.feed.url") ?: "https://feed-host.example/feed.xml"

    /**
     * Used by both refreshFeed and saveItems, so the stored date parses back with the same pattern
     * and UTC zone it was written with.
     */
    val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    val sharedPreferences by lazy {
        App.context
            .getSharedPreferences("FeedPreferences", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun refreshFeed() {
        // Any failure, from date parsing to network or XML errors, is reported and leaves items
        // unposted; a failed fetch also keeps the old date, so the next call tries again.
        try {
            val today = Date()
            val lastUpdatedDateString = sharedPreferences.getString("lastUpdatedDate", null)
            val lastUpdatedDate = if (lastUpdatedDateString != null) dateFormat.parse(lastUpdatedDateString) else null

            // Fetched at most once a (UTC) day; the saved date has only second precision.
            if (lastUpdatedDate == null || today.time / DateUtils.DAY_IN_MILLIS != lastUpdatedDate.time / DateUtils.DAY_IN_MILLIS) {
                // Integer division gives the UTC day number: a save at 23:59 UTC and a call two
                // minutes later fall on different days and refetch.
                val newItems = fetchItems()
                saveItems(newItems, today)
            }

            // postValue lets this run off the main thread; the cached items are posted even when
            // no fetch happened.
            items.postValue(loadItems())

        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    fun getAppSettings(): AppSettings {
        return appSettings.value
    }

    fun getItems(): LiveData<List<Item>?> = items

    fun loadItems(): List<Item>? {
        // Returns null when nothing was ever saved and an empty list when the saved feed had no
        // entries, since joining an empty list gives "".
        val itemsString = sharedPreferences.getString("items", null) ?: return null
        if (itemsString.isEmpty()) return emptyList()
        return itemsString.split("|").map {
            // Splitting happens before unescaping, so escaped separators inside a field do not
            // split it.
            val parts = it.split("¬").map { part -> unescape(part) }
            Item(parts[0], parts[1], parts[2])
        }
    }

    // "%", "|" and "¬" in a field are stored as %25, %7C and %AC, so the separators split only
    // between fields.
    private fun escape(field: String) = field.replace("%", "%25").replace("|", "%7C").replace("¬", "%AC")

    /**
     * "%25" is replaced last, so a stored "%257C" becomes "%7C" rather than "|".
     */
    private fun unescape(field: String) = field.replace("%7C", "|").replace("%AC", "¬").replace("%25", "%")

    @Throws(IOException::class, XmlPullParserException::class)
    fun fetchItems(): List<Item> {
        val items: MutableList<Item> = mutableListOf()

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()

        parser.setInput(FirebasePerfUrlConnection.openStream(URL(feedUrl)), null)

        var eventType = parser.eventType

        // The most recent open tag decides what a TEXT event means; END_TAG clears it so text
        // after a closing tag is ignored.
        var serialVarTagName = ""
        var title = ""
        var content = ""
        var image = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    serialVarTagName = parser.name
                    // Each entry starts with empty fields, so values from the previous entry or
                    // the feed header do not carry over.
                    if (serialVarTagName == "entry") {
                        title = ""
                        content = ""
                        image = ""
                    }

                    if (serialVarTagName == "media:thumbnail" || serialVarTagName == "media:content") {
                        // A later thumbnail or content element in the same entry overwrites the
                        // image taken from an earlier one.
                        image = parser.getAttributeValue(null, "url")
                    }

                    // Attributes are only readable while on the start tag
                    if (serialVarTagName == "link") {
                        content = parser.getAttributeValue(null, "href") ?: ""
                    }
                }

                XmlPullParser.TEXT -> {
                    if (serialVarTagName == "title") {
                        title = parser.text
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (parser.name == "entry") {
                        // An entry is recorded only at its closing tag, with whatever title, link
                        // and image were seen inside it.
                        items.add(Item(title, content, image))
                    }
                    serialVarTagName = ""
                }
            }
            eventType = parser.next()
        }
        return items
    }

    fun saveItems(items: List<Item>, today: Date) {
        val editor = sharedPreferences.edit()
        // Fields are stored escaped, joined by "|" between items and "¬" between fields.
        editor.putString("items", items.joinToString("|") { "${escape(it.title)}¬${escape(it.contentUrl)}¬${escape(it.imageUrl)}" })
        editor.putString("lastUpdatedDate", dateFormat.format(today))
        editor.apply()
    }

    fun refreshIfEligible() {
        // Proceeds only for "all", or for "us-only" when the default language equals Locale.US's
        // language, which any English locale matches.
        if (!(getAppSettings().confidentCornAds.value == "all" // no limit
                    || getAppSettings().confidentCornAds.value == "us-only" && (Locale.getDefault().language == Locale.US.language)))
            return

        App.executor.execute {
            refreshFeed()
        }
    }
}
