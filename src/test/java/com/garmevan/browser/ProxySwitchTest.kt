/*
 * Runs the proxy switch end to end with the real sing-box library from target/native. Local
 * HttpServers play the control server and a target site, the button is clicked, and the main
 * looper is idled in a polling loop because the engine answers from its own thread. The relay,
 * which the test reaches on 18888, is then sent a raw proxy request and checked to close after
 * switching off and after the activity is destroyed.
 */
package com.garmevan.browser

import android.content.Context
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.google.android.material.button.MaterialButton
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class ProxySwitchTest {
    private val servers = mutableListOf<HttpServer>()
    /**
     * Built but not set up, so each test can write the control URL before the activity starts.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    private fun serve(body: ByteArray): Int {
        // Port 0 lets the system choose a free port, which serve returns.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        servers.add(server)
        return server.address.port
    }

    private fun setControlUrl(url: String) {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
            .edit().putString("ctrl_url", url).commit()
    }

    /** Runs the main looper until [done] holds. */
    private fun await(done: () -> Boolean) {
        // Gives up quietly after 20 seconds; callers assert afterwards, so a timeout shows as a
        // failed assertion.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun awaitLabel(button: MaterialButton, label: String) {
        await { button.text.toString() == label }
        assertEquals(label, button.text.toString())
    }

    /** The relay's port closes soon after the switch goes off. */
    private fun assertRelayStops() {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            try {
                // While the port still accepts, keep polling; the first refused connection means
                // the relay has closed.
                Socket("127.0.0.1", 18888).close()
                Thread.sleep(50)
            } catch (_: ConnectException) {
                return
            }
        }
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 18888).close() }
    }

    @Before
    fun install() {
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        // With no stream nothing is printed, yet ShadowLog still keeps the entries that
        // getLogsForTag reads.
        ShadowLog.stream = null
    }

    @After
    fun stop() {
        servers.forEach { it.stop(0) }
        // Skips teardown when the test has already destroyed the activity.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    @Test
    fun proxyButtonTurnsTheProxyOnThroughSingBoxAndOffAgain() {
        setControlUrl("http://127.0.0.1:${serve(File("stubs/control/config.json").readBytes())}/config.json")
        val site = serve("hello through the proxy".toByteArray())
        controller.setup()
        val button = controller.get().findViewById<MaterialButton>(R.id.proxyButton)
        val web = controller.get().findViewById<WebView>(R.id.webView)

        button.performClick()
        // The loading label appears at once, before the engine's thread has done anything.
        assertEquals("连接中", button.text.toString())
        awaitLabel(button, "已翻墙")
        await { shadowOf(web).reloadInvocations > 0 }
        assertEquals(1, shadowOf(web).reloadInvocations)

        val reply = Socket("127.0.0.1", 18888).use { socket ->
            socket.soTimeout = 10_000
            // An absolute URL in the request line asks an HTTP proxy to fetch that page.
            socket.getOutputStream().write("GET http://127.0.0.1:$site/ HTTP/1.1\r\nHost: 127.0.0.1:$site\r\n\r\n".toByteArray())
            val text = StringBuilder()
            while (!text.endsWith("hello through the proxy")) text.append(socket.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: break)
            text.toString()
        }
        assertTrue(reply, reply.startsWith("HTTP/1.1 200"))
        // The CONNECT logged by SingBoxRunner shows the request went through sing-box rather than
        // straight to the site.
        val printed = { ShadowLog.getLogsForTag("SingBoxRunner").any { it.msg == "CONNECT 127.0.0.1:$site" && it.type == Log.INFO } }
        await(printed)
        assertTrue(printed())

        button.performClick()
        awaitLabel(button, "关")
        assertRelayStops()

        button.performClick()
        awaitLabel(button, "已翻墙")
        controller.pause().stop().destroy()
        assertRelayStops()
    }

    @Test
    fun anUnreachableControlServerLeavesTheProxyNotLinked() {
        // Starting and then stopping a server gives a port nobody listens on, so the config fetch
        // is refused.
        val closed = serve(ByteArray(0)).also { servers.removeLast().stop(0) }
        setControlUrl("http://127.0.0.1:$closed/config.json")
        val button = controller.setup().get().findViewById<MaterialButton>(R.id.proxyButton)
        button.performClick()
        awaitLabel(button, "未连通")
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("未连通", ShadowToast.getTextOfLatestToast())
    }
}
