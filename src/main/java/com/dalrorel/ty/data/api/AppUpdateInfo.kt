/*
 * Holds update details that Gson reads from snake_case JSON keys; any key the payload omits keeps
 * its default. Two derived flags turn the integer switches into booleans.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * 版本更新信息
 */
data class AppUpdateInfo(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("version") val version: String = "",
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("title") val title: String = "发现新版本",
    @SerializedName("update_items") val updateItems: List<String> = emptyList(),
    @SerializedName("app_store_url") val appStoreUrl: String = "",
    @SerializedName("is_force") val isForce: Int = 0,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("update_mode") val updateMode: String = "full",
    @SerializedName("android_silent") val androidSilent: Int = 1,
    @SerializedName("rollout_percent") val rolloutPercent: Int = 100,
    @SerializedName("package_name") val packageName: String = "com.dalrorel.ty",
    @SerializedName("patch") val patch: AndroidUpdateArtifact? = null,
    @SerializedName("apk") val apk: AndroidUpdateArtifact? = null,
    @SerializedName("fallback_apk") val fallbackApk: AndroidUpdateArtifact? = null
) {
    /**
     * Any positive is_force counts as forced; zero or negative does not.
     */
    val forceUpdate: Boolean get() = isForce > 0
    /**
     * True only when silent mode is on, the patch has a non-blank URL and the mode is patch or
     * patch_then_full, so the default full mode gives false.
     */
    val shouldTrySilentPatch: Boolean
        get() = androidSilent > 0 &&
            patch?.url?.isNotBlank() == true &&
            (updateMode == "patch" || updateMode == "patch_then_full")
}
