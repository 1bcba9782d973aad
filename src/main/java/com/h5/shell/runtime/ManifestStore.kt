/*
 * Persists a single DomainManifest as a JSON string under one SharedPreferences key; put
 * overwrites it and get decodes it back.
 */
package com.h5.shell.runtime

import android.content.Context
import android.content.SharedPreferences
import com.h5.shell.protocol.DomainManifest
import kotlinx.serialization.json.Json

/**
 * 域名清单的持久化存储（SharedPreferences 存 JSON）。
 *
 * 读取失败（无数据或解析出错）时返回 null。
 */
class ManifestStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode instead of making get
     * return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun get(): DomainManifest? {
        val raw = prefs.getString(KEY_MANIFEST, null) ?: return null
        return runCatching {
            json.decodeFromString(DomainManifest.serializer(), raw)
        }.getOrNull()
    }

    fun put(manifest: DomainManifest) {
        // apply writes to disk asynchronously, but a get in the same process already sees the new
        // value.
        prefs.edit()
            .putString(KEY_MANIFEST, json.encodeToString(DomainManifest.serializer(), manifest))
            .apply()
    }

    companion object {
        private const val PREFS = "h5_shell_manifest"
        private const val KEY_MANIFEST = "manifest_json"
    }
}
