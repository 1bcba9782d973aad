/*
 * Serializable ping reply; fields missing from input decode to false and an empty siteKey.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppPingResponse(
    val ok: Boolean = false,
    val siteKey: String = "",
)
