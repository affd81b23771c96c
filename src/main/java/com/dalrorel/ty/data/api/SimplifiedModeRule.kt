/*
 * One rule keyed by project, platform, version and match type, with an integer enabled flag and
 * creation and update times as Long values.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SimplifiedModeRule(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("project_code") val projectCode: String = "OPPO",
    @SerializedName("platform") val platform: String = "all",
    @SerializedName("match_type") val matchType: String = "exact",
    @SerializedName("version") val version: String = "",
    @SerializedName("enabled") val enabled: Int = 0,
    @SerializedName("note") val note: String? = null,
    @SerializedName("created_at") val createdAt: Long = 0L,
    @SerializedName("updated_at") val updatedAt: Long = 0L
) {
    /**
     * True only when enabled is positive, so the default 0 reads as off.
     */
    fun isEnabled(): Boolean = enabled > 0
}
