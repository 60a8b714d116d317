/*
 * Runs GsonRequest end to end over real HTTP. The server answers /contact with a JSON body and
 * records each request's URI and X-Client header, and it answers /missing with a 404 and plain
 * text. Each request is built with a URL, optional query and header, and callbacks, then run with
 * execute. The test waits with TestSupport.waitUntil because the callbacks come later. After each
 * test, the dispatcher threads and pooled connections of the OkHttp client held by OkHttpModel are
 * shut down before the server stops.
 */
package com.mibevia.parser.requests

import android.app.Application
import com.mibevia.beep.App
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.TestSupport
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** GsonRequest against a small HTTP server on this machine's loopback, on a free port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GsonRequestTest {
    /**
     * Gson fills these fields by name from the reply's name and calls keys.
     */
    class Contact {
        var name: String? = null
        var calls = 0
    }

    private lateinit var server: HttpServer
    /**
     * The server's handler thread writes this list and the test thread reads it, hence a
     * thread-safe list.
     */
    private val received = CopyOnWriteArrayList<String>()

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Before
    fun startServer() {
        App.context = RuntimeEnvironment.getApplication()
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/contact") {
            received += "${it.requestURI} ${it.requestHeaders.getFirst("X-Client")}"
            reply(it, 200, """{"name": "Ada Lovelace", "calls": 3}""")
        }
        server.createContext("/missing") { reply(it, 404, "no such contact") }
        server.start()
    }

    @After
    fun stop() {
        val client = ServiceLocator.get(OkHttpModel::class.java).client
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        server.stop(0)
        TestSupport.reset()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun fetchesAndParsesJsonAndReportsAnHttpError() {
        var contact: Contact? = null
        GsonRequest.build(Contact::class.java).setUrl(url("/contact"))
            .addQueryParameter("q", "ada lovelace").addHeader("X-Client", "beep")
            .setSuccessCallback { contact = it }
            .execute()
        TestSupport.waitUntil("the contact") { contact != null }
        assertEquals("Ada Lovelace", contact!!.name)
        assertEquals(3, contact!!.calls)
        // The space in the query value arrives encoded as +, and the header reaches the server.
        assertEquals(listOf("/contact?q=ada+lovelace beep"), received)

        var failed = false
        // Preset to a non-null error so that assertNull shows the callback really passed null.
        var error: Throwable? = Error("not called")
        GsonRequest.build(Contact::class.java).setUrl(url("/missing"))
            .setSuccessCallback { contact = null }
            .setErrorCallback { failed = true; error = it }
            .execute()
        TestSupport.waitUntil("the error") { failed }
        // An HTTP error has no throwable; the body is not parsed.
        assertNull(error)
        // The 404 did not call the success callback, which would have cleared contact.
        assertEquals("Ada Lovelace", contact?.name)
    }
}
