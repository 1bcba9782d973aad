package com.h5.shell.runtime

import com.h5.shell.protocol.AppPingResponse
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * "Which domain is alive, in what order" logic over a [DomainManifest]; the actual
 * reachability probe lives in [probeEntry] (also the default `probe` of the race).
 */
object DomainProber {

    /**
     * Applied separately as connect and read timeout on each request.
     */
    const val DEFAULT_TIMEOUT_MS = 3000

    // Shared instance; unknown keys in the ping reply are ignored.
    private val json = Json { ignoreUnknownKeys = true }

    enum class Kind { ORIGIN, REDIRECT, RALLY }

    enum class OriginPingDecision { ALIVE, DEAD, TRY_HEALTHZ }

    private data class ProbeResult(val status: Int, val body: String?, val location: String?)

    /** Entry behaviour from the v2 `kind` field. Legacy/missing/unknown → ORIGIN.
     * RALLY entries are never a candidate to run webview/js from. */
    fun kindOf(entry: DomainManifestEntry): Kind =
        when (entry.kind) {
            "redirect" -> Kind.REDIRECT
            "rally" -> Kind.RALLY
            else -> Kind.ORIGIN
        }

    /** Canonical (lower case) host set of the ORIGIN entries — the redirect whitelist. */
    fun originHostSet(manifest: DomainManifest): Set<String> =
        manifest.entries
            .asSequence()
            .filter { kindOf(it) == Kind.ORIGIN }
            .map { it.host.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * Decides a real origin node's health from its `/app/v1/ping` reply alone.
     *  - 404  → the gateway doesn't speak the v2 app-ping yet → try legacy `/healthz`.
     *  - 2xx  → alive iff the body's `site_key` matches the configured one.
     *  - else → dead.
     */
    fun originPingDecision(
        status: Int,
        bodySiteKey: String?,
        expectedSiteKey: String,
    ): OriginPingDecision = when {
        // Checked before the 2xx rule, so a 404 never counts as DEAD.
        status == 404 -> OriginPingDecision.TRY_HEALTHZ
        // A missing or unparseable site key is null and never equals the expected key.
        status in 200..299 && bodySiteKey == expectedSiteKey -> OriginPingDecision.ALIVE
        else -> OriginPingDecision.DEAD
    }

    /** A redirect entry is alive iff it 3xx-redirects to a host in [originHosts]. */
    fun redirectDecision(status: Int, location: String?, originHosts: Set<String>): Boolean {
        if (status !in 300..399) return false
        // A relative or unparseable Location has no host and is not alive.
        val host = hostOf(location) ?: return false
        return host in originHosts
    }

    /** Config order: ascending [DomainManifestEntry.order], manifest order as tie-break. */
    fun orderedEntries(manifest: DomainManifest): List<DomainManifestEntry> =
        manifest.entries.sortedBy { it.order }

    /**
     * Sequential probe in config order, skipping [skipHost] and rally entries.
     */
    fun firstAlive(
        manifest: DomainManifest,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        skipHost: String? = null,
    ): DomainManifestEntry? {
        // Built from all ORIGIN entries, including one matching skipHost. A redirect to the
        // skipped origin still counts as alive.
        val originHosts = originHostSet(manifest)
        return orderedEntries(manifest).asSequence()
            .filter { it.host != skipHost }
            .filter { kindOf(it) != Kind.RALLY }
            .firstOrNull {
                // firstOrNull stops at the first alive entry. Probing is blocking and sequential,
                // and each origin may cost two requests, each with its own timeouts.
                probeEntry(
                    entry = it,
                    expectedSiteKey = manifest.siteKey,
                    originHosts = originHosts,
                    timeoutMs = timeoutMs,
                )
            }
    }

    /**
     * 错峰竞速：候选集与 [firstAlive] 相同（跳过 [skipHost] 与 rally），每个
     * candidate 的 probe 以 rank×[staggerMs] 延迟错峰发起；最先探测成功的 entry
     * 胜出，其余 probe 随即取消。所有 candidate 都不 alive → 返回 null。
     *
     * [probe] 为可注入的探测函数——默认用 [probeEntry] + origin 白名单，
     * 在 IO 调度器上执行。
     */
    suspend fun firstAliveRaced(
        manifest: DomainManifest,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        skipHost: String? = null,
        staggerMs: Long = 250L,
        probe: suspend (DomainManifestEntry) -> Boolean = defaultProbe(manifest, timeoutMs),
    ): DomainManifestEntry? {
        val candidates = orderedEntries(manifest)
            .filter { it.host != skipHost && kindOf(it) != Kind.RALLY }
        // Returns before launching anything, so the sentinel never completes null over an empty
        // job list.
        if (candidates.isEmpty()) return null
        return coroutineScope {
            val winner = CompletableDeferred<DomainManifestEntry?>()
            val jobs = candidates.mapIndexed { rank, entry ->
                launch {
                    // Rank 0 starts at once; with the default 250 ms, rank 2 starts after 500 ms.
                    // A fast earlier winner can cancel later probes before they send anything.
                    delay(rank * staggerMs)
                    // A probe that throws counts as not alive. This includes the cancellation
                    // raised in losing probes, which then cannot complete the winner.
                    val ok = try {
                        probe(entry)
                    } catch (_: Throwable) {
                        false
                    }
                    if (ok) winner.complete(entry)
                }
            }
            // 哨兵协程：等所有 probe 结束都没赢家 → 完成 null，避免卡住 awaiting 的 winner。
            val allDone = launch {
                jobs.joinAll()
                // Reached only after every probe has returned false or thrown, unless a probe
                // already won. In that case this complete() changes nothing.
                winner.complete(null)
            }
            // Resumes on the first complete() call. A winning probe or the sentinel's null gets
            // there first, and later complete() calls are no-ops.
            val chosen = winner.await()
            allDone.cancel()
            // coroutineScope waits for all children. Probes still delayed or running must be
            // cancelled, or the result would wait for every probe to finish.
            jobs.forEach { it.cancel() }
            chosen
        }
    }

    private fun defaultProbe(
        manifest: DomainManifest,
        timeoutMs: Int,
    ): suspend (DomainManifestEntry) -> Boolean {
        // Computed once, when the default probe is built, and reused by every raced probe.
        val originHosts = originHostSet(manifest)
        return { entry ->
            withContext(Dispatchers.IO) {
                probeEntry(
                    entry = entry,
                    expectedSiteKey = manifest.siteKey,
                    originHosts = originHosts,
                    timeoutMs = timeoutMs,
                )
            }
        }
    }

    /** Probe one entry by kind: origin → ping; redirect → seed-follow; rally → false. */
    fun probeEntry(
        entry: DomainManifestEntry,
        expectedSiteKey: String,
        originHosts: Set<String>,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Boolean = when (kindOf(entry)) {
        Kind.ORIGIN -> probeOrigin(entry.host, expectedSiteKey, timeoutMs)
        Kind.REDIRECT -> probeRedirect(entry.host, originHosts, timeoutMs)
        Kind.RALLY -> false
    }

    /**
     * GET `/app/v1/ping` probe against a real origin. 404 = no v2 app-ping yet,
     * fall back to legacy `/healthz`.
     */
    fun probeOrigin(
        host: String,
        expectedSiteKey: String,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Boolean {
        val ping = httpGet(host, "/app/v1/ping", timeoutMs, "application/json")
        return when (originPingDecision(ping.status, extractSiteKey(ping.body), expectedSiteKey)) {
            OriginPingDecision.ALIVE -> true
            OriginPingDecision.DEAD -> false
            OriginPingDecision.TRY_HEALTHZ -> {
                val healthz = httpGet(host, "/healthz", timeoutMs, "text/plain")
                // Legacy fallback checks status only; no site key is compared.
                healthz.status in 200..299
            }
        }
    }

    /** Seed-follow: 3xx whose Location host is a declared origin host. */
    fun probeRedirect(
        host: String,
        originHosts: Set<String>,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Boolean {
        val res = httpGet(host, "/", timeoutMs, "*/*")
        return redirectDecision(res.status, res.location, originHosts)
    }

    private fun extractSiteKey(body: String?): String? {
        if (body == null) return null
        // Malformed JSON, a missing key or an empty key all give null.
        return runCatching { json.decodeFromString<AppPingResponse>(body).siteKey }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    /** GET with auto-redirect OFF so a 3xx keeps its Location header. Never throws. */
    private fun httpGet(host: String, path: String, timeoutMs: Int, accept: String): ProbeResult {
        val connection = try {
            (URL("https://$host$path").openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                // Keeps the 3xx itself, so probeRedirect can read its Location.
                instanceFollowRedirects = false
                setRequestProperty("Accept", accept)
            }
        } catch (_: Throwable) {
            // -1 is outside 200..299, 300..399 and 404, so it always means not alive.
            return ProbeResult(-1, null, null)
        }
        return try {
            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            // Only a 2xx response body is read.
            val body = if (status in 200..299) {
                connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } else {
                null
            }
            ProbeResult(status, body, location)
        } catch (_: Throwable) {
            ProbeResult(-1, null, null)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Host of an absolute URL, “https://HOST:port/path?q#f” → “HOST” lower-case; null
     * for relative/malformed. A bracketed literal IPv6 host (“https://[::1]:8080/”)
     * returns the bare address without brackets or port — matching how an entry “::1”
     * is canonicalized.
     */
    fun hostOf(url: String?): String? {
        val s = url?.trim().orEmpty()
        val schemeEnd = s.indexOf("://")
        if (schemeEnd < 0) return null
        val rest = s.substring(schemeEnd + 3)
        // A backslash ends the authority too, as browsers read it as '/' in http(s) URLs.
        val stop = rest.indexOfFirst { it == '/' || it == '\\' || it == '?' || it == '#' }
        // Drop any `userinfo@` prefix: the host follows the LAST '@'.
        val authority = (if (stop >= 0) rest.substring(0, stop) else rest).substringAfterLast('@')
        if (authority.isEmpty()) return null
        val host = if (authority.startsWith("[")) {
            // "[v6]" / "[v6]:port" → the bare address between the brackets. No
            // closing bracket (malformed) → unparseable, not a fake host.
            val close = authority.indexOf(']')
            if (close < 0) return null
            authority.substring(1, close)
        } else {
            authority.substringBefore(':')
        }
        return host.trim().lowercase().ifEmpty { null }
    }
}
