/*
 * Loads vehicle-control banners from the home module API into Compose state and logs each response
 * and failure. loadBanners skips the call once a successful load has happened unless force is
 * true, and it also skips the call while a request is running.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.VehicleControlBanner
import kotlinx.coroutines.launch

class VehicleControlBannerModuleViewModel : ViewModel() {
    private val apiService = DalrorelApplication.homeModuleApiService

    var banners by mutableStateOf<List<VehicleControlBanner>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    private var hasLoaded = false

    fun loadBanners(force: Boolean = false) {
        if (!force && hasLoaded) return
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            runCatching {
                apiService.getVehicleControlBanners()
            }.onSuccess { response ->
                Log.d(
                    "HomeModulesVM",
                    "爱车横幅响应 status=${response.code} msg=${response.message} count=${response.data?.size ?: 0}"
                )
                if (response.isSuccess) {
                    banners = response.data ?: emptyList()
                    // Only a successful response marks the data as loaded; a failure or error
                    // status keeps the old banners and lets the next call retry.
                    hasLoaded = true
                }
            }.onFailure { error ->
                Log.e("HomeModulesVM", "爱车横幅加载失败: ${error.message}", error)
            }
            // Cleared after both outcomes so later calls are not blocked.
            isLoading = false
        }
    }
}
