/*
 * Holds Compose-observable state for viewing and editing one project's simplified-mode
 * configuration, and sends every change through AdminAPIManager. load fetches a project's config
 * into config. updateBaseEnabled, saveRule and deleteRule share the isSaving flag, so only one
 * write runs at a time. On success each write forces a reload of the current project and calls
 * SimplifiedModeSettings.loadConfig. Writes target whatever currentProjectCode holds when they
 * start, so select the project before writing.
 */
package com.dalrorel.ty.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.data.AdminAPIManager
import com.dalrorel.ty.data.api.SimplifiedModeProjectConfig
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.utils.SimplifiedModeProjectStore
import com.dalrorel.ty.utils.SimplifiedModeSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class SimplifiedModeManagerViewModel : ViewModel() {
    /**
     * Starts at the first stored project code, or at the normalized fixed default when the store
     * returns none.
     */
    var currentProjectCode by mutableStateOf<String>(
        SimplifiedModeProjectStore.load().firstOrNull()
            ?: SimplifiedModeProjectStore.normalizeProjectCode("OPPO")
    )
        private set

    /**
     * Null until the first successful load; a failed load leaves the previous config in place.
     */
    var config by mutableStateOf<SimplifiedModeProjectConfig?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var isSaving by mutableStateOf(false)
        private set

    fun load(projectCode: String = currentProjectCode, forceRefresh: Boolean = false) {
        // A code that normalizes to blank falls back the same way as currentProjectCode's initial
        // value.
        val normalizedProject = SimplifiedModeProjectStore.normalizeProjectCode(projectCode).ifBlank {
            SimplifiedModeProjectStore.load().firstOrNull()
                ?: SimplifiedModeProjectStore.normalizeProjectCode("OPPO")
        }

        // Skips only a repeat request for the project already loading; a different project or
        // forceRefresh starts another fetch even while one is in flight.
        if (isLoading && !forceRefresh && normalizedProject == currentProjectCode) return
        currentProjectCode = normalizedProject
        // Records the code in the project store on every load that gets past the guard.
        SimplifiedModeProjectStore.add(normalizedProject)

        isLoading = true
        viewModelScope.launch {
            runCatching {
                AdminAPIManager.getSimplifiedModeConfig(
                    projectCode = normalizedProject,
                    platform = "android",
                    appVersion = "2.8.2"
                )
            }.onSuccess {
                config = it
            }.onFailure {
                // Rethrown so that a cancelled scope does not show an error notification.
                if (it is CancellationException) throw it
                NotificationManager.showError("加载失败", it.message ?: "请稍后重试")
            }
            isLoading = false
        }
    }

    /**
     * Always bypasses the in-flight guard.
     */
    fun refresh() = load(currentProjectCode, forceRefresh = true)

    /**
     * Only changes the target code and does not fetch, so config keeps showing the previous
     * project until load runs.
     */
    fun setProjectCode(projectCode: String) {
        currentProjectCode = SimplifiedModeProjectStore.normalizeProjectCode(projectCode)
    }

    fun updateBaseEnabled(enabled: Boolean) {
        // A write requested while another is pending is dropped with no notification.
        if (isSaving) return
        isSaving = true
        viewModelScope.launch {
            runCatching {
                AdminAPIManager.setSimplifiedModeEnabled(enabled, currentProjectCode)
            }.onSuccess {
                NotificationManager.showSuccess("已更新", "基础开关已${if (enabled) "启用" else "关闭"}")
                // Forced so the reload runs even if a load for this project is already in
                // progress.
                load(currentProjectCode, forceRefresh = true)
                SimplifiedModeSettings.loadConfig()
            }.onFailure {
                NotificationManager.showError("更新失败", it.message ?: "请稍后重试")
            }
            isSaving = false
        }
    }

    fun saveRule(
        ruleId: Int? = null,
        platform: String,
        matchType: String,
        version: String,
        enabled: Boolean,
        note: String,
        onDone: () -> Unit = {}
    ) {
        // Checked before the isSaving guard, so a blank version shows an error even while a save
        // is pending; for example "  " trims to empty and returns.
        val normalizedVersion = version.trim()
        if (normalizedVersion.isBlank()) {
            NotificationManager.showError("保存失败", "版本号不能为空")
            return
        }
        if (isSaving) return
        isSaving = true
        viewModelScope.launch {
            runCatching {
                AdminAPIManager.saveSimplifiedModeRule(
                    projectCode = currentProjectCode,
                    ruleId = ruleId,
                    platform = platform,
                    matchType = matchType,
                    matchValue = normalizedVersion,
                    enabled = enabled,
                    note = note
                )
            }.onSuccess {
                NotificationManager.showSuccess("保存成功", "规则已更新")
                load(currentProjectCode, forceRefresh = true)
                SimplifiedModeSettings.loadConfig()
                // Runs only on success, after the reload has been started but before it finishes.
                onDone()
            }.onFailure {
                NotificationManager.showError("保存失败", it.message ?: "请稍后重试")
            }
            isSaving = false
        }
    }

    fun deleteRule(ruleId: Int) {
        if (isSaving) return
        isSaving = true
        viewModelScope.launch {
            runCatching {
                AdminAPIManager.deleteSimplifiedModeRule(currentProjectCode, ruleId)
            }.onSuccess {
                NotificationManager.showSuccess("已删除", "规则已移除")
                load(currentProjectCode, forceRefresh = true)
                SimplifiedModeSettings.loadConfig()
            }.onFailure {
                NotificationManager.showError("删除失败", it.message ?: "请稍后重试")
            }
            isSaving = false
        }
    }
}
