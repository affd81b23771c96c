/*
 * Loads vehicle tool recommendations for the home screen into Compose state that the UI observes.
 * loadTools runs at most one request at a time on viewModelScope, with isLoading as the guard. On
 * success, tools is replaced only when the response reports success. isLoading is cleared whether
 * the request succeeds or fails.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.HomeModuleApiService
import com.dalrorel.ty.data.api.VehicleToolRecommendation
import kotlinx.coroutines.launch

/** 首页车辆工具数据加载。 */
class VehicleToolsModuleViewModel : ViewModel() {

    private val apiService = DalrorelApplication.homeModuleApiService

    var tools by mutableStateOf<List<VehicleToolRecommendation>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    fun loadTools() {
        // A call made while a request is still running is ignored.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            runCatching { apiService.getVehicleTools() }
                .onSuccess { resp ->
                    Log.d(
                        "HomeModulesVM",
                        "车辆工具响应 status=${resp.code} msg=${resp.message} count=${resp.data?.size ?: 0}",
                    )
                    // A failed status keeps the previous list, and null data becomes an empty
                    // list.
                    if (resp.isSuccess) tools = resp.data ?: emptyList()
                    isLoading = false
                }
                .onFailure { e ->
                    Log.e("HomeModulesVM", "车辆工具加载失败: ${e.message}", e)
                    isLoading = false
                }
        }
    }
}
