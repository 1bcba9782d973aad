package com.h5.shell.protocol

import java.util.Base64
import kotlinx.serialization.json.Json

/** Checks a signed manifest envelope against the cached manifest. It accepts the
 *  manifest only if the signature is valid, the payload decodes, the entries are
 *  not empty, the site key matches and the version is strictly newer. */
object ManifestCodec {
    /**
     * Unknown JSON keys are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    sealed interface Result {
        data class Accept(val manifest: DomainManifest) : Result
        data class Rejected(val reason: Reject) : Result
    }

    enum class Reject { BAD_SIGNATURE, BAD_PAYLOAD, EMPTY_ENTRIES, WRONG_SITE, NOT_NEWER }

    fun accept(
        keys: SigningKeys,
        envelope: SignedEnvelope,
        cached: DomainManifest,
    ): Result {
        // The signature is checked first, so payload bytes are decoded only after the envelope
        // verifies.
        if (!keys.verify(envelope)) return Result.Rejected(Reject.BAD_SIGNATURE)
        // Invalid Base64 and malformed JSON both end up as BAD_PAYLOAD.
        val manifest = runCatching {
            json.decodeFromString(
                DomainManifest.serializer(),
                String(Base64.getDecoder().decode(envelope.payloadB64), Charsets.UTF_8),
            )
        }.getOrElse { return Result.Rejected(Reject.BAD_PAYLOAD) }

        if (manifest.entries.isEmpty()) return Result.Rejected(Reject.EMPTY_ENTRIES)
        if (manifest.siteKey != cached.siteKey) return Result.Rejected(Reject.WRONG_SITE)
        // Equal versions also fail, so version 7 against a cached 7 is NOT_NEWER.
        if (manifest.version <= cached.version) return Result.Rejected(Reject.NOT_NEWER)
        return Result.Accept(manifest)
    }
}
