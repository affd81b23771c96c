/*
 * Process-wide holder of which home page modules are visible, kept as Compose state so screens
 * recompose when the server config arrives. The first access to the object runs init, which starts
 * loadConfig on the object's own main-thread scope. Until that request succeeds, every module flag
 * stays true. A failed or unsuccessful response keeps the current flags. shouldShow maps a module
 * type to its flag.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.HomeModuleType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 首页各模块的显隐配置，首次访问时从服务端加载。
 */
object HomeModuleDisplaySettings {
    private val apiService = DalrorelApplication.homeModuleApiService
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later loadConfig calls
     * can still run. The shown code never cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var showRecommendedTrips by mutableStateOf(true)
        private set
    var showNearbyUsers by mutableStateOf(true)
        private set
    var showGroupRecommend by mutableStateOf(true)
        private set
    var showVehicleTools by mutableStateOf(true)
        private set

    var isLoading by mutableStateOf(false)
        private set

    init {
        loadConfig()
    }

    fun loadConfig() {
        // This guard stops a manual reload from overlapping the load started in init.
        if (isLoading) return
        isLoading = true
        Log.d("HomeModulesVM", "加载模块显示配置")
        scope.launch {
            runCatching { apiService.getHomeModuleDisplayConfig() }
                .onSuccess { resp ->
                    Log.d("HomeModulesVM", "显示配置响应 status=${resp.code} msg=${resp.message} data=${resp.data}")
                    // All four flags are replaced together, and only when the response succeeds
                    // with data. Otherwise the flags keep the values they had.
                    if (resp.isSuccess && resp.data != null) {
                        val cfg = resp.data
                        showRecommendedTrips = cfg.recommendedTripsEnabled
                        showNearbyUsers = cfg.nearbyUsersEnabled
                        showGroupRecommend = cfg.groupRecommendEnabled
                        showVehicleTools = cfg.vehicleToolsEnabled
                    }
                    isLoading = false
                }
                .onFailure {
                    Log.e("HomeModulesVM", "显示配置加载失败: ${it.message}", it)
                    isLoading = false
                }
        }
    }

    fun shouldShow(moduleType: HomeModuleType?): Boolean = when (moduleType) {
        HomeModuleType.RecommendedTrips -> showRecommendedTrips
        HomeModuleType.NearbyUsers -> showNearbyUsers
        HomeModuleType.GroupRecommend -> showGroupRecommend
        HomeModuleType.VehicleTools -> showVehicleTools
        // A module with no known type is hidden rather than shown by default.
        null -> false
    }
}
