/*
 * Decides whether one host should go through the proxy, reading a rules map with the keys "mode",
 * "direct_cn", "suffixes" and "domains". shouldProxy normalizes the host and checks domestic hosts
 * first. In global mode it then proxies everything else; otherwise it tests the split-mode lists.
 */
package com.garmevan.browser.proxy

object RuleMatcher {
    private val cnSuffixes = listOf(
        "com.cn", "net.cn", "org.cn", "gov.cn",
        "edu.cn",
    )
    private val cnHosts = listOf(
        "baidu.com", "bdstatic.com", "bdimg.com", "qq.com",
        "gtimg.com", "taobao.com", "tmall.com", "alicdn.com", "alipay.com",
        "jd.com", "360buyimg.com", "163.com",
        "netease.com", "126.com", "weibo.com", "bilibili.com", "hdslb.com",
        "douyin.com", "bytedance.com", "toutiao.com", "meituan.com", "dianping.com",
        "sina.com.cn", "sohu.com", "aliyun.com", "tencent.com",
    )

    /**
     * Any value other than the exact string "split", a missing key included, counts as global.
     */
    fun isGlobalMode(rules: Map<String, Any?>): Boolean = rules["mode"] != "split"

    private fun isLikelyDomesticHost(host: String): Boolean {
        val h = host.trim().trimEnd('.').lowercase()
        if (h.isEmpty()) return false
        if (h.endsWith(".cn") || h.endsWith(".xn--fiqs8s")) return true
        for (suffix in cnSuffixes) {
            if (h == suffix || h.endsWith("." + suffix)) return true
        }
        for (suffix in cnHosts) {
            if (h == suffix || h.endsWith("." + suffix)) return true
        }
        return false
    }

    fun shouldProxy(host: String, rules: Map<String, Any?>): Boolean {
        val h = host.trim().trimEnd('.').lowercase()
        if (h.isEmpty()) return false
        // Only an explicit false turns this off; a missing or null value keeps domestic hosts
        // direct even in global mode.
        if (rules["direct_cn"] != false && isLikelyDomesticHost(h)) return false
        if (isGlobalMode(rules)) return true

        @Suppress("UNCHECKED_CAST")
        val suffixes = rules["suffixes"] as? List<String> ?: emptyList()
        for (suffix in suffixes) {
            val s = suffix.lowercase()
            // Suffixes match as raw string endings with no dot boundary, so "ample.com" matches
            // "example.com".
            if (h == s || h.endsWith(s)) return true
        }
        @Suppress("UNCHECKED_CAST")
        val domains = rules["domains"] as? List<String> ?: emptyList()
        for (domain in domains) {
            val s = domain.lowercase()
            // "*.example.com" matches example.com and every subdomain; any other entry must equal
            // the host exactly after trimming.
            if (s.trim().startsWith("*.")) {
                val base = s.trim().removePrefix("*.")
                if (h == base || h.endsWith(".$base")) return true
            } else if (h == s.trim()) {
                return true
            }
        }
        return false
    }
}
