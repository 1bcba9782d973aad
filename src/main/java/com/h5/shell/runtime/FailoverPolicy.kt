package com.h5.shell.runtime

/**
 * 导航层故障切换条件（纯判定，零 Android 依赖）。
 *
 * - HTTP 5xx、451：始终故障切换
 * - HTTP 403：默认不切换（见 [FAILOVER_ON_403]）
 */
object FailoverPolicy {

    /** 403 默认不触发切换。 */
    const val FAILOVER_ON_403 = false

    /** 主框导航 HTTP 状态码是否触发切换下一域名。 */
    fun shouldFailoverOnHttpStatus(status: Int, failoverOn403: Boolean = FAILOVER_ON_403): Boolean = when {
        status in 500..599 -> true   // 5xx 服务端错误
        status == 451 -> true        // Unavailable For Legal Reasons
        // 403 follows the caller's flag; the default is used only when none is passed.
        status == 403 -> failoverOn403
        else -> false
    }
}
