/*
 * Tests the proxy rule logic in three parts. RuleMatcher decides per host whether to proxy under
 * global or split mode. SingBoxConfig turns credentials, a node and rules into a sing-box JSON
 * config. ProxyStatusView maps a status JSON and the switch state to banner and button text. The
 * sing-box tests share the singbox and node fixtures, and they read the outbound list through
 * tags. Robolectric runs the class so that the Android org.json classes have working bodies.
 */
package com.garmevan.browser.proxy

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyRulesTest {
    @Test
    fun ruleMatcherSendsChineseSitesDirectAndProxiesByMode() {
        val global = mapOf<String, Any?>("mode" to "global", "direct_cn" to true)
        // In global mode with direct_cn on, all of these go direct. The list covers a subdomain
        // under .com.cn, a punycode top-level domain, and a host with a trailing dot, alongside
        // plain Chinese sites.
        listOf("www.baidu.com", "news.qq.com", "a.example.com.cn", "site.xn--fiqs8s", "www.taobao.com.").forEach {
            assertFalse(it, RuleMatcher.shouldProxy(it, global))
        }
        assertTrue(RuleMatcher.shouldProxy("google.com", global))
        assertTrue(RuleMatcher.shouldProxy("www.baidu.com", global + ("direct_cn" to false)))
        // A blank host is not proxied, even in global mode.
        assertFalse(RuleMatcher.shouldProxy(" ", global))

        val split = mapOf<String, Any?>("mode" to "split", "suffixes" to listOf("google.com"), "domains" to listOf("*.ytimg.com", "x.com"))
        // In split mode a suffix also matches its subdomains. A *. pattern also matches the bare
        // domain, as ytimg.com shows, and matching ignores case, as X.com shows.
        listOf("www.google.com", "i.ytimg.com", "ytimg.com", "X.com").forEach { assertTrue(it, RuleMatcher.shouldProxy(it, split)) }
        listOf("example.org", "www.x.com", "google.cn").forEach { assertFalse(it, RuleMatcher.shouldProxy(it, split)) }
    }

    private val singbox = JSONObject().put("uuid", "u-1").put("reality_public_key", "pk").put("short_id", "ab").put("hy2_password", "pw")
    private val node = JSONObject().put("host", "node.example").put("reality_port", 8443).put("hy2_port", 8443)

    private fun tags(config: JSONObject): List<String> {
        val outbounds = config.getJSONArray("outbounds")
        return (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("tag") }
    }

    @Test
    fun singBoxConfigInGlobalModeSendsEverythingThroughTheUrltestGroup() {
        // preferTcp sets the order of the urltest group: true puts reality first, and the split
        // test passes false and gets hy2 first.
        val config = JSONObject(SingBoxConfig.build(singbox, node, JSONObject().put("mode", "global"), 18889, preferTcp = true))
        val inbound = config.getJSONArray("inbounds").getJSONObject(0)
        assertEquals("127.0.0.1:18889", inbound.getString("listen") + ":" + inbound.getInt("listen_port"))
        // Outbounds are expected in a fixed order: the urltest group, then the reality VLESS
        // outbound, then hy2. Each of the last two takes its port from the node's reality_port or
        // hy2_port.
        val group = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("urltest", group.getString("type"))
        assertEquals(listOf("reality", "hy2"), group.getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertTrue(tags(config).containsAll(listOf("reality", "hy2")))
        val vless = config.getJSONArray("outbounds").getJSONObject(1)
        assertEquals("xtls-rprx-vision", vless.getString("flow"))
        assertEquals(8443, vless.getInt("server_port"))
        assertEquals(8443, config.getJSONArray("outbounds").getJSONObject(2).getInt("server_port"))
        assertEquals("proxy", config.getJSONObject("route").getString("final"))
        // Comparing the serialised rule pins both its keys and their order.
        assertEquals("{\"ip_is_private\":true,\"outbound\":\"direct\"}", config.getJSONObject("route").getJSONArray("rules").getJSONObject(0).toString())
    }

    @Test
    fun singBoxConfigInSplitModeProxiesOnlyTheListedSites() {
        // Here the rules arrive as JSONArrays, not as the Lists given to RuleMatcher. The suffix
        // carries a leading dot and capitals so that its normalisation shows in the output.
        val rules = JSONObject().put("mode", "split").put("direct_cn", false)
            .put("suffixes", JSONArray().put(".Google.com")).put("domains", JSONArray().put("*.ytimg.com").put("x.com"))
        val config = JSONObject(SingBoxConfig.build(singbox, node, rules, 18889, preferTcp = false))
        val group = config.getJSONArray("outbounds").getJSONObject(0).getJSONArray("outbounds")
        assertEquals("hy2", group.getString(0))
        assertTrue(tags(config).contains(group.getString(0)))
        assertEquals("direct", config.getJSONObject("route").getString("final"))
        // The expected rules show four things. The suffix is lowercased and loses its dot, and
        // *.ytimg.com becomes a ytimg.com suffix. x.com stays an exact domain, and no direct_cn
        // rule appears because that flag is false.
        assertEquals(
            "[{\"domain_suffix\":\"google.com\",\"outbound\":\"proxy\"},{\"domain_suffix\":\"ytimg.com\",\"outbound\":\"proxy\"},{\"domain\":\"x.com\",\"outbound\":\"proxy\"}]",
            config.getJSONObject("route").getJSONArray("rules").toString(),
        )
    }

    @Test
    fun statusViewPrecedenceIsOffLoadingErrorConnectedThenNotReady() {
        val connected = JSONObject().put("proxy_connected", true).put("active_route", JSONObject().put("region", "香港").put("id", "hk"))
        // With the switch off, the model shows the off state even though the status reports a
        // connected route.
        assertEquals(ProxyStatusView.Model("翻墙 · 关 · 国内网站直连", "off", true, "关"), ProxyStatusView.from(connected, false))
        // Loading outranks an error that is present at the same time.
        assertEquals("loading", ProxyStatusView.from(JSONObject(connected.toString()).put("loading", true).put("error", "x"), true).bannerBg)
        val failed = ProxyStatusView.from(JSONObject(connected.toString()).put("error", "e".repeat(40)), true)
        // A 40-character error is cut to its first 36 characters in the banner.
        assertEquals(ProxyStatusView.Model("开关：已开启 · 未连通 · " + "e".repeat(36), "fail", true, "未连通"), failed)
        assertEquals(ProxyStatusView.Model("开关：已开启 · 翻墙成功 · 香港", "ok", true, "已翻墙"), ProxyStatusView.from(connected, true))
        // Without a region, the route id is shown. relay_running with latency_ms counts as
        // connected, and the latency is appended in ms.
        val byId = JSONObject().put("relay_running", true).put("latency_ms", 120).put("active_route", JSONObject().put("id", "hk"))
        assertEquals("开关：已开启 · 翻墙成功 · hk · 120ms", ProxyStatusView.from(byId, true).bannerText)
        // proxy_connected without an active_route ends in the not-ready text. substringAfterLast
        // keeps only the banner's last word for the comparison.
        assertEquals("代理未就绪", ProxyStatusView.from(JSONObject().put("proxy_connected", true), true).bannerText.substringAfterLast(" "))
        // A null status with the switch on gives the not-connected button.
        assertEquals("未连通", ProxyStatusView.from(null, true).buttonText)
    }
}
