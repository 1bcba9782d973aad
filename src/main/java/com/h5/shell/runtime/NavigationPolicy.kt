/*
 * Classifies URLs against a fixed set of manifest hosts. classifyMainFrame parses the scheme and
 * host by hand and returns one Decision. classifyNewWindow reuses that result but turns
 * StayInShell into OpenExternal.
 */
package com.h5.shell.runtime

/**
 * 壳内主框导航与新窗口的域名命中判定（纯 Kotlin，零 Android 依赖）。
 *
 * 主框命中清单则留在壳内，未命中交外部打开；新窗口一律交外部；非 http(s) scheme 消费掉。
 */
class NavigationPolicy(manifestHosts: Collection<String>) {

    /**
     * Hosts are trimmed and lowercased once, so matching is case-insensitive; blank entries are
     * dropped.
     */
    private val hosts: Set<String> = manifestHosts.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    /** 主框导航 url 的判定。 */
    fun classifyMainFrame(url: String?): Decision {
        val target = url?.trim().orEmpty()
        if (target.isEmpty()) return Decision.Consume
        val scheme = schemeOf(target) ?: return Decision.Consume
        if (scheme != "http" && scheme != "https") return Decision.Consume
        val host = hostOf(target)
        // Matching is exact: "a.example.com" does not match a manifest entry "example.com".
        return if (host != null && host in hosts) Decision.StayInShell else Decision.OpenExternal(target)
    }

    /** 新窗口 url 的判定：命中清单也一律交外部，绝不在壳内接管弹窗。 */
    fun classifyNewWindow(url: String?): Decision {
        val decision = classifyMainFrame(url)
        return if (decision is Decision.StayInShell) Decision.OpenExternal((url ?: "").trim()) else decision
    }

    private fun schemeOf(url: String): String? {
        val idx = url.indexOf(':')
        // A missing colon or a leading one (":foo") means no scheme, which classifyMainFrame
        // consumes.
        if (idx <= 0) return null
        val scheme = url.substring(0, idx).lowercase()
        if (!scheme[0].isLetter()) return null
        if (!scheme.all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }) return null
        return scheme
    }

    private fun hostOf(url: String): String? {
        val schemeEnd = url.indexOf("://")
        if (schemeEnd < 0) return null
        val rest = url.substring(schemeEnd + 3)
        // A backslash ends the authority too, as browsers read it as '/' in http(s) URLs.
        val authority = rest.takeWhile { it != '/' && it != '\\' && it != '?' && it != '#' }
        if (authority.isEmpty()) return null
        val afterUser = authority.substringAfterLast('@')
        // Bracketed IPv6 literals keep their colons: "[::1]:8080" gives "::1", while other hosts
        // drop everything from the first ':'.
        val host = if (afterUser.startsWith("[")) {
            val close = afterUser.indexOf(']')
            if (close < 0) return null
            afterUser.substring(1, close)
        } else {
            afterUser.substringBefore(':')
        }
        return host.trim().lowercase().ifEmpty { null }
    }

    sealed interface Decision {
        data object StayInShell : Decision

        data class OpenExternal(val url: String) : Decision

        data object Consume : Decision
    }
}
