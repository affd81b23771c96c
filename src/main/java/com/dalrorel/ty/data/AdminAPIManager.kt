/*
 * Wraps the admin API service in suspend functions that turn each response into either a typed
 * value or a thrown ApiException, so callers only deal with results and exceptions. Many write
 * calls first build a flat map of string form fields, leaving out null or blank optional values,
 * and then send it. Three response checks recur: a plain isSuccess test, isSuccess plus a nested
 * payload success flag, and isSuccess plus a required non-null body. Error text falls back from
 * the server message to the payload message to a fixed local string. Some merchant, car model and
 * group-buy calls receive raw Gson trees instead, which private helpers search for success flags,
 * messages and data arrays in more than one layout.
 */
package com.dalrorel.ty.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.AdminLaunchConfigRequest
import com.dalrorel.ty.data.api.AdminLaunchListResponse
import com.dalrorel.ty.data.api.AdminLaunchUpdateRequest
import com.dalrorel.ty.data.api.AdminMerchantOption
import com.dalrorel.ty.data.api.AdminVersionUpdate
import com.dalrorel.ty.data.api.AdminVersionUpdateListResponse
import com.dalrorel.ty.data.api.BehaviorOverview
import com.dalrorel.ty.data.api.GroupBuyCarModel
import com.dalrorel.ty.data.api.InviteAnalysis
import com.dalrorel.ty.data.api.LaunchConfig
import com.dalrorel.ty.data.api.LaunchScreenEnabledRequest
import com.dalrorel.ty.data.api.PopularFeaturesResponse
import com.dalrorel.ty.data.api.SearchKeywordsResponse
import com.dalrorel.ty.data.api.SimplifiedModeEnabledRequest
import com.dalrorel.ty.data.api.SimplifiedModeProjectConfig
import com.dalrorel.ty.data.api.UserActivityStats
import com.dalrorel.ty.data.api.UserBehaviorEventsResponse
import com.dalrorel.ty.data.api.VehicleControlBanner
import com.dalrorel.ty.data.api.VehicleControlBannerSaveRequest
import com.dalrorel.ty.data.api.VehicleToolRecommendation
import com.dalrorel.ty.data.model.ApiException

object AdminAPIManager {
    /**
     * Read once, when this object is first accessed; later changes to the application property are
     * not seen by this object.
     */
    private val apiService = DalrorelApplication.adminApiService
    /**
     * Used only by buildVersionUpdateParams, to serialise a version's update items into a JSON
     * string field.
     */
    private val gson = Gson()
    
    /**
     * 获取爱车工具列表
     */
    suspend fun getVehicleTools(page: Int = 1, size: Int = 50): List<VehicleToolRecommendation> {
        val response = apiService.getVehicleTools(page = page, size = size)
        // On success a null data body becomes an empty list rather than an error. On failure the
        // server's own code and message are carried in the exception.
        if (response.isSuccess) {
            return response.data ?: emptyList()
        }
        throw ApiException(response.code, response.message)
    }
    
    /**
     * 添加爱车工具
     */
    suspend fun addVehicleTool(
        category: String,
        toolName: String,
        toolIcon: String?,
        toolIconAndroid: String?,
        toolDescription: String?,
        actionType: String = "router",
        actionValue: String?,
        actionValueAndroid: String?,
        priority: Int,
        badgeText: String?
    ) {
        // The four required fields are always sent, with priority as its decimal string and
        // category sent under the key tool_type. Optional strings are added below only when
        // non-null and non-blank, so an empty value is omitted rather than sent as an empty field.
        val params = mutableMapOf(
            "tool_type" to category,
            "tool_name" to toolName,
            "action_type" to actionType,
            "priority" to priority.toString()
        )
        toolIcon?.let { if (it.isNotBlank()) params["tool_icon"] = it }
        toolIconAndroid?.let { if (it.isNotBlank()) params["tool_icon_android"] = it }
        toolDescription?.let { if (it.isNotBlank()) params["tool_description"] = it }
        actionValue?.let { if (it.isNotBlank()) params["action_value"] = it }
        actionValueAndroid?.let { if (it.isNotBlank()) params["action_value_android"] = it }
        badgeText?.let { if (it.isNotBlank()) params["badge_text"] = it }
        
        // The call returns nothing on success; any non-success response throws, so the caller
        // cannot tell a partial write from a rejected one.
        val response = apiService.addVehicleTool(params)
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message)
        }
    }

    /**
     * 更新爱车工具
     */
    suspend fun updateVehicleTool(
        id: Int,
        toolName: String?,
        toolIcon: String?,
        toolIconAndroid: String?,
        toolDescription: String?,
        actionType: String?,
        actionValue: String?,
        actionValueAndroid: String?,
        priority: Int?,
        isActive: Int?,
        badgeText: String?
    ) {
        // Only the id is mandatory. Null or blank strings are left out so they keep the stored
        // value; priority and isActive are sent whenever non-null, including 0.
        val params = mutableMapOf<String, String>("id" to id.toString())
        toolName?.let { if (it.isNotBlank()) params["tool_name"] = it }
        toolIcon?.let { if (it.isNotBlank()) params["tool_icon"] = it }
        toolIconAndroid?.let { if (it.isNotBlank()) params["tool_icon_android"] = it }
        toolDescription?.let { if (it.isNotBlank()) params["tool_description"] = it }
        actionType?.let { if (it.isNotBlank()) params["action_type"] = it }
        actionValue?.let { if (it.isNotBlank()) params["action_value"] = it }
        actionValueAndroid?.let { if (it.isNotBlank()) params["action_value_android"] = it }
        // An explicit 0 is kept here, unlike blank strings. For example, priority = 0 sends
        // priority=0, while toolName = "" sends no tool_name at all.
        priority?.let { params["priority"] = it.toString() }
        // The isActive argument is sent under the key is_enabled.
        isActive?.let { params["is_enabled"] = it.toString() }
        badgeText?.let { if (it.isNotBlank()) params["badge_text"] = it }
        val response = apiService.updateVehicleTool(params)
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message)
        }
    }

    /**
     * 删除爱车工具
     */
    suspend fun deleteVehicleTool(id: Int) {
        // The id is the only field sent; the server response's code and message are used as-is on
        // failure.
        val params = mapOf("id" to id.toString())
        val response = apiService.deleteVehicleTool(params)
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message)
        }
    }
    /**
     * 获取爱车内容区 Banner / 推广信息
     */
    suspend fun getVehicleControlBanners(page: Int = 1, size: Int = 50): List<VehicleControlBanner> {
        val response = apiService.getVehicleControlBanners(page = page, size = size)
        val payload = response.data
        // Both checks must pass: the outer isSuccess and the payload's own success flag. The
        // payload list is returned as given, with no null-to-empty conversion at this level.
        if (response.isSuccess && payload?.success == true) {
            return payload.data
        }
        // Message order: a non-blank outer message wins, else the payload message, else the local
        // text. For example, an empty outer message with payload message "x" throws "x"; both
        // absent throws the fixed fallback.
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "获取爱车横幅失败"
        throw ApiException(response.code, message)
    }

    /**
     * 保存爱车内容区 Banner / 推广信息
     */
    suspend fun saveVehicleControlBanner(request: VehicleControlBannerSaveRequest): VehicleControlBanner {
        val response = apiService.saveVehicleControlBanner(request)
        val payload = response.data
        // A save also counts as failed when the payload carries no saved banner, because the
        // caller expects the stored record back. After this check payload.data is known to be
        // non-null.
        if (response.isSuccess && payload?.success == true && payload.data != null) {
            return payload.data
        }
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "保存爱车横幅失败"
        throw ApiException(response.code, message)
    }

    /**
     * 删除爱车内容区 Banner / 推广信息
     */
    suspend fun deleteVehicleControlBanner(id: Int) {
        val params = mapOf("id" to id.toString())
        val response = apiService.deleteVehicleControlBanner(params)
        val payload = response.data
        // A delete needs only both success flags; no body is expected back.
        if (response.isSuccess && payload?.success == true) return
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "删除爱车横幅失败"
        throw ApiException(response.code, message)
    }

    suspend fun getCustomContentComponents(page: Int = 1, size: Int = 100): List<com.dalrorel.ty.data.api.CustomContentComponent> {
        // Fetches one page of components, 100 per page by default, and uses the same two-flag
        // check and message fallback as the banner calls.
        val response = apiService.getCustomContentComponents(page = page, size = size)
        val payload = response.data
        if (response.isSuccess && payload?.success == true) {
            return payload.data
        }
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "获取自定义内容组件失败"
        throw ApiException(response.code, message)
    }

    suspend fun getCustomContentComponentDetail(id: Int): com.dalrorel.ty.data.api.CustomContentComponent {
        val response = apiService.getCustomContentComponentDetail(id)
        val payload = response.data
        // A detail lookup must return an object. A success response with no data is reported as a
        // failure with the detail fallback text.
        if (response.isSuccess && payload?.success == true && payload.data != null) {
            return payload.data
        }
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "获取组件详情失败"
        throw ApiException(response.code, message)
    }

    suspend fun saveCustomContentComponent(
        request: com.dalrorel.ty.data.api.CustomContentComponentSaveRequest
    ): com.dalrorel.ty.data.api.CustomContentComponent {
        val response = apiService.saveCustomContentComponent(request)
        val payload = response.data
        // As with banners, the saved component must be echoed back for the save to count as
        // successful.
        if (response.isSuccess && payload?.success == true && payload.data != null) {
            return payload.data
        }
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "保存组件失败"
        throw ApiException(response.code, message)
    }

    suspend fun deleteCustomContentComponent(id: Int) {
        val params = mapOf("id" to id.toString())
        val response = apiService.deleteCustomContentComponent(params)
        val payload = response.data
        // Returns silently only when both the outer and payload success flags are true.
        if (response.isSuccess && payload?.success == true) return
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "删除组件失败"
        throw ApiException(response.code, message)
    }

    suspend fun getCustomContentSlots(): List<com.dalrorel.ty.data.api.CustomContentSlotPayload> {
        // Takes no paging arguments and returns every slot payload the server sends.
        val response = apiService.getCustomContentSlots()
        val payload = response.data
        if (response.isSuccess && payload?.success == true) {
            return payload.data
        }
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "获取展示位置失败"
        throw ApiException(response.code, message)
    }

    suspend fun saveCustomContentSlot(
        request: com.dalrorel.ty.data.api.CustomContentSlotSaveRequest
    ): com.dalrorel.ty.data.api.CustomContentSlotPayload {
        val response = apiService.saveCustomContentSlot(request)
        val payload = response.data
        // Requires the saved slot in the reply; otherwise the message fallback chain below decides
        // the error text.
        if (response.isSuccess && payload?.success == true && payload.data != null) {
            return payload.data
        }
        val message = response.message?.takeIf { it.isNotBlank() } ?: payload?.message ?: "保存展示位置失败"
        throw ApiException(response.code, message)
    }
    
    /**
     * 更新首页模块展示配置
     */
    suspend fun updateHomeModuleDisplayConfig(
        recommendedTrips: Boolean? = null,
        nearbyUsers: Boolean? = null,
        groupRecommend: Boolean? = null,
        vehicleTools: Boolean? = null
    ) {
        // Only non-null flags are sent, each as "1" or "0". For example, nearbyUsers = false alone
        // sends nearby_users_enabled=0, and calling with every argument null sends an empty map.
        val params = mutableMapOf<String, String>()
        recommendedTrips?.let { params["recommended_trips_enabled"] = if (it) "1" else "0" }
        nearbyUsers?.let { params["nearby_users_enabled"] = if (it) "1" else "0" }
        groupRecommend?.let { params["group_recommend_enabled"] = if (it) "1" else "0" }
        vehicleTools?.let { params["vehicle_tools_enabled"] = if (it) "1" else "0" }
        
        val response = apiService.updateHomeModuleDisplayConfig(params)
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message)
        }
    }
    
    suspend fun getLaunchConfigs(
        page: Int = 1,
        size: Int = 20,
        enabled: Int? = null,
        isAd: Int? = null
    ): AdminLaunchListResponse {
        // The nullable enabled and isAd filters are passed straight through to the service.
        val response = apiService.getLaunchConfigs(page = page, size = size, enabled = enabled, isAd = isAd)
        val data = response.data
        // Here the outer message is used directly, and a blank one is replaced by the local text.
        // The response body carries its own success flag, which must also be true.
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "获取启动画面配置失败" })
        }
        return data
    }

    suspend fun createLaunchConfig(request: AdminLaunchConfigRequest): Int {
        val response = apiService.createLaunchConfig(request)
        val data = response.data
        // A create must also return the new id. After this check data.id is known to be non-null
        // and is returned as the result.
        if (!response.isSuccess || data == null || !data.success || data.id == null) {
            throw ApiException(response.code, response.message.ifBlank { "创建启动画面配置失败" })
        }
        return data.id
    }

    suspend fun updateLaunchConfig(request: AdminLaunchUpdateRequest): Boolean {
        val response = apiService.updateLaunchConfig(request)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "更新启动画面配置失败" })
        }
        // Always true when it returns; any failure throws instead of returning false.
        return true
    }

    suspend fun deleteLaunchConfig(id: Int, soft: Boolean = true): Boolean {
        // soft defaults to true and is sent as "1"; passing soft = false sends "0".
        val params = mapOf("id" to id.toString(), "soft" to if (soft) "1" else "0")
        val response = apiService.deleteLaunchConfig(params)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "删除启动画面配置失败" })
        }
        return true
    }

    suspend fun getLaunchScreenEnabled(): Boolean {
        val response = apiService.getLaunchScreenEnabled()
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "获取启动画面开关失败" })
        }
        // A missing enabled value counts as 1, so the launch screen reads as on unless the server
        // says otherwise. Any positive value means on, for example 2 gives true and 0 gives false.
        return (data.enabled ?: 1) > 0
    }

    suspend fun setLaunchScreenEnabled(enabled: Boolean): Boolean {
        val response = apiService.setLaunchScreenEnabled(LaunchScreenEnabledRequest(if (enabled) 1 else 0))
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "设置启动画面开关失败" })
        }
        // If the reply echoes no enabled value, the requested state is returned. For example,
        // setLaunchScreenEnabled(false) with a null echo returns false.
        return (data.enabled ?: if (enabled) 1 else 0) > 0
    }

    suspend fun getSimplifiedModeEnabled(projectCode: String = "OPPO"): Boolean {
        val response = apiService.getSimplifiedModeEnabled(projectCode)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "获取精简模式开关失败" })
        }
        // A missing value counts as 0 here, so simplified mode reads as off by default, the
        // opposite of the launch screen default.
        return (data.enabled ?: 0) > 0
    }

    suspend fun setSimplifiedModeEnabled(enabled: Boolean, projectCode: String = "OPPO"): Boolean {
        val response = apiService.setSimplifiedModeEnabled(
            SimplifiedModeEnabledRequest(if (enabled) 1 else 0, projectCode)
        )
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "设置精简模式开关失败" })
        }
        // Same echo rule as the launch screen setter: the server's value wins, and the requested
        // state is used only when the server's value is absent.
        return (data.enabled ?: if (enabled) 1 else 0) > 0
    }

    suspend fun getSimplifiedModeConfig(
        projectCode: String = "OPPO",
        platform: String? = null,
        appVersion: String? = null
    ): SimplifiedModeProjectConfig {
        // platform and appVersion are optional and forwarded unchanged, null included.
        val response = apiService.getSimplifiedModeConfig(projectCode, platform, appVersion)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "获取精简模式配置失败" })
        }
        return data
    }

    suspend fun saveSimplifiedModeRule(
        projectCode: String = "OPPO",
        ruleId: Int? = null,
        platform: String,
        matchType: String,
        matchValue: String,
        enabled: Boolean,
        note: String? = null
    ): SimplifiedModeProjectConfig {
        // matchValue is sent under the key version, and enabled is sent as "1" or "0".
        val params = mutableMapOf(
            "project_code" to projectCode,
            "platform" to platform,
            "match_type" to matchType,
            "version" to matchValue,
            "enabled" to if (enabled) "1" else "0"
        )
        // The id is added only for a positive ruleId. For example, ruleId = 5 sends id=5, while
        // null, 0 or a negative value sends no id field.
        if ((ruleId ?: 0) > 0) params["id"] = ruleId.toString()
        // The note is added only when it is non-null and non-blank.
        if (!note.isNullOrBlank()) params["note"] = note

        val response = apiService.saveSimplifiedModeRule(params)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "保存精简模式规则失败" })
        }
        // Returns the whole project configuration from the reply, not just the saved rule.
        return data
    }

    suspend fun deleteSimplifiedModeRule(projectCode: String = "OPPO", ruleId: Int): SimplifiedModeProjectConfig {
        val params = mapOf(
            "project_code" to projectCode,
            "id" to ruleId.toString()
        )
        // Both the project code and the rule id are always sent, and the reply again carries the
        // full project configuration.
        val response = apiService.deleteSimplifiedModeRule(params)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "删除精简模式规则失败" })
        }
        return data
    }

    suspend fun getAppVersionUpdates(
        page: Int = 1,
        size: Int = 20,
        platform: String? = null,
        isEnabled: Int? = null
    ): AdminVersionUpdateListResponse {
        // Paging and the optional platform and isEnabled filters are forwarded unchanged.
        val response = apiService.getAppVersionUpdates(
            page = page,
            size = size,
            platform = platform,
            isEnabled = isEnabled
        )
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "获取版本更新列表失败" })
        }
        return data
    }

    suspend fun createAppVersionUpdate(item: AdminVersionUpdate): Int {
        // A create uses isEdit = false, so every defaultable field is written and the server
        // receives a complete record.
        val params = buildVersionUpdateParams(item, isEdit = false)
        val response = apiService.createAppVersionUpdate(params)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success || data.id == null) {
            throw ApiException(response.code, response.message.ifBlank { "创建版本更新失败" })
        }
        return data.id
    }

    suspend fun updateAppVersionUpdate(item: AdminVersionUpdate): Boolean {
        // Throws with code -1 before any network call when the item has no id.
        val itemId = item.id ?: throw ApiException(-1, "更新版本记录必须包含 id")
        // toMutableMap makes a copy so the id can be appended to the built fields.
        val params = buildVersionUpdateParams(item, isEdit = true).toMutableMap()
        params["id"] = itemId.toString()
        val response = apiService.updateAppVersionUpdate(params)
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "更新版本信息失败" })
        }
        return true
    }

    suspend fun deleteAppVersionUpdate(id: Int): Boolean {
        // Deletes by id alone; returns true or throws.
        val response = apiService.deleteAppVersionUpdate(mapOf("id" to id.toString()))
        val data = response.data
        if (!response.isSuccess || data == null || !data.success) {
            throw ApiException(response.code, response.message.ifBlank { "删除版本信息失败" })
        }
        return true
    }

    /**
     * With isEdit false every field with a default is written. With isEdit true, blank version or
     * title, an empty update list and zero sizes or codes are left out. is_force, is_enabled,
     * platform, package_name, android_silent and rollout_percent are sent in both modes. Optional
     * URLs, hashes, patch type and gray uids go out only when non-blank. The linked map keeps
     * fields in insertion order.
     */
    private fun buildVersionUpdateParams(item: AdminVersionUpdate, isEdit: Boolean): Map<String, String> {
        val params = linkedMapOf<String, String>()
        if (!isEdit || item.version.isNotBlank()) params["version"] = item.version
        if (!isEdit || item.title.isNotBlank()) params["title"] = item.title
        // A non-empty list is serialised with Gson. An empty list sends the literal "[]" on create
        // and nothing on edit.
        if (item.updateItems.isNotEmpty()) {
            params["update_items"] = gson.toJson(item.updateItems)
        } else if (!isEdit) {
            params["update_items"] = "[]"
        }
        item.appStoreUrl?.takeIf { it.isNotBlank() }?.let { params["app_store_url"] = it }
        params["is_force"] = item.isForce.toString()
        params["is_enabled"] = item.isEnabled.toString()
        // A blank platform becomes "all".
        params["platform"] = item.platform.ifBlank { "all" }
        // A null or blank package name falls back to a fixed package string.
        params["package_name"] = item.packageName?.takeIf { it.isNotBlank() } ?: "com.dalrorel.ty"
        item.androidApkUrl?.takeIf { it.isNotBlank() }?.let { params["android_apk_url"] = it }
        item.androidApkSha256?.takeIf { it.isNotBlank() }?.let { params["android_apk_sha256"] = it }
        // A zero size is still sent on create. For example, androidApkSize = 0 sends
        // android_apk_size=0 on create and nothing on edit.
        if (item.androidApkSize > 0 || !isEdit) params["android_apk_size"] = item.androidApkSize.toString()
        item.androidPatchUrl?.takeIf { it.isNotBlank() }?.let { params["android_patch_url"] = it }
        item.androidPatchSha256?.takeIf { it.isNotBlank() }?.let { params["android_patch_sha256"] = it }
        if (item.androidPatchSize > 0 || !isEdit) params["android_patch_size"] = item.androidPatchSize.toString()
        item.androidPatchType?.takeIf { it.isNotBlank() }?.let { params["android_patch_type"] = it }
        if (item.androidPatchBaseCode > 0 || !isEdit) params["android_patch_base_code"] = item.androidPatchBaseCode.toString()
        params["android_silent"] = item.androidSilent.toString()
        // The rollout is clamped to 0..100. For example, 150 sends "100" and -5 sends "0".
        params["rollout_percent"] = item.rolloutPercent.coerceIn(0, 100).toString()
        item.grayUids?.takeIf { it.isNotBlank() }?.let { params["gray_uids"] = it }
        if (item.minVersionCode > 0 || !isEdit) params["min_version_code"] = item.minVersionCode.toString()
        return params
    }

    suspend fun previewActiveLaunch(strategy: String = "priority"): LaunchConfig? {
        // Uses the application's public service rather than the admin one, so the preview reflects
        // what that public endpoint returns.
        val publicApiService = DalrorelApplication.apiService
        val response = publicApiService.getLaunchActivePublic(strategy = strategy)
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message.ifBlank { "获取生效启动配置失败" })
        }
        // A null data body on success is returned as null rather than treated as an error.
        return response.data
    }
    
    suspend fun getBehaviorOverview(days: Int = 7): BehaviorOverview {
        val response = apiService.getBehaviorOverview(days)
        // Each analytics call requires a non-null body and throws the server's code and message
        // otherwise.
        if (!response.isSuccess || response.data == null) {
            throw ApiException(response.code, response.message)
        }
        return response.data
    }

    suspend fun getPopularFeatures(days: Int = 7): PopularFeaturesResponse {
        val response = apiService.getPopularFeatures(days)
        if (!response.isSuccess || response.data == null) {
            throw ApiException(response.code, response.message)
        }
        return response.data
    }

    suspend fun getSearchKeywords(days: Int = 7): SearchKeywordsResponse {
        val response = apiService.getSearchKeywords(days)
        if (!response.isSuccess || response.data == null) {
            throw ApiException(response.code, response.message)
        }
        return response.data
    }

    suspend fun getInviteAnalysis(days: Int = 30): InviteAnalysis {
        val response = apiService.getInviteAnalysis(days)
        if (!response.isSuccess || response.data == null) {
            throw ApiException(response.code, response.message)
        }
        return response.data
    }

    suspend fun getUserBehaviorEvents(
        page: Int = 1,
        size: Int = 20,
        uid: Long? = null,
        category: String? = null,
        days: Int = 7
    ): UserBehaviorEventsResponse {
        // The arguments are passed positionally in the order page, size, days, uid, category,
        // which differs from this function's own parameter order.
        val response = apiService.getUserBehaviorEvents(page, size, days, uid, category)
        if (!response.isSuccess || response.data == null) {
            throw ApiException(response.code, response.message)
        }
        return response.data
    }

    suspend fun getUserActivityStats(): UserActivityStats {
        val response = apiService.getUserActivityStats()
        if (!response.isSuccess || response.data == null) {
            throw ApiException(response.code, response.message)
        }
        return response.data
    }

    suspend fun sendUserHeartbeat(uid: Long) {
        val params = mapOf("uid" to uid.toString())
        val response = apiService.sendUserHeartbeat(params)
        // Only the uid is sent; any failure throws.
        if (!response.isSuccess) {
            throw ApiException(response.code, response.message)
        }
    }

    /**
     * 获取管理端商家列表
     */
    suspend fun getAdminGroupBuyMerchants(): List<AdminMerchantOption> {
        val root = apiService.getAdminGroupBuyMerchantsRaw()
        // No success flag is read here. When no array can be located, or it is empty, the result
        // is an empty list.
        val array = extractDataArray(root)
        if (array == null || array.size() == 0) return emptyList()
        return array.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            // Elements that are not objects, or that lack id or name, are skipped. id is read as a
            // string, so a numeric 12 becomes "12".
            val id = obj.get("id")?.asString ?: return@mapNotNull null
            val name = obj.get("name")?.asString ?: return@mapNotNull null
            AdminMerchantOption(
                id = id,
                name = name,
                logo = obj.get("logo")?.takeUnless { it.isJsonNull }?.asString,
                rating = obj.get("rating")?.takeUnless { it.isJsonNull }?.asDouble,
                address = obj.get("address")?.takeUnless { it.isJsonNull }?.asString
            )
        }
    }

    /**
     * 获取管理端车型列表
     */
    suspend fun getAdminCarModels(): List<GroupBuyCarModel> {
        val root = apiService.getAdminCarModelListRaw()
        // Only an explicit false fails. When no flag can be recognised the result is null, which
        // is treated as success.
        val success = extractSuccessFlag(root)
        if (success == false) {
            throw ApiException(-1, extractMessage(root) ?: "获取车型列表失败")
        }
        val array = extractDataArray(root) ?: return emptyList()
        return array.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            // The id must convert to an Int, or the element is skipped. For example, 7 and "7"
            // both give 7, while "abc" fails inside runCatching and drops the row.
            val id = obj.get("id")?.takeUnless { it.isJsonNull }
                ?.let { runCatching { it.asInt }.getOrNull() } ?: return@mapNotNull null
            val name = obj.get("name")?.asString ?: return@mapNotNull null
            // A missing or null code or icon becomes an empty string.
            val code = obj.get("code")?.takeUnless { it.isJsonNull }?.asString ?: ""
            val icon = obj.get("icon")?.takeUnless { it.isJsonNull }?.asString ?: ""
            GroupBuyCarModel(
                id = id,
                code = code,
                name = name,
                icon = icon
            )
        }
    }

    /**
     * 获取管理端团购详情
     */
    suspend fun getAdminGroupBuyDetail(id: String): JsonObject {
        // Returns the raw reply without any success check, leaving interpretation to the caller.
        return apiService.getAdminGroupBuyDetail(id)
    }

    /**
     * A flat row for search results, parsed out of the raw group-buy list by searchAdminGroupBuys.
     */
    data class AdminGroupBuyListItem(
        val id: Int,
        val name: String,
        val image: String,
        val merchantName: String
    )

    /**
     * 搜索管理端团购列表
     */
    suspend fun searchAdminGroupBuys(
        word: String,
        page: Int = 1,
        perPage: Int = 20
    ): List<AdminGroupBuyListItem> {
        /**
         * Always requests the "newest" ordering, with the keyword and paging passed through.
         */
        val root = apiService.getAdminGroupBuyListRaw(page, perPage, word, "newest")
        val success = extractSuccessFlag(root)
        if (success == false) {
            throw ApiException(-1, extractMessage(root) ?: "搜索团购失败")
        }
        /**
         * products may sit at the top level or inside a data object. Any other shape falls back to
         * root, where a missing products key yields an empty list.
         */
        val data = when {
            root.has("products") && root.get("products").isJsonArray -> root
            root.has("data") && root.get("data").isJsonObject -> root.getAsJsonObject("data")
            else -> root
        }
        val array = data.get("products")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val obj = element.asJsonObject
            val id = obj.get("id")?.asInt ?: return@mapNotNull null
            val name = obj.get("name")?.asString ?: return@mapNotNull null
            val image = obj.get("image")?.takeUnless { it.isJsonNull }?.asString ?: ""
            // image and merchantName become empty strings when absent or null, while id and name
            // are required.
            val merchantName = obj.get("merchantName")?.takeUnless { it.isJsonNull }?.asString ?: ""
            AdminGroupBuyListItem(id = id, name = name, image = image, merchantName = merchantName)
        }
    }

    /**
     * 更新团购信息
     */
    suspend fun updateGroupBuyProduct(params: Map<String, String>): JsonObject {
        // Forwards the caller's fields and returns the raw reply unchanged.
        return apiService.updateGroupBuyProduct(params)
    }

    /**
     * 识别管理端返回的成功标识（兼容多种返回格式）
     */
    private fun extractSuccessFlag(root: JsonObject): Boolean? {
        // Sources are tried in order: root success, then data.success, then status == 200. A
        // success value that parseBoolean cannot read, such as an object, falls through to the
        // next source.
        if (root.has("success")) {
            val value = parseBoolean(root.get("success"))
            if (value != null) return value
        }
        if (root.has("data") && root.get("data").isJsonObject) {
            val data = root.getAsJsonObject("data")
            if (data.has("success")) {
                val value = parseBoolean(data.get("success"))
                if (value != null) return value
            }
        }
        if (root.has("status") && root.get("status").isJsonPrimitive) {
            // The status is compared as an integer. For example, "200" or 200 gives true, 404
            // gives false, and "ok" throws inside runCatching and gives null.
            return runCatching { root.get("status").asInt == 200 }.getOrNull()
        }
        return null
    }

    /**
     * 解析返回的提示信息
     */
    private fun extractMessage(root: JsonObject): String? {
        // A root message takes priority over data.message. A numeric primitive is returned as its
        // text.
        if (root.has("message") && root.get("message").isJsonPrimitive) {
            return root.get("message").asString
        }
        if (root.has("data") && root.get("data").isJsonObject) {
            val data = root.getAsJsonObject("data")
            if (data.has("message") && data.get("message").isJsonPrimitive) {
                return data.get("message").asString
            }
        }
        return null
    }

    /**
     * 从多种返回格式中提取数据数组
     */
    private fun extractDataArray(root: JsonElement): JsonArray? {
        // Three shapes are accepted: a bare array, {data:[...]}, and {data:{data:[...]}}. A data
        // value of JSON null, or any other shape, returns null.
        if (root.isJsonArray) return root.asJsonArray
        if (!root.isJsonObject) return null
        val obj = root.asJsonObject
        if (obj.has("data")) {
            val data = obj.get("data")
            if (data.isJsonArray) return data.asJsonArray
            if (data.isJsonObject) {
                val inner = data.asJsonObject
                if (inner.has("data") && inner.get("data").isJsonArray) {
                    return inner.getAsJsonArray("data")
                }
            }
        }
        return null
    }

    /**
     * 解析布尔值（兼容 string/number）
     */
    private fun parseBoolean(element: JsonElement?): Boolean? {
        // Null, JSON null and non-primitive values give null, so callers can move on to another
        // source.
        if (element == null || element.isJsonNull) return null
        if (!element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return when {
            primitive.isBoolean -> primitive.asBoolean
            // Numbers go through asInt, so any non-zero integer is true. For example, 2 gives
            // true, while 0.5 truncates to 0 and gives false.
            primitive.isNumber -> primitive.asInt != 0
            primitive.isString -> {
                // Matching ignores case, so "TRUE" and "1" give true. Any other string, such as
                // "yes", gives false rather than null.
                val text = primitive.asString.lowercase()
                text == "true" || text == "1"
            }
            else -> null
        }
    }

}
