/*
 * Maps the running version code and an optional shell control block to one decision by checking
 * kill ranges first, then the minimum version, then the latest version, and a null block always
 * passes.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.ShellControl
import com.h5.shell.protocol.ShellUpdateTarget

/**
 * 版本门禁：根据 shell 控制段判定当前版本的处理方式。纯函数。
 *
 * 优先级：封禁命中 > 最低版本硬拦 > 升级软提示 > 放行。
 */
object VersionGate {
    sealed interface Decision {
        /** 封禁：当前版本落在封禁区间内。 */
        data class Killed(val reason: String?) : Decision

        /** 硬拦：低于最低版本。 */
        data class HardBlock(val latest: ShellUpdateTarget?) : Decision

        /** 软提示：有更高版本可用。 */
        data class SoftPrompt(val latest: ShellUpdateTarget) : Decision

        /** 放行。 */
        data object None : Decision
    }

    fun evaluate(currentVersionCode: Int, shell: ShellControl?): Decision {
        if (shell == null) return Decision.None
        // 封禁优先：当前版本落在任一封禁区间内即拦截。
        val kill = shell.killSwitch?.firstOrNull {
            // Ranges are inclusive at both ends, so minVersion 10 and maxVersion 12 kill 10, 11
            // and 12, and the first matching range supplies the reason.
            currentVersionCode in it.minVersion..it.maxVersion
        }
        if (kill != null) return Decision.Killed(kill.reason)
        // 硬拦：低于最低版本。
        val minVersion = shell.minVersion
        if (minVersion != null && currentVersionCode < minVersion) {
            return Decision.HardBlock(shell.latest)
        }
        // 软提示：最新版本高于当前版本。
        val latest = shell.latest
        // An equal versionCode gives None, so only a strictly newer build prompts.
        if (latest != null && latest.versionCode > currentVersionCode) {
            return Decision.SoftPrompt(latest)
        }
        return Decision.None
    }
}
