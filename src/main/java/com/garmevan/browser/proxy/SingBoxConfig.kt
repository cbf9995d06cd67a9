/*
 * Builds the sing-box JSON config as text: one local mixed inbound, and a urltest group tagged
 * "proxy" over a VLESS Reality outbound and a Hysteria2 outbound, plus direct and block outbounds.
 * Credentials come from singbox, and the server host and ports from node. In split mode the
 * proxyRules suffixes and domains become route rules aimed at "proxy", and unmatched traffic falls
 * to "direct". In global mode no such rules exist and the final outbound is "proxy".
 */
package com.garmevan.browser.proxy

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

object SingBoxConfig {
    fun build(
        singbox: JSONObject,
        node: JSONObject,
        proxyRules: JSONObject,
        localPort: Int = SingBoxRunner.SINGBOX_PORT,
        preferTcp: Boolean = isProbablyEmulator(),
    ): String {
        // As in RuleMatcher, a missing "mode" means global.
        val global = proxyRules.optString("mode", "global") != "split"
        val rules = JSONArray()
        if (!global) {
            val suffixes = proxyRules.optJSONArray("suffixes") ?: JSONArray()
            for (i in 0 until suffixes.length()) {
                rules.put(
                    JSONObject()
                        .put("domain_suffix", normalizeSuffix(suffixes.getString(i)))
                        .put("outbound", "proxy"),
                )
            }
            val domains = proxyRules.optJSONArray("domains") ?: JSONArray()
            for (i in 0 until domains.length()) {
                val pattern = domains.getString(i)
                // "*.example.com" becomes a domain_suffix rule for "example.com"; anything else
                // becomes an exact domain rule, used without trimming or lowercasing.
                if (pattern.startsWith("*.")) {
                    rules.put(
                        JSONObject()
                            .put("domain_suffix", normalizeSuffix(pattern.substring(2)))
                            .put("outbound", "proxy"),
                    )
                } else {
                    rules.put(JSONObject().put("domain", pattern).put("outbound", "proxy"))
                }
            }
        }
        // Runs after the split-mode rules, so the private-IP rule sits last in the list; it is
        // added in both modes unless direct_cn is false.
        appendDirectRules(rules, proxyRules)
        // hy2_port and reality_port both fall back to 443 when node lacks them.
        val hy2Port = normalizeHy2Port(node.optInt("hy2_port", 443))
        // The order of the outbounds decides which one the urltest group tries first
        val selector = if (preferTcp) {
            JSONObject()
                .put("type", "urltest")
                .put("tag", "proxy")
                .put("outbounds", JSONArray().put("reality").put("hy2"))
                .put("url", "https://www.gstatic.com/generate_204")
                .put("interval", "3m")
                .put("tolerance", 50)
        } else {
            JSONObject()
                .put("type", "urltest")
                .put("tag", "proxy")
                .put("outbounds", JSONArray().put("hy2").put("reality"))
                .put("url", "https://www.gstatic.com/generate_204")
                .put("interval", "3m")
                .put("tolerance", 50)
        }
        val config = JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "mixed")
                        .put("tag", "mixed-in")
                        .put("listen", "127.0.0.1")
                        .put("listen_port", localPort)
                        .put("sniff", true)
                        .put("sniff_override_destination", true),
                ),
            )
            .put(
                "outbounds",
                JSONArray()
                    .put(selector)
                    .put(
                        JSONObject()
                            .put("type", "vless")
                            .put("tag", "reality")
                            .put("server", node.optString("host"))
                            .put("server_port", node.optInt("reality_port", 443))
                            .put("uuid", singbox.optString("uuid"))
                            .put("flow", "xtls-rprx-vision")
                            .put(
                                "tls",
                                JSONObject()
                                    .put("enabled", true)
                                    .put("server_name", singbox.optString("reality_sni", "www.microsoft.com"))
                                    .put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                                    .put(
                                        "reality",
                                        JSONObject()
                                            .put("enabled", true)
                                            .put("public_key", singbox.optString("reality_public_key"))
                                            .put("short_id", singbox.optString("short_id")),
                                    ),
                            ),
                    )
                    .put(
                        JSONObject()
                            .put("type", "hysteria2")
                            .put("tag", "hy2")
                            .put("server", node.optString("host"))
                            .put("server_port", hy2Port)
                            .put("password", singbox.optString("hy2_password"))
                            .put(
                                "tls",
                                JSONObject()
                                    .put("enabled", true)
                                    .put("server_name", node.optString("host"))
                                    .put("insecure", false),
                            ),
                    )
                    .put(JSONObject().put("type", "direct").put("tag", "direct"))
                    .put(JSONObject().put("type", "block").put("tag", "block")),
            )
            .put(
                "route",
                JSONObject()
                    .put("rules", rules)
                    .put("final", if (global) "proxy" else "direct"),
            )
        // The text is pretty-printed with a two-space indent; SingBoxRunner.start compares configs
        // by the hash of this string.
        return config.toString(2)
    }

    private fun normalizeHy2Port(port: Int): Int {
        return port
    }

    /**
     * Any one match counts, so a real device whose product name contains "sdk" is also treated as
     * an emulator.
     */
    private fun isProbablyEmulator(): Boolean {
        val fp = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        return fp.contains("generic") || fp.contains("emulator") ||
            model.contains("emulator") || model.contains("android sdk built for") ||
            product.contains("sdk") || product.contains("emulator") ||
            hardware.contains("goldfish") || hardware.contains("ranchu")
    }

    private fun appendDirectRules(rules: JSONArray, proxyRules: JSONObject) {
        // optBoolean defaults to true, so a missing direct_cn keeps private addresses direct.
        if (!proxyRules.optBoolean("direct_cn", true)) return
        rules.put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))
    }

    private fun normalizeSuffix(raw: String): String =
        raw.trim().removePrefix(".").lowercase()
}
