package com.garmevan.browser.proxy

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class RelayServerTest {
    /** A loopback server that records the lines it is sent and answers each connection by [answer]. */
    private class Peer(val answer: (lines: MutableList<String>, Socket) -> Unit) {
        /**
         * Port 0 makes the OS pick a free port. Closing this socket makes accept throw, which ends
         * the accept loop.
         */
        val socket = ServerSocket(0)
        val port get() = socket.localPort
        val lines = CopyOnWriteArrayList<String>()

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = try { socket.accept() } catch (_: Exception) { break }
                    // Each connection gets its own daemon thread. runCatching swallows the errors
                    // raised when a test closes sockets while a peer is still answering.
                    thread(isDaemon = true) { runCatching { client.use { answer(lines, it) } } }
                }
            }
        }
    }

    /**
     * Reads one byte at a time up to a newline or the end of the stream, then drops a trailing CR.
     * Each byte maps straight to a char, so only ASCII comes through unchanged.
     */
    private fun readLine(client: Socket): String =
        generateSequence { client.getInputStream().read().takeIf { it >= 0 } }
            .takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("").trimEnd('\r')

    private lateinit var relay: RelayServer
    private var relayPort = 0
    private val target = Peer { _, client -> client.getOutputStream().write("direct-target".toByteArray()) }
    private val upstream = Peer { lines, client ->
        // A CONNECT proxy that is also the end of every tunnel: it answers the first line tunnelled.
        lines.addAll(generateSequence { readLine(client) }.takeWhile { it.isNotEmpty() })
        client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
        lines.add(readLine(client))
        client.getOutputStream().write("via-upstream".toByteArray())
        // Keeps the connection open for a while before use closes it, so the client can read the
        // reply first.
        Thread.sleep(500)
    }

    @Before
    fun startRelay() {
        // Binds a socket and releases it to learn a free port for the relay.
        relayPort = ServerSocket(0).use { it.localPort }
        relay = RelayServer(relayPort)
        relay.updateUpstream("127.0.0.1", upstream.port)
        relay.shouldProxy = { host -> host == "localhost" }
        relay.enabled = true
        assertTrue(relay.start())
    }

    @After
    fun stop() {
        relay.stop()
        target.socket.close()
        upstream.socket.close()
    }

    /** Sends [request], then [tunnel] once the relay has answered it; reads until [until]. */
    private fun send(request: String, until: String, tunnel: String? = null): String =
        Socket("127.0.0.1", relayPort).use { socket ->
            socket.soTimeout = 5_000
            socket.getOutputStream().write(request.toByteArray())
            val text = StringBuilder()
            while (!text.endsWith(until)) {
                val b = socket.getInputStream().read()
                if (b < 0) break
                text.append(b.toChar())
                // The tunnel payload goes out once the relay's reply head ends in a blank line, as
                // a client would send after a 200.
                if (tunnel != null && text.endsWith("\r\n\r\n")) socket.getOutputStream().write(tunnel.toByteArray())
            }
            text.toString()
        }

    @Test
    fun connectGoesThroughTheUpstreamOnlyWhenTheRuleSaysSo() {
        val proxied = send("CONNECT localhost:${target.port} HTTP/1.1\r\nHost: x\r\n\r\n", "via-upstream", "ping\n")
        assertEquals("HTTP/1.1 200 Connection Established\r\n\r\nvia-upstream", proxied)
        // The relay rewrites the head it forwards. A Host line naming the target and
        // Proxy-Connection: keep-alive replace the client's Host: x, and the tunnelled ping then
        // reaches upstream.
        assertEquals(listOf("CONNECT localhost:${target.port} HTTP/1.1", "Host: localhost:${target.port}", "Proxy-Connection: keep-alive", "ping"), upstream.lines)

        val direct = send("CONNECT 127.0.0.1:${target.port} HTTP/1.1\r\n\r\n", "direct-target")
        assertEquals("HTTP/1.1 200 Connection Established\r\n\r\ndirect-target", direct)

        // With the relay disabled, even localhost goes direct, so upstream still holds just the
        // one CONNECT from the first send.
        relay.enabled = false
        assertTrue(send("CONNECT localhost:${target.port} HTTP/1.1\r\n\r\n", "direct-target").endsWith("direct-target"))
        assertEquals(1, upstream.lines.count { it.startsWith("CONNECT") })
    }

    @Test
    fun plainHttpIsSentInOriginFormThroughTheUpstreamOrDirect() {
        assertEquals("via-upstream", send("GET http://localhost/a?b=1 HTTP/1.1\r\nHost: localhost\r\nProxy-Connection: keep-alive\r\n\r\n", "via-upstream"))
        // The absolute-form GET for a proxied host reaches upstream as a CONNECT to port 80,
        // defaulted because the URL has no port. The GET itself is then sent in origin form, with
        // only the path and query.
        assertEquals(listOf("CONNECT localhost:80 HTTP/1.1", "Host: localhost:80", "Proxy-Connection: keep-alive", "GET /a?b=1 HTTP/1.1"), upstream.lines)
        assertEquals("direct-target", send("GET http://127.0.0.1:${target.port}/ HTTP/1.1\r\n\r\n", "direct-target"))
    }

    @Test
    fun aBodySentWithTheHeadReachesTheSite() {
        val site = Peer { lines, client ->
            val length = generateSequence { readLine(client) }.takeWhile { it.isNotEmpty() }.toList()
                .first { it.startsWith("Content-Length:") }.substringAfter(':').trim().toInt()
            lines.add(String(client.getInputStream().readNBytes(length)))
            client.getOutputStream().write("got-body".toByteArray())
        }
        // The body travels in the same write as the head, so the relay must pass on the bytes it
        // read past the blank line. The site reads exactly Content-Length bytes.
        val post = "POST http://127.0.0.1:${site.port}/form HTTP/1.1\r\nHost: x\r\nContent-Length: 7\r\n\r\nq=hello"
        assertEquals("got-body", send(post, "got-body"))
        assertEquals(listOf("q=hello"), site.lines)
        site.socket.close()
    }

    @Test
    fun badRequestsGet400AndUnreachableTargetsGet502() {
        // A 400 comes for a line that is not a request, for an unknown method, and for a GET with
        // a relative target.
        assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", send("garbage\r\n\r\n", "\r\n\r\n"))
        assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", send("BREW /pot HTTP/1.1\r\n\r\n", "\r\n\r\n"))
        assertEquals("HTTP/1.1 400 Bad Request\r\n\r\n", send("GET /relative HTTP/1.1\r\n\r\n", "\r\n\r\n"))
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", send("CONNECT 127.0.0.1:$closed HTTP/1.1\r\n\r\n", "\r\n\r\n"))
        relay.updateUpstream("127.0.0.1", closed)
        assertTrue(send("CONNECT localhost:443 HTTP/1.1\r\n\r\n", "\r\n\r\n").startsWith("HTTP/1.1 502 Bad Gateway"))
    }
}
