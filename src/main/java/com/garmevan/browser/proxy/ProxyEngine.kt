/*
 * Toggles record the request at once and queue the real work on one background thread, so starts
 * and stops run in the order asked. connect runs fetchConfig, SingBoxConfig.build, runner.start
 * and then the relay setup, and only then applies the WebView proxy. Any failure goes through
 * fail, which reports the reason unless a later toggle has taken over. statusJson and the flags
 * are volatile because the background thread writes them while other threads read them.
 */
package com.garmevan.browser.proxy

import android.content.Context
import com.garmevan.browser.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The proxy switch: fetches the config from the control URL, starts sing-box with it, starts the
 * relay that the WebView's proxy override points at, and reports each step as a status JSON.
 */
class ProxyEngine(context: Context) {
    private val context = context.applicationContext
    private val runner = SingBoxRunner(this.context)
    private val relay = RelayServer(SingBoxRunner.WEBVIEW_PROXY_PORT)
    /**
     * A single thread, so a stop queued behind a connect waits until that connect returns.
     */
    private val executor = Executors.newSingleThreadExecutor()

    // Bumped at each toggle, so that a connect overtaken by a later toggle publishes nothing.
    private val generation = AtomicInteger()

    var onReloadWebView: (() -> Unit)? = null
    /**
     * Invoked on the thread that publishes: the caller of toggleProxy for the first status, and
     * the background thread for connect's results.
     */
    var onStatusChanged: ((String) -> Unit)? = null

    @Volatile var isEnabled = false
        private set

    @Volatile var isLoading = false
        private set

    @Volatile var statusJson: String = OFF_STATUS
        private set

    /**
     * Parses statusJson on every read; OFF_STATUS carries no error but fails on isEnabled.
     */
    val isConnected: Boolean
        get() = isEnabled && !isLoading && !JSONObject(statusJson).has("error") &&
            runner.isRunning && relay.isRunning()

    fun toggleProxy(enable: Boolean) {
        val gen = generation.incrementAndGet()
        isEnabled = enable
        isLoading = enable
        if (enable) {
            publish(JSONObject().put("enabled", true).put("loading", true).toString())
            executor.execute { connect(gen) }
        } else {
            publish(OFF_STATUS)
            executor.execute {
                stopServices()
                WebViewProxy.apply(context, false) { onReloadWebView?.invoke() }
            }
        }
    }

    fun shutdown() {
        generation.incrementAndGet()
        isEnabled = false
        isLoading = false
        statusJson = OFF_STATUS
        // Runs on the caller's thread. executor.shutdown still lets queued tasks run, and a
        // connect among them sees the changed generation and stops what it started.
        stopServices()
        WebViewProxy.apply(context, false)
        executor.shutdown()
    }

    private fun connect(gen: Int) {
        val config = try {
            fetchConfig()
        } catch (e: Exception) {
            return fail(gen, "config fetch failed: ${e.message}", null)
        }
        val singbox = config.optJSONObject("singbox") ?: JSONObject()
        // Only the first route is used.
        val route = config.optJSONArray("routes")?.optJSONObject(0)
            ?: return fail(gen, "config has no route", null)
        val rules = config.optJSONObject("proxy_rules") ?: JSONObject()

        if (!runner.start(SingBoxConfig.build(singbox, route, rules))) {
            return fail(gen, "sing-box not started", route)
        }
        // The same rules go to sing-box inside its config and to the relay's per-host choice as a
        // plain map.
        val ruleMap = toMap(rules)
        relay.updateUpstream("127.0.0.1", SingBoxRunner.SINGBOX_PORT)
        relay.shouldProxy = { host -> RuleMatcher.shouldProxy(host, ruleMap) }
        relay.enabled = true
        if (!relay.start()) {
            // sing-box is stopped so that a relay which cannot start leaves nothing running.
            runner.stop()
            return fail(gen, "relay port ${SingBoxRunner.WEBVIEW_PROXY_PORT} busy", route)
        }
        // Switched off or shut down meanwhile: what this run started goes again.
        if (gen != generation.get()) return stopServices()
        isLoading = false
        publish(status(route, null))
        WebViewProxy.apply(context, true) { onReloadWebView?.invoke() }
    }

    private fun fail(gen: Int, reason: String, route: JSONObject?) {
        // An overtaken connect reports nothing, so it cannot overwrite the status of a later
        // toggle.
        if (gen != generation.get()) return
        isLoading = false
        publish(status(route, reason))
    }

    private fun status(route: JSONObject?, error: String?): String {
        val singboxRunning = runner.isRunning
        val relayRunning = relay.isRunning()
        // Example: fail(gen, "config has no route", null) gives enabled true, loading false,
        // proxy_connected false, an error and no active_route.
        val status = JSONObject()
            .put("enabled", true)
            .put("loading", false)
            .put("singbox_running", singboxRunning)
            .put("relay_running", relayRunning)
            .put("proxy_connected", error == null && singboxRunning && relayRunning)
        if (route != null) status.put("active_route", route)
        if (error != null) status.put("error", error)
        return status.toString()
    }

    private fun publish(json: String) {
        statusJson = json
        onStatusChanged?.invoke(json)
    }

    private fun stopServices() {
        // The relay goes first, so it takes no new connections while its upstream is being
        // stopped.
        relay.stop()
        relay.enabled = false
        runner.stop()
    }

    private fun fetchConfig(): JSONObject {
        // This is the package's default SharedPreferences file; a missing or blank ctrl_url falls
        // back to the string resource.
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val url = prefs.getString("ctrl_url", null)?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.ctrl_url)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            // A 404 reaches the status as "config fetch failed: HTTP 404".
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Arrays become lists of strings, JSON null becomes null, and anything else stays:
     * {"direct":["a.com"],"x":null} gives {direct=[a.com], x=null}.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { key ->
            when (val value = json.get(key)) {
                is JSONArray -> (0 until value.length()).map { value.getString(it) }
                JSONObject.NULL -> null
                else -> value
            }
        }

    private companion object {
        const val OFF_STATUS = "{\"enabled\":false}"
    }
}
