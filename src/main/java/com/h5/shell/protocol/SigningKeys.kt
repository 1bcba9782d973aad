/*
 * Maps key version numbers to public-key strings read from a JSON object. To check a
 * SignedEnvelope, it looks up the envelope's keyVersion and passes that key with the envelope to
 * EnvelopeVerifier. fromJson builds instances and rejects an empty table.
 */
package com.h5.shell.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * signing_keys.json 的内存映射。
 */
class SigningKeys(private val table: Map<Int, String>) {
    /** 用信封 keyVersion 取对应公钥验签；未知版本 fail-closed 返回 false。 */
    fun verify(envelope: SignedEnvelope): Boolean {
        val publicKeyB64 = table[envelope.keyVersion] ?: return false
        return EnvelopeVerifier.verify(publicKeyB64, envelope)
    }

    fun versions(): Set<Int> = table.keys

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** 解析形如 {"1":"-----BEGIN PUBLIC KEY-----\n..."} 的 JSON。 */
        fun fromJson(text: String): SigningKeys {
            val obj = json.parseToJsonElement(text).jsonObject
            // A non-numeric key makes toInt throw, and a non-primitive value makes jsonPrimitive
            // throw, so malformed entries fail parsing.
            val map = obj.entries.associate { (k, v) -> k.toInt() to v.jsonPrimitive.content }
            require(map.isNotEmpty()) { "signing_keys.json 不能为空" }
            return SigningKeys(map)
        }
    }
}
