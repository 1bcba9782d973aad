/*
 * Reads the bundled factory manifest and signing keys from app assets and decides which manifest
 * is in effect. currentManifest loads both the factory baseline and the ManifestStore copy on each
 * call, and writes the baseline back whenever the stored copy is rejected.
 */
package com.h5.shell.runtime

import android.content.Context
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.SigningKeys
import kotlinx.serialization.json.Json

/**
 * 工厂清单与签名公钥的读取入口，数据来自应用包内的资产文件。
 */
object ShellConfig {
    private const val ASSET_FACTORY_MANIFEST = "factory_manifest.json"
    private const val ASSET_SIGNING_KEYS = "signing_keys.json"
    /**
     * Unknown keys are ignored so extra fields in the manifest JSON do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 工厂默认清单（随应用包打入的基线）。 */
    fun factoryManifest(context: Context): DomainManifest =
        context.applicationContext.assets.open(ASSET_FACTORY_MANIFEST).use { stream ->
            json.decodeFromString(
                DomainManifest.serializer(),
                stream.readBytes().toString(Charsets.UTF_8),
            )
        }

    /** 应用包资产中的签名公钥。 */
    fun signingKeys(context: Context): SigningKeys =
        context.applicationContext.assets.open(ASSET_SIGNING_KEYS).use { stream ->
            SigningKeys.fromJson(stream.readBytes().toString(Charsets.UTF_8))
        }

    /**
     * 当前生效清单：存储里的清单若站点键与工厂基线一致且版本**不低于**它，则以它为准；
     * 否则先把工厂基线写入存储、再返回它。
     */
    fun currentManifest(context: Context): DomainManifest {
        val store = ManifestStore(context)
        val factory = factoryManifest(context)
        val stored = store.get()
        // A tie keeps the stored copy: stored version 5 against factory 5 is returned, stored 4 is
        // replaced, and a siteKey mismatch always resets to factory.
        if (stored != null && stored.siteKey == factory.siteKey && stored.version >= factory.version) return stored
        store.put(factory)
        return factory
    }
}
