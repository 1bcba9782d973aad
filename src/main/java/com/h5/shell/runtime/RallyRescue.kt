package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.ManifestCodec
import com.h5.shell.protocol.RallyEndpoint
import com.h5.shell.protocol.SignedEnvelope
import com.h5.shell.protocol.SigningKeys
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Domain rescue. Walks `cached.rally` (sorted ascending by `order`), fetches a
 * `SignedEnvelope` for each peer and returns the first one that
 * [ManifestCodec.accept]s. Any network/codec/verify failure skips to the next peer;
 * returns null when every peer fails.
 */
object RallyRescue {

    private val json = Json { ignoreUnknownKeys = true }

    /** Default DoH host. */
    const val DEFAULT_DOH_HOST = "cloudflare-dns.com"

    /** Default IPFS gateway (overridable at the call site). */
    const val DEFAULT_IPFS_GATEWAY = ""

    const val DEFAULT_TIMEOUT_MS = 8_000

    /**
     * Walks [cached]'s rally entries (ascending `order`) and returns the first manifest
     * [ManifestCodec.accept]s, or null if every peer fails.
     */
    fun rescue(
        keys: SigningKeys,
        cached: DomainManifest,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        dohHost: String = DEFAULT_DOH_HOST,
        ipfsGateway: String = DEFAULT_IPFS_GATEWAY,
    ): DomainManifest? {
        val peers = (cached.rally ?: return null).sortedBy { it.order }
        for (endpoint in peers) {
            val env = fetchEnvelope(endpoint, timeoutMs, dohHost, ipfsGateway) ?: continue
            when (val r = ManifestCodec.accept(keys, env, cached)) {
                is ManifestCodec.Result.Accept -> return r.manifest
                is ManifestCodec.Result.Rejected -> { /* try next peer */ }
            }
        }
        return null
    }

    /**
     * Fetches the `SignedEnvelope` for one peer, or null on any failure (no throw).
     * `https_object`: GET [RallyEndpoint.locator] directly. Other kinds either resolve the
     * locator via a DoH TXT lookup to a URL and GET it, or GET it through the IPFS gateway.
     */
    fun fetchEnvelope(
        endpoint: RallyEndpoint,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        dohHost: String = DEFAULT_DOH_HOST,
        ipfsGateway: String = DEFAULT_IPFS_GATEWAY,
    ): SignedEnvelope? = when (endpoint.kind) {
        "https_object" -> fetchEnvelopeFromUrl(endpoint.locator, timeoutMs)
        "" -> resolveDohTxtToUrl(dohHost, endpoint.locator, timeoutMs)
            ?.let { fetchEnvelopeFromUrl(it, timeoutMs) }
        "" -> fetchEnvelopeFromUrl(ipfsUrl(ipfsGateway, endpoint.locator), timeoutMs)
        else -> null
    }

    /** Builds the IPFS gateway URL for [cid]. */
    fun ipfsUrl(gateway: String, cid: String): String = gateway.trimEnd(*charArrayOf()) + "" + cid

    /** DoH TXT query URL (`https://<dohHost>/dns-query?name=<name>&type=TXT`), JSON Accept. */
    fun dohQueryUrl(dohHost: String, name: String): String =
        "https://$dohHost/dns-query?name=$name&type=TXT"

    /**
     * Parses a DNS-JSON body and returns the first non-blank TXT answer as an
     * `https://` URL (trimmed), or null. Null on any error.
     */
    fun parseDohTxtUrl(body: String): String? = runCatching {
        json.decodeFromString(DohResponse.serializer(), body).Answer
            ?.firstOrNull { it.type == 16 && !it.data.isNullOrBlank() }
            ?.data?.trim()?.trim(*charArrayOf())?.trim()
            ?.takeIf { it.startsWith("https://") }
    }.getOrNull()

    private fun resolveDohTxtToUrl(dohHost: String, name: String, timeoutMs: Int): String? {
        val body = httpGetString(dohQueryUrl(dohHost, name), timeoutMs, accept = "application/dns-json")
            ?: return null
        return parseDohTxtUrl(body)
    }

    private fun fetchEnvelopeFromUrl(url: String, timeoutMs: Int): SignedEnvelope? {
        val body = httpGetString(url, timeoutMs, accept = "application/json") ?: return null
        return runCatching { json.decodeFromString(SignedEnvelope.serializer(), body) }.getOrNull()
    }

    /** GET [urlString] returning the 2xx body, or null on any non-2xx/IO failure. */
    private fun httpGetString(urlString: String, timeoutMs: Int, accept: String): String? {
        val conn = runCatching {
            (URL(urlString).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                setRequestProperty("Accept", accept)
            }
        }.getOrNull() ?: return null
        return try {
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (_: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }

    @Serializable
    private data class DohResponse(val Answer: List<DohAnswer>? = null)

    @Serializable
    private data class DohAnswer(
        val name: String? = null,
        val type: Int = 0,
        val data: String? = null,
    )
}
