/*
 * Fetches the signed domain envelope from one host with a single HTTPS GET, using the same timeout
 * for connect and read. Failures at each stage, whether building the connection, a non-2xx status,
 * reading the body or JSON decoding, end as null.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.SignedEnvelope
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

/**
 * 极简的 HttpURLConnection GET 客户端，仅解析 `AppDomainsResponse.envelope`
 * 这一处；非 2xx 或任何异常一律返回 null，不在此重试。
 */
object ShellHttp {
    private val json = Json { ignoreUnknownKeys = true }

    private const val DEFAULT_TIMEOUT_MS = 5_000

    /** GET `https://<host>/app/v1/domains`；任何失败返回 null。 */
    fun fetchDomains(host: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS): SignedEnvelope? {
        val conn = runCatching {
            (URL("https://$host/app/v1/domains").openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
            }
        }.getOrNull() ?: return null
        return try {
            // Returning here still runs finally, so the connection is disconnected on non-2xx
            // responses too.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
            // Only the envelope field is returned and other response fields are ignored.
            json.decodeFromString(AppDomainsResponse.serializer(), body).envelope
        } catch (e: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
