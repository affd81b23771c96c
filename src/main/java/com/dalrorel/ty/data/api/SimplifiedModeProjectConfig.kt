/*
 * Holds a project's configuration as base and effective integer flags, the current version and
 * platform, any matched rule and the full rule list.
 */
package com.dalrorel.ty.data.api

import com.google.gson.annotations.SerializedName

data class SimplifiedModeProjectConfig(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("project_code") val projectCode: String = "OPPO",
    @SerializedName("base_enabled") val baseEnabled: Int = 0,
    @SerializedName("enabled") val enabled: Int = 0,
    @SerializedName("current_version") val currentVersion: String? = null,
    @SerializedName("current_platform") val currentPlatform: String? = null,
    @SerializedName("matched_rule") val matchedRule: SimplifiedModeRule? = null,
    @SerializedName("rules") val rules: List<SimplifiedModeRule> = emptyList()
) {
    /**
     * Any positive enabled counts as on, so 2 gives true while 0 or -1 gives false.
     */
    fun getEffectiveEnabled(): Boolean = enabled > 0

    fun getBaseEnabledBoolean(): Boolean = baseEnabled > 0
}
