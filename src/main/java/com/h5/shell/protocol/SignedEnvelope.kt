package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/** 通用签名信封结构。 */
@Serializable
data class SignedEnvelope(
    val v: Int,
    val alg: String,
    val keyVersion: Int,
    val payloadB64: String,
    val sig: String,
)
