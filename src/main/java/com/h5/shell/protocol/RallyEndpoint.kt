package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/** Endpoint described by its kind, a locator string and its order. */
@Serializable
data class RallyEndpoint(
    val kind: String = "",
    val locator: String = "",
    val order: Int = 0,
)
