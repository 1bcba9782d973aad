/*
 * Serializable site manifest of host entries; rally and shell default to null when omitted.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DomainManifest(
    val siteKey: String,
    val version: Int,
    val issuedAt: Long,
    val entries: List<DomainManifestEntry>,
    val rally: List<RallyEndpoint>? = null,
    val shell: ShellControl? = null,
)
