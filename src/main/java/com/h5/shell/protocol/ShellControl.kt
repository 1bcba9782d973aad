package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/** Shell-control document: the shell's minimum version, latest release and kill ranges.
 *  All fields are optional; an absent field means unset. */
@Serializable
data class ShellControl(
    /** Minimum shell version; null = no floor set. */
    val minVersion: Int? = null,
    /** Latest release; null = unannounced. */
    val latest: ShellUpdateTarget? = null,
    /** Kill ranges; null = none set. */
    val killSwitch: List<ShellKillRange>? = null,
)
