/*
 * Checks that FeedManager fetches an Atom feed over HTTP, turns each entry into an Item, stores
 * the items in shared preferences and serves them from both getItems() and loadItems(). The feed
 * address is read from the system property beep.feed.url, which the first test points at a
 * loopback HttpServer and reset clears. A second refresh, made after the server has stopped, must
 * fall back to what is stored. A save and load round trip must keep fields that contain the
 * characters the stored format separates on.
 */
package com.mibevia.beep.call

import android.app.Application
import com.mibevia.beep.App
import com.mibevia.beep.TestSupport
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedManagerTest {
    @After
    fun reset() {
        // Clears the address so a later test does not use the stopped server.
        System.clearProperty("beep.feed.url")
        TestSupport.reset()
    }

    @Test
    fun feedIsFetchedParsedCachedAndReadBack() {
        App.context = RuntimeEnvironment.getApplication()
        // One entry gives its image as media:thumbnail and the other as media:content; both must
        // end up as the Item's image URL.
        val feed = """<?xml version="1.0" encoding="utf-8"?>
            <feed xmlns="http://www.w3.org/2005/Atom" xmlns:media="http://search.yahoo.com/mrss/"><title>Beep news</title>
            <entry><title>First</title><link href="http://127.0.0.1/1"/><media:thumbnail url="http://127.0.0.1/1.png"/></entry>
            <entry><title>Second</title><link href="http://127.0.0.1/2"/><media:content url="http://127.0.0.1/2.png"/></entry>
            </feed>""".toByteArray()
        // Port 0 lets the system pick a free port on loopback; the chosen port is read back for
        // the URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/feed.xml") { exchange ->
            exchange.sendResponseHeaders(200, feed.size.toLong())
            exchange.responseBody.use { it.write(feed) }
        }
        server.start()
        System.setProperty("beep.feed.url", "http://127.0.0.1:${server.address.port}/feed.xml")
        val expected = listOf(
            FeedManager.Item("First", "http://127.0.0.1/1", "http://127.0.0.1/1.png"),
            FeedManager.Item("Second", "http://127.0.0.1/2", "http://127.0.0.1/2.png"))
        // The server stops even if refreshFeed throws, and stopping it leaves nothing to fetch
        // from for the second refresh.
        try {
            FeedManager.refreshFeed()
        } finally {
            server.stop(0)
        }
        // The items are read from getItems() only after TestSupport.idle.
        TestSupport.idle()
        assertEquals(expected, FeedManager.getItems().value)

        // loadItems reads the stored copy, which must match what was fetched.
        assertEquals(expected, FeedManager.loadItems())

        // Later the same day the feed is not fetched again (its server is gone): what is cached is read.
        FeedManager.sharedPreferences.edit().putString("items", "Cached¬c¬i").commit()
        FeedManager.refreshFeed()
        TestSupport.idle()
        assertEquals(listOf(FeedManager.Item("Cached", "c", "i")), FeedManager.getItems().value)
    }

    @Test
    fun fieldsHoldingTheSeparatorsAreReadBackWhole() {
        App.context = RuntimeEnvironment.getApplication()
        // The title holds both "|" and "¬", and the link holds "%7C"; each must come back
        // unchanged.
        val items = listOf(FeedManager.Item("Calls | Beep ¬ news", "http://127.0.0.1/1?a=%7C", "http://127.0.0.1/1.png"))
        FeedManager.saveItems(items, Date())
        assertEquals(items, FeedManager.loadItems())
    }
}
