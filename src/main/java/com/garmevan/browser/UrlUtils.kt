/*
 * Turns address-bar input into a loadable URL and derives an http retry address for failed https
 * loads. normalize returns explicit http/https input unchanged. It prefixes bare hosts with a
 * scheme chosen by shouldDefaultToHttp, and sends anything else to a Google search. Empty input
 * yields the home address. httpFallback rewrites an https URL to http only for the listed error
 * codes.
 */
package com.garmevan.browser

import java.net.IDN
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

object UrlUtils {
    private const val DEFAULT_HOME = "https://home.portal.example"

    // Load error codes for which an http:// retry is attempted.
    private val httpFallbackErrors = setOf(-2, -102, -109, -118)

    fun normalize(input: String?): String {
        val raw = input?.trim().orEmpty()
        if (raw.isEmpty()) return DEFAULT_HOME

        val hasScheme = raw.startsWith("http://", ignoreCase = true) ||
            raw.startsWith("https://", ignoreCase = true)
        if (hasScheme) return raw

        if (looksLikeUrl(raw)) {
            val scheme = if (shouldDefaultToHttp(raw)) "http" else "https"
            return "$scheme://$raw"
        }
        // URLEncoder uses form encoding, so spaces become '+'; for example, 'kotlin map' becomes
        // q=kotlin+map.
        val encoded = URLEncoder.encode(raw, Charsets.UTF_8.name())
        return "https://www.google.com/search?q=$encoded"
    }

    /** The http:// fallback URL to try when the current URL errors, or null if not applicable. */
    fun httpFallback(url: String, errorCode: Int): String? {
        if (errorCode !in httpFallbackErrors) return null
        return try {
            val parsed = URL(url)
            if (parsed.protocol.lowercase() != "https") return null
            val port = if (parsed.port > 0 && parsed.port != 443) ":${parsed.port}" else ""
            val path = parsed.path.orEmpty()
            val query = parsed.query?.let { "?$it" }.orEmpty()
            val ref = parsed.ref?.let { "#$it" }.orEmpty()
            "http://${parsed.host}$port$path$query$ref"
        } catch (_: Exception) {
            null
        }
    }

    fun home(): String = DEFAULT_HOME

    private fun looksLikeUrl(value: String): Boolean {
        // Dotted hostnames whose last label has two or more letters match here, with an optional
        // port and path; 'example.com/a' matches, but '3.14' and 'hello world' do not.
        if (value.matches(Regex("""^([\p{L}\d]([\p{L}\d-]*[\p{L}\d])?\.)+\p{L}{2,}(:\d+)?([/?#].*)?$""", RegexOption.IGNORE_CASE))) return true
        if (value.matches(Regex("""^localhost(:\d+)?([/?#].*)?$""", RegexOption.IGNORE_CASE))) return true
        if (value.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}(:\d+)?([/?#].*)?$"""))) return true
        return false
    }

    // Private hosts and numeric-label domains default to http.
    private fun shouldDefaultToHttp(value: String): Boolean {
        val host = hostFromBareInput(value)
        if (isPrivateHost(host)) return true
        if (isLegacyNumericDomain(host)) return true
        return false
    }

    private fun isLegacyNumericDomain(host: String): Boolean {
        // A name like '123.test' has an all-digit first label and so defaults to http.
        val firstLabel = host.split('.').firstOrNull().orEmpty()
        return firstLabel.matches(Regex("""^\d+$""", RegexOption.IGNORE_CASE))
    }

    /**
     * For 'nas.local:5000/x', splitting at the first path, query or fragment separator and then
     * cutting at the colon gives 'nas.local'.
     */
    private fun hostFromBareInput(value: String): String =
        value.split('/', '?', '#').firstOrNull().orEmpty().substringBefore(':')

    private fun isPrivateHost(rawHost: String): Boolean {
        val host = IDN.toASCII(rawHost.trim().lowercase(Locale.ROOT)).trim('.')
        if (host.isEmpty()) return false
        if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local")) return true

        val octets = host.split('.').mapNotNull { it.toIntOrNull() }
        if (octets.size != 4 || octets.any { it !in 0..255 }) return false

        val (a, b) = octets
        return when {
            a == 10 -> true
            a == 127 -> true
            a == 192 && b == 168 -> true
            a == 172 && b in 16..31 -> true
            a == 169 && b == 254 -> true
            else -> false
        }
    }
}
