/*
 * Serializable wrapper around a list of ShellTestVector entries; decoding needs the vectors field,
 * since it has no default.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellVectorFile(val vectors: List<ShellTestVector>)
