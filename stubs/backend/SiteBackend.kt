/*
 * Stand-in for the site's backend, the shell's only network peer, which can't be had here.
 * It serves HTTPS on loopback with a certificate for localhost made at start-up, signs the manifest
 * it is given live with its own Ed25519 key (keyVersion 1; the app's signing_keys.json holds the
 * public half) and answers DNS-JSON TXT queries from its own table. The JDK's HttpsServer does the
 * serving, Bouncy Castle the certificate and the signature.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class SiteBackend : AutoCloseable {

    /** The manifest JSON served at `/app/v1/domains` and `/rally/domains.json`; null answers 503. */
    @Volatile
    var manifestJson: String? = null

    /** DoH TXT records: query name to the URL it holds. */
    val txt = ConcurrentHashMap<String, String>()

    private val servers = mutableListOf<HttpsServer>()

    /**
     * Serves on loopback [port]: `/app/v1/ping` answers [siteKey], or 404 when [legacy] (then only
     * `/healthz` tells it is up); `/` redirects to [redirectTo] when given.
     */
    fun listen(port: Int, siteKey: String = SITE_KEY, legacy: Boolean = false, redirectTo: String? = null): SiteBackend {
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            exchange.use { answer(it, siteKey, legacy, redirectTo) }
        }
        server.start()
        servers += server
        return this
    }

    private fun answer(exchange: HttpExchange, siteKey: String, legacy: Boolean, redirectTo: String?) {
        val manifest = manifestJson
        when (exchange.requestURI.path) {
            "/app/v1/ping" ->
                if (legacy) send(exchange, 404, "not found")
                else send(exchange, 200, buildJsonObject { put("ok", true); put("siteKey", siteKey) }.toString())
            "/healthz" -> send(exchange, 200, "ok")
            "/app/v1/domains" ->
                if (manifest == null) send(exchange, 503, "no manifest")
                else send(exchange, 200, buildJsonObject {
                    put("envelope", Json.parseToJsonElement(envelope(manifest)))
                    put("manifestVersion", Json.parseToJsonElement(manifest).jsonObject["version"]!!.jsonPrimitive.int)
                }.toString())
            "/rally/domains.json" ->
                if (manifest == null) send(exchange, 404, "no manifest") else send(exchange, 200, envelope(manifest))
            "/dns-query" -> {
                val name = query(exchange)["name"].orEmpty()
                val url = txt[name]
                send(exchange, 200, buildJsonObject {
                    put("Status", if (url == null) 3 else 0)
                    if (url != null) put("Answer", buildJsonArray {
                        add(buildJsonObject { put("name", name); put("type", 16); put("data", url) })
                    })
                }.toString())
            }
            "/" ->
                if (redirectTo != null) {
                    exchange.responseHeaders.add("Location", redirectTo)
                    send(exchange, 302, "")
                } else {
                    send(exchange, 200, "<html><body><h1>$siteKey</h1></body></html>")
                }
            else -> send(exchange, 404, "not found")
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    override fun close() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }

    companion object {
        const val SITE_KEY = "mulaohu"

        /** The private half of signing_keys.json's key 1, known to this stand-in alone. */
        private const val SIGNING_SEED_B64 = "FmrOGfH/igi7dOMIEPFKTj4ZJE3xCi1oN/OuX45gzC8="

        /** A signed envelope `{v, alg, keyVersion, payloadB64, sig}` over [payload]'s UTF-8 bytes. */
        fun envelope(payload: String): String {
            val bytes = payload.toByteArray(Charsets.UTF_8)
            val signer = Ed25519Signer().apply {
                init(true, Ed25519PrivateKeyParameters(Base64.getDecoder().decode(SIGNING_SEED_B64), 0))
                update(bytes, 0, bytes.size)
            }
            return buildJsonObject {
                put("v", 1)
                put("alg", "ed25519")
                put("keyVersion", 1)
                put("payloadB64", Base64.getEncoder().encodeToString(bytes))
                put("sig", Base64.getEncoder().encodeToString(signer.generateSignature()))
            }.toString()
        }

        /** TLS for localhost with a fresh self-signed certificate, trusted by its own trust store. */
        val sslContext: SSLContext by lazy {
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=localhost")
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 86_400_000L), name, keys.public,
            ).addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost")))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
            val cert = JcaX509CertificateConverter().getCertificate(holder)
            val password = CharArray(0)
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                load(null)
                setKeyEntry("localhost", keys.private, password, arrayOf(cert))
            }
            val trustStore = KeyStore.getInstance("PKCS12").apply {
                load(null)
                setCertificateEntry("localhost", cert)
            }
            SSLContext.getInstance("TLS").apply {
                init(
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }.trustManagers,
                    null,
                )
            }
        }

        /** Points this JVM's HTTPS connections at the stand-in's trust store: the app's own checks stay. */
        fun trustInThisJvm() = HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }
}
