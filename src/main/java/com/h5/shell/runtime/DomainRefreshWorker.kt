/*
 * Keeps the stored domain manifest fresh by rerunning in the background. It reads the signing keys
 * and current manifest from ShellConfig and finds the first alive host. It fetches a domain
 * envelope from that host and lets ManifestCodec accept or reject it. An accepted manifest is
 * saved through ManifestStore. With no alive host, any manifest from the rescue path is saved and
 * a retry is requested. enqueuePeriodic schedules the work.
 */
package com.h5.shell.runtime

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.h5.shell.protocol.ManifestCodec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 域名列表周期刷新：向第一个存活域名拉取域名信封，经 [ManifestCodec] 校验后写入 [ManifestStore]。
 *
 * 若没有存活域名，则走救援通道，取得的清单同样写入 [ManifestStore]，并请求重试。
 */
class DomainRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val store = ManifestStore(applicationContext)
        val keys = ShellConfig.signingKeys(applicationContext)
        val current = ShellConfig.currentManifest(applicationContext)
        val seed = DomainProber.firstAlive(current)?.host
        if (seed == null) {
            // 无存活域名：走救援通道，拿到清单则保存，并请求重试
            RallyRescue.rescue(keys, current)?.let(store::put)
            return@withContext Result.retry()
        }
        // A missing envelope returns retry, so WorkManager reruns the work on the exponential
        // backoff set below rather than waiting a full period.
        val envelope = ShellHttp.fetchDomains(seed) ?: return@withContext Result.retry()
        when (val result = ManifestCodec.accept(keys, envelope, current)) {
            is ManifestCodec.Result.Accept -> {
                store.put(result.manifest)
                Result.success()
            }
            // 拒收，但不算 worker 失败（等下一次周期再试）
            is ManifestCodec.Result.Rejected -> Result.success()
        }
    }

    companion object {
        fun enqueuePeriodic(context: Context) {
            // Runs every 6 hours, and only while a network is connected; retries back off
            // exponentially from 15 minutes (15, 30, 60…).
            val request = PeriodicWorkRequest.Builder(DomainRefreshWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an existing schedule under this unique name untouched, so calling this
            // on every start does not reset the 6-hour timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "h5-shell-domain-refresh",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
