/*
 * Serializable host entry with role and order; kind defaults to null when omitted.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DomainManifestEntry(
    val host: String,
    val role: String,
    val order: Int,
    val kind: String? = null,
)
