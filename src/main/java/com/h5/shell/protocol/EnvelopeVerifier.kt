/*
 * Returns true only if the version and algorithm match, the key decodes to exactly 32 bytes, and
 * the signature verifies over the decoded payload bytes.
 */
package com.h5.shell.protocol

import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 离线验签：用 Base64 公钥校验 `sig` 是否为 `payloadB64` 解码后字节的签名。
 * 仅接受 `v == 1` 且 `alg == "ed25519"`，任何异常均视为验签失败。
 */
object EnvelopeVerifier {
    private const val PUBLIC_KEY_LEN = 32

    fun verify(publicKeyB64: String, envelope: SignedEnvelope): Boolean {
        // Each return false exits verify directly, which is allowed because runCatching is inline.
        return runCatching {
            if (envelope.v != 1 || envelope.alg != "ed25519") return false
            val publicKey = Base64.getDecoder().decode(publicKeyB64)
            if (publicKey.size != PUBLIC_KEY_LEN) return false
            val messageBytes = Base64.getDecoder().decode(envelope.payloadB64)
            val signature = Base64.getDecoder().decode(envelope.sig)
            // Offset 0 reads the whole 32-byte array as the key.
            val keyParams = Ed25519PublicKeyParameters(publicKey, 0)
            val verifier = Ed25519Signer().apply {
                // Passing false puts the signer in verification mode.
                init(false, keyParams)
                update(messageBytes, 0, messageBytes.size)
            }
            verifier.verifySignature(signature)
        }.getOrDefault(false)
    }
}
