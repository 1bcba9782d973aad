/*
 * Plain JVM tests of the manifest trust chain. ManifestCodec.accept is checked against the shipped
 * key table, with the factory manifest as the cached one. The envelope test vectors are run, and
 * SigningKeys is fed malformed key tables. Envelopes come from SiteBackend.envelope, which signs
 * with key version 1 of signing_keys.json.
 */
package com.h5.shell.protocol

import backend.SiteBackend
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ManifestCodecTest {

    /**
     * Relative paths, so the tests must run with the module directory as the working directory.
     */
    private val keys = SigningKeys.fromJson(File("src/main/assets/signing_keys.json").readText())
    private val cached = Json.decodeFromString(DomainManifest.serializer(), File("src/main/assets/factory_manifest.json").readText())

    private fun envelope(payload: String) = Json.decodeFromString(SignedEnvelope.serializer(), SiteBackend.envelope(payload))

    /**
     * The defaults give a valid, newer manifest of site mulaohu with one entry; each test
     * overrides one field to trigger one reason.
     */
    private fun manifest(siteKey: String = "mulaohu", version: Int = 2, entries: String = """[{"host":"localhost","role":"primary","order":1}]""") =
        """{"siteKey":"$siteKey","version":$version,"issuedAt":1,"entries":$entries}"""

    /** A newer manifest of the same site, signed with the shipped key's private half, is accepted. */
    @Test
    fun acceptsSignedNewerManifest() {
        val result = ManifestCodec.accept(keys, envelope(manifest()), cached)
        assertEquals(2, (result as ManifestCodec.Result.Accept).manifest.version)
    }

    @Test
    fun rejectsEachFaultWithItsReason() {
        fun reason(env: SignedEnvelope) = (ManifestCodec.accept(keys, env, cached) as ManifestCodec.Result.Rejected).reason
        val good = envelope(manifest())
        // A signature taken from another payload and a key version absent from the table both end
        // as BAD_SIGNATURE.
        assertEquals(ManifestCodec.Reject.BAD_SIGNATURE, reason(good.copy(sig = envelope(manifest(version = 3)).sig)))
        assertEquals(ManifestCodec.Reject.BAD_SIGNATURE, reason(good.copy(keyVersion = 2)))
        // Correctly signed but lacking version and entries, so it fails when decoded.
        assertEquals(ManifestCodec.Reject.BAD_PAYLOAD, reason(envelope("""{"siteKey":"mulaohu"}""")))
        assertEquals(ManifestCodec.Reject.EMPTY_ENTRIES, reason(envelope(manifest(entries = "[]"))))
        assertEquals(ManifestCodec.Reject.WRONG_SITE, reason(envelope(manifest(siteKey = "other"))))
        assertEquals(ManifestCodec.Reject.NOT_NEWER, reason(envelope(manifest(version = 1))))
    }

    /** The envelope rules, checked against the vector file read through ShellVectorFile. */
    @Test
    fun envelopeVerifierMatchesVectors() {
        val text = javaClass.getResource("/envelope_vectors.json")!!.readText()
        val file = Json.decodeFromString(ShellVectorFile.serializer(), text)
        // The exact count catches a vector file that lost entries, and each vector's name is the
        // failure message.
        assertEquals(5, file.vectors.size)
        for (vector in file.vectors) {
            assertEquals(vector.name, vector.expectValid, EnvelopeVerifier.verify(vector.publicKeyB64, vector.envelope))
        }
    }

    @Test
    fun signingKeysRefuseMalformedTables() {
        // Table keys must parse as integers, the table must not be empty, and a value that is an
        // object is refused.
        assertThrows(NumberFormatException::class.java) { SigningKeys.fromJson("""{"one":"a2V5"}""") }
        assertThrows(IllegalArgumentException::class.java) { SigningKeys.fromJson("{}") }
        assertThrows(IllegalArgumentException::class.java) { SigningKeys.fromJson("""{"1":{"k":"v"}}""") }
    }
}
