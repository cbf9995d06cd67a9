/*
 * Turns an optional status JSON and the on/off switch into banner text, a background key ("off",
 * "loading", "fail" or "ok"), banner visibility and button text. The cases are checked in a fixed
 * order, so being switched off wins over loading, loading over a non-blank error, and an error
 * over a connected route. Missing or null JSON falls through to the "fail" not-ready model.
 */
package com.garmevan.browser.proxy

import org.json.JSONObject

/** Maps the proxy status JSON to banner and button state. */
object ProxyStatusView {

    data class Model(
        val bannerText: String,
        val bannerBg: String,
        val bannerVisible: Boolean,
        val buttonText: String,
    )

    fun from(status: JSONObject?, enabled: Boolean): Model {
        if (!enabled) {
            return Model("翻墙 · 关 · 国内网站直连", "off", true, "关")
        }
        if (status?.optBoolean("loading") == true) {
            return Model("开关：已开启 · 连接中…", "loading", true, "连接中")
        }
        val err = status?.optString("error")?.takeIf { it.isNotBlank() }
        if (err != null) {
            // The error text is cut to its first 36 characters so the banner stays short.
            return Model("开关：已开启 · 未连通 · ${err.take(36)}", "fail", true, "未连通")
        }
        /**
         * Any one of the three running flags counts as connected, but an active_route object is
         * also needed. A latency of -1 or a missing field drops the "ms" suffix.
         */
        val connected = status?.optBoolean("proxy_connected") == true ||
            status?.optBoolean("singbox_running") == true ||
            status?.optBoolean("relay_running") == true
        val route = status?.optJSONObject("active_route")
        if (connected && route != null) {
            val region = route.optString("region").ifBlank { route.optString("id", "节点") }
            val latency = status?.optInt("latency_ms", -1) ?: -1
            val ms = if (latency >= 0) " · ${latency}ms" else ""
            return Model("开关：已开启 · 翻墙成功 · $region$ms", "ok", true, "已翻墙")
        }
        return Model("开关：已开启 · 代理未就绪", "fail", true, "未连通")
    }
}
