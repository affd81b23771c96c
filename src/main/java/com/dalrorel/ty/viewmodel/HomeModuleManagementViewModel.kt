/*
 * Admin-side state holder for the home page modules: four visibility flags, the vehicle tool list
 * and the banner list, all Compose state with private setters, so screens read them and only this
 * class writes them. loadAll fills everything from the display config service and AdminAPIManager.
 * Each edit launches a coroutine in viewModelScope, calls the API, then refetches the affected
 * list (or patches the flags locally) and reports the result through NotificationManager. Errors
 * are caught inside each coroutine and shown as an error notification using the exception message,
 * or a fallback text when that is null.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.HomeModuleApiService
import com.dalrorel.ty.data.api.VehicleControlBanner
import com.dalrorel.ty.data.api.VehicleControlBannerSaveRequest
import com.dalrorel.ty.data.api.VehicleToolRecommendation
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch

/**
 * 首页模块管理ViewModel（管理端）
 */
class HomeModuleManagementViewModel : ViewModel() {

    /**
     * Only the display config is read through this service; tool and banner calls all go through
     * AdminAPIManager.
     */
    private val homeModuleApi: HomeModuleApiService = DalrorelApplication.homeModuleApiService

    /**
     * Set and cleared only by loadAll, where it stops overlapping loads; edit methods neither
     * check nor set it.
     */
    var isLoading by mutableStateOf(false)
        private set

    var tools by mutableStateOf<List<VehicleToolRecommendation>>(emptyList())
        private set
    var banners by mutableStateOf<List<VehicleControlBanner>>(emptyList())
        private set
    /**
     * All four flags start as true, so every module counts as shown until a config response says
     * otherwise.
     */
    var showNearbyUsers by mutableStateOf(true)
        private set
    var showRecommendedTrips by mutableStateOf(true)
        private set
    var showGroupRecommend by mutableStateOf(true)
        private set
    var showVehicleTools by mutableStateOf(true)
        private set

    /**
     * 加载所有数据
     */
    fun loadAll() {
        // A second call while a load is in flight returns at once; the flag is set before launch,
        // so the guard holds even before the coroutine starts running.
        if (isLoading) return
        isLoading = true

        viewModelScope.launch {
            try {
                // 加载显示配置
                val configResponse = homeModuleApi.getHomeModuleDisplayConfig()
                // If the response is unsuccessful or has null data, the flags keep their current
                // values and loading still goes on to tools and banners.
                if (configResponse.isSuccess && configResponse.data != null) {
                    val config = configResponse.data
                    showRecommendedTrips = config.recommendedTripsEnabled
                    showNearbyUsers = config.nearbyUsersEnabled
                    showGroupRecommend = config.groupRecommendEnabled
                    showVehicleTools = config.vehicleToolsEnabled
                }

                // 加载工具列表
                tools = AdminAPIManager.getVehicleTools()

                // 加载横幅列表
                banners = AdminAPIManager.getVehicleControlBanners()
            } catch (e: Throwable) {
                // Any failure in the three steps lands here, and earlier steps keep their results;
                // for example, if the banner fetch throws, the flags and tools are already
                // updated.
                NotificationManager.showError("加载失败", e.message ?: "网络错误")
            } finally {
                // Cleared in finally so loadAll can run again after either success or failure.
                isLoading = false
            }
        }
    }

    /**
     * 更新显示配置
     */
    fun updateDisplayConfig(
        recommendedTrips: Boolean? = null,
        nearbyUsers: Boolean? = null,
        groupRecommend: Boolean? = null,
        vehicleTools: Boolean? = null
    ) {
        viewModelScope.launch {
            try {
                // Null arguments are passed to the server as null, and locally mean "leave
                // unchanged". For example, updateDisplayConfig(nearbyUsers = false) afterwards
                // changes showNearbyUsers alone, and only if this call returns without throwing.
                AdminAPIManager.updateHomeModuleDisplayConfig(
                    recommendedTrips = recommendedTrips,
                    nearbyUsers = nearbyUsers,
                    groupRecommend = groupRecommend,
                    vehicleTools = vehicleTools
                )
                // 更新本地状态
                recommendedTrips?.let { showRecommendedTrips = it }
                nearbyUsers?.let { showNearbyUsers = it }
                groupRecommend?.let { showGroupRecommend = it }
                vehicleTools?.let { showVehicleTools = it }
            } catch (e: Throwable) {
                NotificationManager.showError("更新失败", e.message ?: "网络错误")
            }
        }
    }

    /**
     * 添加工具
     */
    fun addTool(
        toolName: String,
        toolIcon: String?,
        toolIconAndroid: String?,
        toolDescription: String?,
        actionType: String,
        actionValue: String?,
        actionValueAndroid: String?,
        priority: Int,
        badgeText: String?
    ) {
        viewModelScope.launch {
            try {
                // Tools added from this screen always get the category "custom".
                AdminAPIManager.addVehicleTool(
                    category = "custom",
                    toolName = toolName,
                    toolIcon = toolIcon,
                    toolIconAndroid = toolIconAndroid,
                    toolDescription = toolDescription,
                    actionType = actionType,
                    actionValue = actionValue,
                    actionValueAndroid = actionValueAndroid,
                    priority = priority,
                    badgeText = badgeText
                )
                // 重新加载列表
                tools = AdminAPIManager.getVehicleTools()
                // The success notice needs both the add and the refetch to finish; if the refetch
                // throws, the error notice is shown even though the add call already returned.
                NotificationManager.showSuccess("添加成功", "车辆工具已添加")
            } catch (e: Throwable) {
                NotificationManager.showError("添加失败", e.message ?: "网络错误")
            }
        }
    }

    /**
     * 更新工具
     */
    fun updateTool(
        id: Int,
        toolName: String?,
        toolIcon: String?,
        toolIconAndroid: String?,
        toolDescription: String?,
        actionType: String?,
        actionValue: String?,
        actionValueAndroid: String?,
        priority: Int,
        badgeText: String?
    ) {
        viewModelScope.launch {
            try {
                // isActive is always sent as null, while priority is non-null here and so is
                // always passed.
                AdminAPIManager.updateVehicleTool(
                    id = id,
                    toolName = toolName,
                    toolIcon = toolIcon,
                    toolIconAndroid = toolIconAndroid,
                    toolDescription = toolDescription,
                    actionType = actionType,
                    actionValue = actionValue,
                    actionValueAndroid = actionValueAndroid,
                    priority = priority,
                    isActive = null,
                    badgeText = badgeText
                )
                // 重新加载列表
                tools = AdminAPIManager.getVehicleTools()
                NotificationManager.showSuccess("更新成功", "车辆工具已更新")
            } catch (e: Throwable) {
                NotificationManager.showError("更新失败", e.message ?: "网络错误")
            }
        }
    }

    /**
     * 删除工具
     */
    fun deleteTool(id: Int) {
        viewModelScope.launch {
            try {
                AdminAPIManager.deleteVehicleTool(id)
                // 重新加载列表
                tools = AdminAPIManager.getVehicleTools()
                // Same order as adding: delete, refetch the list, then notify, with one catch
                // covering both calls.
                NotificationManager.showSuccess("删除成功", "车辆工具已删除")
            } catch (e: Throwable) {
                NotificationManager.showError("删除失败", e.message ?: "网络错误")
            }
        }
    }

    /**
     * 保存爱车模块（新增或编辑）
     */
    fun saveBanner(request: VehicleControlBannerSaveRequest, onSuccess: (() -> Unit)? = null) {
        viewModelScope.launch {
            // runCatching wraps the save and the refetch, so a failure in either goes to onFailure
            // and skips onSuccess.
            runCatching {
                AdminAPIManager.saveVehicleControlBanner(request)
                // 重新加载列表
                banners = AdminAPIManager.getVehicleControlBanners()
            }.onSuccess {
                NotificationManager.showSuccess("保存成功", "爱车横幅已更新")
                // The caller's callback runs only after both calls succeeded, and after the
                // success notification.
                onSuccess?.invoke()
            }.onFailure { e ->
                NotificationManager.showError("保存失败", e.message ?: "网络错误")
            }
        }
    }

    /**
     * 删除爱车模块
     */
    fun deleteBanner(id: Int) {
        viewModelScope.launch {
            runCatching {
                AdminAPIManager.deleteVehicleControlBanner(id)
                // 重新加载列表
                banners = AdminAPIManager.getVehicleControlBanners()
            }.onSuccess {
                // Shown only when the delete and the banner refetch both completed without
                // throwing.
                NotificationManager.showSuccess("删除成功", "爱车横幅已删除")
            }.onFailure { e ->
                NotificationManager.showError("删除失败", e.message ?: "网络错误")
            }
        }
    }
}
