package com.garmevan.browser.proxy

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class RelayServer(private val listenPort: Int = SingBoxRunner.WEBVIEW_PROXY_PORT) {
    /**
     * Volatile because updateUpstream writes these while worker threads read them; a change
     * applies only to upstream connections opened afterwards.
     */
    @Volatile private var upstreamHost: String = "127.0.0.1"
    @Volatile private var upstreamPort: Int = 443
    var enabled: Boolean = false
    /**
     * Called with the bare host, without a port; the default sends nothing upstream.
     */
    var shouldProxy: (host: String) -> Boolean = { false }

    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    /**
     * Replaced on stop, because a shut-down pool rejects every new task.
     */
    private var workers: ExecutorService = Executors.newCachedThreadPool()

    fun updateUpstream(host: String, port: Int) {
        upstreamHost = host
        upstreamPort = port
    }

    fun isRunning(): Boolean = running.get()

    @Synchronized
    fun start(): Boolean {
        // Repeated calls while running succeed without binding again.
        if (running.get()) return true
        var ss: ServerSocket? = null
        return try {
            ss = ServerSocket()
            // Lets a restart bind the port again while the old socket still lingers in TIME_WAIT.
            ss.reuseAddress = true
            ss.bind(InetSocketAddress("127.0.0.1", listenPort))
            serverSocket = ss
            // Set before the accept thread starts, so its loop condition is already true.
            running.set(true)
            Thread({
                while (running.get()) {
                    try {
                        val client = serverSocket?.accept() ?: break
                        try {
                            workers.execute { handleClient(client) }
                        } catch (_: RejectedExecutionException) {
                            // Stop shut the pool down after this accept: the client is closed.
                            client.close()
                        }
                    } catch (_: IOException) {
                        // After stop closes the socket, accept throws and the loop ends; an error
                        // while still running only skips that one accept.
                        if (!running.get()) break
                    }
                }
            }, "garmevan-relay-accept").apply { isDaemon = true }.start()
            true
        } catch (_: Exception) {
            ss?.close()
            false
        }
    }

    @Synchronized
    fun stop() {
        // getAndSet ensures only the first of several stop calls does the teardown.
        if (!running.getAndSet(false)) return
        try {
            serverSocket?.close()
        } catch (_: IOException) {
        }
        serverSocket = null
        workers.shutdownNow()
        workers = Executors.newCachedThreadPool()
    }

    private fun handleClient(client: Socket) {
        // A client silent for 120 s gets a SocketTimeoutException, which the outer catch swallows.
        client.soTimeout = 120_000
        try {
            client.use { sock ->
                val input = BufferedInputStream(sock.getInputStream())
                val output = BufferedOutputStream(sock.getOutputStream())
                val firstLine = readLine(input) ?: return
                // For example, "CONNECT example.com:443 HTTP/1.1" gives method, target and
                // version.
                val parts = firstLine.split(' ')
                if (parts.size < 2) {
                    write(output, "HTTP/1.1 400 Bad Request\r\n\r\n")
                    return
                }
                val method = parts[0]
                val target = parts[1]
                when (method) {
                    "CONNECT" -> handleConnect(sock, input, output, target)
                    "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH" ->
                        handleHttpRequest(sock, input, output, parts)
                    else -> write(output, "HTTP/1.1 400 Bad Request\r\n\r\n")
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun handleConnect(
        client: Socket,
        input: BufferedInputStream,
        output: BufferedOutputStream,
        target: String,
    ) {
        // The headers of a CONNECT request are read and discarded.
        skipHeaders(input)
        val host = target.substringBefore(':')
        // "example.com:8443" gives port 8443; a target with no colon, or a non-numeric port, falls
        // back to 443.
        val port = target.substringAfter(':', "443").toIntOrNull() ?: 443
        val proxy = enabled && shouldProxy(host)
        val remote = if (proxy) {
            connectUpstream(target)
        } else {
            connectDirect(host, port)
        }
        if (remote == null) {
            write(output, "HTTP/1.1 502 Bad Gateway\r\n\r\n")
            return
        }
        // Sent only after the remote side is connected; from here on the socket carries raw tunnel
        // bytes.
        write(output, "HTTP/1.1 200 Connection Established\r\n\r\n")
        pipe(client, input, remote)
    }

    private fun handleHttpRequest(
        client: Socket,
        input: BufferedInputStream,
        output: BufferedOutputStream,
        parts: List<String>,
    ) {
        val method = parts[0]
        val target = parts[1]
        val url = try {
            URI(target).toURL()
        } catch (_: Exception) {
            write(output, "HTTP/1.1 400 Bad Request\r\n\r\n")
            return
        }
        val host = url.host
        // URL.port is -1 when the URI names no port, so the default becomes 80.
        val port = if (url.port > 0) url.port else 80
        val headers = mutableListOf<String>()
        var line: String?
        do {
            line = readLine(input)
            if (line.isNullOrEmpty()) break
            headers.add(line)
        } while (true)

        val proxy = enabled && shouldProxy(host)
        val remote = if (proxy) {
            connectUpstream("$host:$port")
        } else {
            connectDirect(host, port)
        }
        if (remote == null) {
            write(output, "HTTP/1.1 502 Bad Gateway\r\n\r\n")
            return
        }
        val path = buildString {
            append(url.path.ifBlank { "/" })
            if (url.query != null) append('?').append(url.query)
        }
        try {
            val up = BufferedOutputStream(remote.getOutputStream())
            up.write("$method $path HTTP/1.1\r\n".toByteArray(Charsets.ISO_8859_1))
            // For example, "Host: example.com:8080"; port 80 is left out.
            up.write("Host: $host${if (port != 80) ":$port" else ""}\r\n".toByteArray(Charsets.ISO_8859_1))
            // The Host header is rewritten above; proxy-only headers are dropped.
            for (h in headers) {
                if (!h.startsWith("Proxy-", ignoreCase = true) && !h.startsWith("Host:", ignoreCase = true)) {
                    up.write((h + "\r\n").toByteArray(Charsets.ISO_8859_1))
                }
            }
            up.write("\r\n".toByteArray(Charsets.ISO_8859_1))
            up.flush()
        } catch (_: IOException) {
            // pipe would close the remote; a failed write closes it here.
            remote.close()
            return
        }
        // Any request body already in input's buffer is sent on by pipe.
        pipe(client, input, remote)
    }

    private fun connectDirect(host: String, port: Int): Socket? {
        return try {
            Socket().apply {
                // Connection attempts give up after 15 s; any IOException yields null, which the
                // caller answers with 502.
                soTimeout = 120_000
                connect(InetSocketAddress(host, port), 15_000)
            }
        } catch (_: IOException) {
            null
        }
    }

    private fun connectUpstream(target: String): Socket? {
        var upstream: Socket? = null
        try {
            upstream = openUpstream()
            val up = BufferedOutputStream(upstream.getOutputStream())
            val upIn = BufferedInputStream(upstream.getInputStream())
            // The unchanged "host:port" target is used both as the CONNECT target and as the Host
            // value.
            up.write(
                "CONNECT $target HTTP/1.1\r\nHost: $target\r\nProxy-Connection: keep-alive\r\n\r\n"
                    .toByteArray(Charsets.ISO_8859_1),
            )
            up.flush()
            val status = readLine(upIn)
            if (status == null) {
                upstream.close()
                return null
            }
            // Any status line containing " 200" is accepted, for example "HTTP/1.1 200 Connection
            // established"; any other status closes the socket and gives 502.
            if (!status.contains(" 200")) {
                upstream.close()
                return null
            }
            // The response headers are consumed up to the blank line before the socket is handed
            // back for tunnelling.
            skipHeaders(upIn)
            return upstream
        } catch (_: IOException) {
            upstream?.close()
            return null
        }
    }

    // Upstreams on port 443 are wrapped in TLS with SNI set to the upstream host.
    private fun openUpstream(): Socket {
        val plain = Socket().apply {
            soTimeout = 120_000
            connect(InetSocketAddress(upstreamHost, upstreamPort), 15_000)
        }
        // Any port other than 443 uses plain TCP.
        if (upstreamPort != 443) return plain
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        // The final true makes closing the TLS socket also close the plain socket underneath.
        val ssl = factory.createSocket(plain, upstreamHost, upstreamPort, true) as SSLSocket
        ssl.sslParameters = SSLParameters().apply {
            serverNames = listOf(SNIHostName(upstreamHost))
            // The certificate must name the upstream host.
            endpointIdentificationAlgorithm = "HTTPS"
        }
        // A handshake failure surfaces here as an IOException, so the caller answers 502.
        ssl.startHandshake()
        return ssl
    }

    /**
     * Two threads per connection, one per direction, each joined until its side ends (at end of
     * stream, an error, or 120 s without data). Closing remote then ends both; the client is
     * closed by handleClient. The client side is read from [clientIn], the stream that read the
     * request head, so bytes that came with the head are relayed too.
     */
    private fun pipe(client: Socket, clientIn: InputStream, remote: Socket) {
        try {
            remote.use {
                val threads = listOf(
                    Thread({ pump(clientIn, remote.getOutputStream()) }, "garmevan-pipe-up"),
                    Thread({ pump(remote.getInputStream(), client.getOutputStream()) }, "garmevan-pipe-down"),
                )
                threads.forEach {
                    it.isDaemon = true
                    it.start()
                }
                // Blocks this worker thread until both directions have finished.
                threads.forEach { it.join() }
            }
        } catch (_: Exception) {
        }
    }

    private fun pump(input: InputStream, output: OutputStream) {
        // Each chunk is flushed at once, so interactive traffic is not held back in the buffer.
        val buf = ByteArray(16_384)
        try {
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends this direction.
                if (n <= 0) break
                output.write(buf, 0, n)
                output.flush()
            }
        } catch (_: IOException) {
        }
    }

    /**
     * Maps each byte straight to a char, drops every CR and stops at LF, so "GET / HTTP/1.1\r\n"
     * gives "GET / HTTP/1.1". At end of stream, partial text is returned, and null only if nothing
     * was read.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
        }
    }

    private fun skipHeaders(input: BufferedInputStream) {
        while (true) {
            // Stops at the blank line that ends the head, or at end of stream.
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
        }
    }

    private fun write(output: BufferedOutputStream, text: String) {
        // Write errors are ignored, and the reply simply does not reach the client.
        try {
            output.write(text.toByteArray(Charsets.ISO_8859_1))
            output.flush()
        } catch (_: IOException) {
        }
    }
}
