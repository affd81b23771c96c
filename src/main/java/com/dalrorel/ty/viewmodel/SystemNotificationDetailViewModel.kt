/*
 * Loads one system notification article detail and exposes it, a loading flag and an error text as
 * read-only state flows for a screen to observe. load() skips calls while a fetch runs and repeat
 * calls for ids already shown. On success it records the ids and reports an open. trackClick()
 * reports clicks separately and never changes any of the state.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.SystemNotificationArticleDetail
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SystemNotificationDetailViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService

    private val _detail = MutableStateFlow<SystemNotificationArticleDetail?>(null)
    val detail: StateFlow<SystemNotificationArticleDetail?> = _detail.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Ids of the detail now held in _detail; they start at -1 so they match no call until a
     * successful load sets them.
     */
    private var loadedNotificationId: Long = -1L
    private var loadedCampaignId: Long = -1L

    fun load(notificationId: Long = 0L, campaignId: Long = 0L, force: Boolean = false) {
        // A call made while a fetch runs is dropped, not queued, even with other ids or force set.
        if (_isLoading.value) return
        // Example: load(5) twice returns early the second time; load(5, force = true) fetches
        // again.
        if (!force && _detail.value != null && loadedNotificationId == notificationId && loadedCampaignId == campaignId) return

        // Set before launch so that a call arriving before the coroutine starts is already
        // rejected by the guard above.
        _isLoading.value = true
        _errorMessage.value = null

        viewModelScope.launch {
            try {
                // Ids of zero or below are sent as null, so load(campaignId = 7) sends only the
                // campaign id.
                val response = apiService.getSystemNotificationDetail(
                    notificationId = if (notificationId > 0L) notificationId else null,
                    campaignId = if (campaignId > 0L) campaignId else null
                )
                if (response.isSuccess && response.data != null) {
                    _detail.value = response.data
                    // The ids are stored only on success, so an identical call after a failure
                    // fetches again.
                    loadedNotificationId = notificationId
                    loadedCampaignId = campaignId
                    // Open tracking is fire-and-forget; a failure here leaves the detail just
                    // shown in place and never reaches errorMessage.
                    runCatching {
                        apiService.trackSystemNotificationOpen(
                            notificationId = if (notificationId > 0L) notificationId else null,
                            campaignId = if (campaignId > 0L) campaignId else null
                        )
                    }
                } else {
                    // The old article is cleared so it is never shown beside an error.
                    _detail.value = null
                    _errorMessage.value = response.message.ifBlank { "获取详情失败" }
                }
            } catch (e: Exception) {
                _detail.value = null
                _errorMessage.value = e.message ?: "获取详情失败"
            } finally {
                // This runs after success, failure or exception, so the guard in load() is always
                // released.
                _isLoading.value = false
            }
        }
    }

    /**
     * Only notificationId and targetId are dropped to null when zero or below; campaignId is sent
     * as given, and any failure is swallowed.
     */
    fun trackClick(notificationId: Long = 0L, campaignId: Long, targetType: String, targetId: Long? = null) {
        viewModelScope.launch {
            runCatching {
                apiService.trackSystemNotificationClick(
                    notificationId = if (notificationId > 0L) notificationId else null,
                    campaignId = campaignId,
                    targetType = targetType,
                    targetId = targetId?.takeIf { it > 0L }
                )
            }
        }
    }
}
