/*
 * Holds one version-update record as Gson maps it to and from the snake_case JSON keys named in
 * each SerializedName. Flags such as isForce, isEnabled and androidSilent are Ints, not Booleans,
 * and the patch fields sit beside the full-APK fields with their own URL, SHA-256 and size.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and Gson can
 * build the object through it, keeping these defaults for keys absent from the JSON; for example,
 * a missing rollout_percent stays 100 and a missing platform stays all.
 */
data class AdminVersionUpdate(
    @SerializedName("id")
    val id: Int? = null,
    @SerializedName("version")
    val version: String = "",
    @SerializedName("version_code")
    val versionCode: Int = 0,
    @SerializedName("title")
    val title: String = "发现新版本",
    @SerializedName("update_items")
    val updateItems: List<String> = emptyList(),
    @SerializedName("app_store_url")
    val appStoreUrl: String? = null,
    @SerializedName("is_force")
    val isForce: Int = 0,
    @SerializedName("is_enabled")
    val isEnabled: Int = 1,
    @SerializedName("platform")
    val platform: String = "all",
    @SerializedName("package_name")
    val packageName: String? = null,
    @SerializedName("android_apk_url")
    val androidApkUrl: String? = null,
    @SerializedName("android_apk_sha256")
    val androidApkSha256: String? = null,
    @SerializedName("android_apk_size")
    val androidApkSize: Long = 0,
    @SerializedName("android_patch_url")
    val androidPatchUrl: String? = null,
    @SerializedName("android_patch_sha256")
    val androidPatchSha256: String? = null,
    @SerializedName("android_patch_size")
    val androidPatchSize: Long = 0,
    @SerializedName("android_patch_type")
    val androidPatchType: String? = null,
    @SerializedName("android_patch_base_code")
    val androidPatchBaseCode: Int = 0,
    @SerializedName("android_silent")
    val androidSilent: Int = 1,
    @SerializedName("rollout_percent")
    val rolloutPercent: Int = 100,
    @SerializedName("gray_uids")
    val grayUids: String? = null,
    @SerializedName("min_version_code")
    val minVersionCode: Int = 0
)
