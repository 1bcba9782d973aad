/*
 * Serializable named case pairing a key string and signed envelope with its expected validity; all
 * fields are required.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellTestVector(
    val name: String,
    val publicKeyB64: String,
    val envelope: SignedEnvelope,
    val expectValid: Boolean
)
