/*
 * Keeps the admin list of launch-screen configurations and the global launch-screen switch as
 * Compose state, and changes them through AdminAPIManager calls run in viewModelScope. loadAll
 * fetches the switch and one page of configs. Each change (toggle, soft or hard delete, create or
 * update) shows a NotificationManager message and then reloads, so the screen reflects what the
 * server returns. isLoading keeps a second load from starting while one is running.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.AdminLaunchConfigRequest
import com.dalrorel.ty.data.api.AdminLaunchUpdateRequest
import com.dalrorel.ty.data.api.LaunchConfig
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class LaunchManagerViewModel : ViewModel() {
    var items by mutableStateOf<List<LaunchConfig>>(emptyList())
        private set
    var total by mutableStateOf(0)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var launchScreenEnabled by mutableStateOf(true)
        private set

    /**
     * Only refresh writes page, and it sets it to 1, so every load requests the first page of 20.
     */
    private var page = 1
    private val size = 20

    fun loadAll() {
        // A call made while a load is running is dropped, not queued, so a refresh started during
        // a load gets the result of the load already in progress.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            runCatching {
                val enabled = AdminAPIManager.getLaunchScreenEnabled()
                val listResp = AdminAPIManager.getLaunchConfigs(page, size)
                // State is assigned only after both requests succeed, so if either one fails the
                // previous switch value and list stay as they were.
                launchScreenEnabled = enabled
                items = listResp.data ?: emptyList()
                // When the server omits total, the count of returned items is used; for example, 7
                // items with a null total gives 7.
                total = listResp.total ?: items.size
            }.onFailure { err ->
                if (err is CancellationException) throw err
                NotificationManager.showError("加载失败", err.message ?: "请稍后重试")
            }
            // Reached after success and after any failure other than cancellation, which is
            // rethrown above.
            isLoading = false
        }
    }

    fun refresh() { page = 1; loadAll() }

    fun saveLaunchScreenEnabled(enabled: Boolean) {
        viewModelScope.launch {
            runCatching {
                val v = AdminAPIManager.setLaunchScreenEnabled(enabled)
                // Shows the value the server returns rather than the requested one.
                launchScreenEnabled = v
                NotificationManager.showSuccess(
                    if (v) "已更新" else "已更新",
                    if (v) "启动画面已启用" else "启动画面已禁用"
                )
            }.onFailure { err ->
                NotificationManager.showError("保存失败", err.message ?: "请稍后重试")
                // Reloading pulls the server's switch value back into launchScreenEnabled; if a
                // load is already running, this call returns at once.
                loadAll() // revert UI
            }
        }
    }

    fun disableItem(item: LaunchConfig) {
        // A config without an id is ignored silently, with no notice.
        val id = item.id ?: return
        viewModelScope.launch {
            runCatching {
                // soft = true disables the config, while deleteItem passes soft = false to delete
                // it.
                AdminAPIManager.deleteLaunchConfig(id, soft = true)
                NotificationManager.showSuccess("已禁用", "启动画面已禁用")
                refresh()
            }.onFailure { err ->
                NotificationManager.showError("操作失败", err.message ?: "请稍后重试")
            }
        }
    }

    fun deleteItem(item: LaunchConfig) {
        val id = item.id ?: return
        viewModelScope.launch {
            runCatching {
                AdminAPIManager.deleteLaunchConfig(id, soft = false)
                NotificationManager.showSuccess("已删除", "启动画面已删除")
                refresh()
            }.onFailure { err ->
                NotificationManager.showError("删除失败", err.message ?: "请稍后重试")
            }
        }
    }

    /** Create-or-update. Pass `editingId = null` to create. */
    fun saveItem(
        editingId: Int?,
        type: String,
        mediaUrl: String,
        coverUrl: String,
        priority: Int,
        enabled: Boolean,
        isAd: Boolean,
        skipSeconds: Int,
        autoEnterSeconds: Int,
        actionType: String,
        actionValue: String,
        isFixed: Boolean,
        startTime: String,
        endTime: String,
        onDone: () -> Unit,
    ) {
        viewModelScope.launch {
            runCatching {
                // Any type other than "image", such as "gif", is sent as "video".
                val mediaType = if (type == "image") "image" else "video"
                val urlTrim = mediaUrl.trim()
                // Thrown inside runCatching, so it appears as the save-failed notice with this
                // message and onDone is not called.
                if (urlTrim.isEmpty()) throw IllegalArgumentException("媒体 URL 不能为空")
                // Blank input is sent as null instead of an empty string.
                val coverTrim = coverUrl.trim().ifEmpty { null }
                val actionValTrim = actionValue.trim().ifEmpty { null }
                // Blank or non-numeric text becomes null; for example, " 1700 " gives 1700 and
                // "abc" gives null.
                val startInt = startTime.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
                val endInt = endTime.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()

                val enabledI = if (enabled) 1 else 0
                val isAdI = if (isAd) 1 else 0
                val isFixedI = if (isFixed) 1 else 0

                // A non-null editingId sends an update for that id; null creates a new config.
                if (editingId != null) {
                    // Negative second counts are sent as 0; for example, -3 becomes 0.
                    val req = AdminLaunchUpdateRequest(
                        id = editingId,
                        type = mediaType,
                        mediaUrl = urlTrim,
                        coverUrl = coverTrim,
                        priority = priority,
                        enabled = enabledI,
                        isAd = isAdI,
                        skipSeconds = skipSeconds.coerceAtLeast(0),
                        autoEnterSeconds = autoEnterSeconds.coerceAtLeast(0),
                        actionType = actionType,
                        actionValue = actionValTrim,
                        isFixed = isFixedI,
                        startTime = startInt,
                        endTime = endInt,
                    )
                    AdminAPIManager.updateLaunchConfig(req)
                    NotificationManager.showSuccess("更新成功", "启动画面已更新")
                } else {
                    val req = AdminLaunchConfigRequest(
                        type = mediaType,
                        mediaUrl = urlTrim,
                        coverUrl = coverTrim,
                        priority = priority,
                        enabled = enabledI,
                        isAd = isAdI,
                        skipSeconds = skipSeconds.coerceAtLeast(0),
                        autoEnterSeconds = autoEnterSeconds.coerceAtLeast(0),
                        actionType = actionType,
                        actionValue = actionValTrim,
                        isFixed = isFixedI,
                        startTime = startInt,
                        endTime = endInt,
                    )
                    AdminAPIManager.createLaunchConfig(req)
                    NotificationManager.showSuccess("创建成功", "启动画面已新增")
                }
                refresh()
                // Runs once the reload has been started, not after it finishes, because loadAll
                // launches its own coroutine.
                onDone()
            }.onFailure { err ->
                NotificationManager.showError("保存失败", err.message ?: "请稍后重试")
            }
        }
    }
}
