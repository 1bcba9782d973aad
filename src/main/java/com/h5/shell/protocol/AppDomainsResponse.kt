/*
 * Serializable payload pairing a SignedEnvelope with a manifest version; both fields are required,
 * having no defaults.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppDomainsResponse(
    val envelope: SignedEnvelope,
    val manifestVersion: Int,
)
