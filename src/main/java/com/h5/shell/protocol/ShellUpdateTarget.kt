/*
 * Serializable record of an update's version code, APK URL and SHA-256 string; missing fields
 * decode as zero or empty.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ShellUpdateTarget(val versionCode: Int = 0, val apkUrl: String = "", val apkSha256: String = "")
