/*
 * Holds one Android update artifact read by Gson: download URL, SHA-256 digest, byte size, base
 * and target version codes, and patch type.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent JSON keys leave empty strings, zeros, or patchType
 * "resource".
 */
data class AndroidUpdateArtifact(
    @SerializedName("url")
    val url: String = "",
    @SerializedName("sha256")
    val sha256: String = "",
    @SerializedName("size")
    val size: Long = 0L,
    @SerializedName("base_version_code")
    val baseVersionCode: Int = 0,
    @SerializedName("target_version_code")
    val targetVersionCode: Int = 0,
    @SerializedName("patch_type")
    val patchType: String = "resource"
)
