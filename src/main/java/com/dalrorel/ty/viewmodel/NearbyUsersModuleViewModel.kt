/*
 * Loads nearby users from the home-module API and exposes them to Compose as observable state.
 * loadUsers turns the optional filter into JSON, calls the service on viewModelScope, and replaces
 * users only when the response reports success, so a failed response keeps the previous list.
 * isLoading blocks overlapping requests and is cleared after either outcome. hasLoadedOnce becomes
 * true after the first finished attempt, whether it succeeded or failed.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.FilterConfig
import com.dalrorel.ty.data.api.HomeModuleApiService
import com.dalrorel.ty.data.api.NearbyUser
import kotlinx.coroutines.launch

class NearbyUsersModuleViewModel : ViewModel() {
    private val apiService: HomeModuleApiService = DalrorelApplication.homeModuleApiService
    private val gson = Gson()

    var users by mutableStateOf<List<NearbyUser>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var hasLoadedOnce by mutableStateOf(false)
        private set

    fun loadUsers(filterConfig: FilterConfig?) {
        // A call made while a request is running is dropped, not queued, so its filter is never
        // sent.
        if (isLoading) return

        isLoading = true
        viewModelScope.launch {
            // A null filter passes null filterParams instead of serializing anything.
            val filterParams = filterConfig?.let { gson.toJson(it) }
            runCatching { apiService.getNearbyUsers(filterParams = filterParams) }
                .onSuccess { response ->
                    Log.d(
                        "HomeModulesVM",
                        "附近用户响应 status=${response.code} msg=${response.message} count=${response.data?.size ?: 0}"
                    )
                    if (response.isSuccess) {
                        users = response.data ?: emptyList()
                    }
                    hasLoadedOnce = true
                }
                .onFailure { error ->
                    Log.e("HomeModulesVM", "附近用户加载失败: ${error.message}", error)
                    hasLoadedOnce = true
                }
            // runCatching catches errors thrown by the call, so this runs after both success and
            // failure.
            isLoading = false
        }
    }
}
