/*
 * Backs an admin screen that lists, creates, edits, enables or disables, and deletes app version
 * update records through AdminAPIManager. The list, total, loading flag and platform filter are
 * Compose state that only this class writes, so the UI recomposes as they change. Each mutating
 * call runs in viewModelScope, reports its outcome through NotificationManager and, on success,
 * forces a reload from page 1.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.AdminVersionUpdate
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.launch

class AppVersionUpdateManagerViewModel : ViewModel() {
    var items by mutableStateOf<List<AdminVersionUpdate>>(emptyList())
        private set
    var total by mutableStateOf(0)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var selectedPlatform by mutableStateOf<String>("all")
        private set

    /**
     * Reset to 1 on forced loads and sent with size as the requested page.
     */
    private var page = 1
    private val size = 20

    fun loadAll(forceRefresh: Boolean = false) {
        // A call made while a load is in flight is dropped, not queued.
        if (isLoading) return
        if (forceRefresh) page = 1
        isLoading = true
        viewModelScope.launch {
            try {
                // "all" means no platform filter
                val platform = if (selectedPlatform == "all") null else selectedPlatform
                val resp = AdminAPIManager.getAppVersionUpdates(page, size, platform)
                // A null data list becomes empty, and a missing total falls back to the item
                // count, so 3 items with no total show 3.
                items = resp.data ?: emptyList()
                total = (resp.total ?: items.size)
            } catch (e: Throwable) {
                NotificationManager.showError("加载失败", e.message ?: "请稍后重试")
            }
            // Reached after both success and failure, so the loading flag is cleared either way.
            isLoading = false
        }
    }

    fun updatePlatform(platform: String) {
        selectedPlatform = platform
        loadAll(forceRefresh = true)
    }

    fun refresh() {
        loadAll(forceRefresh = true)
    }

    fun deleteItem(item: AdminVersionUpdate) {
        // Records without an id are ignored silently.
        val id = item.id ?: return
        viewModelScope.launch {
            try {
                AdminAPIManager.deleteAppVersionUpdate(id)
                NotificationManager.showSuccess("已删除", "版本记录已删除")
                refresh()
            } catch (e: Throwable) {
                NotificationManager.showError("删除失败", e.message ?: "请稍后重试")
            }
        }
    }

    fun toggleEnabled(item: AdminVersionUpdate) {
        val id = item.id ?: return
        viewModelScope.launch {
            try {
                // Only 1 flips to 0; 0, null or any other value becomes 1.
                val next = item.copy(isEnabled = if (item.isEnabled == 1) 0 else 1, id = id)
                AdminAPIManager.updateAppVersionUpdate(next)
                NotificationManager.showSuccess("更新成功", "启用状态已更新")
                refresh()
            } catch (e: Throwable) {
                NotificationManager.showError("更新失败", e.message ?: "请稍后重试")
            }
        }
    }

    fun saveItem(item: AdminVersionUpdate, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                // Thrown so the catch below shows the message and onDone is skipped.
                if (item.version.isBlank()) throw IllegalArgumentException("版本号不能为空")
                if (item.id == null) {
                    AdminAPIManager.createAppVersionUpdate(item)
                    NotificationManager.showSuccess("创建成功", "版本更新已新增")
                } else {
                    AdminAPIManager.updateAppVersionUpdate(item)
                    NotificationManager.showSuccess("更新成功", "版本更新已更新")
                }
                refresh()
                // Runs only after a successful save; refresh only starts the reload, so this can
                // run before the list updates.
                onDone()
            } catch (e: Throwable) {
                NotificationManager.showError("保存失败", e.message ?: "请稍后重试")
            }
        }
    }
}
