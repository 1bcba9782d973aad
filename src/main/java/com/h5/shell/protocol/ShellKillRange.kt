/*
 * Serializable version bounds plus an optional reason; absent fields decode to zero bounds and a
 * null reason.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellKillRange(
    val minVersion: Int = 0,
    val maxVersion: Int = 0,
    val reason: String? = null
)
