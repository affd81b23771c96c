package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.SystemNotificationFilter
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.SystemNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the paged system-notification list for one filter, plus its unread count, and exposes both
 * as read-only flows.
 */
class SystemNotificationViewModel : ViewModel() {
    private val apiService: ApiService = DalrorelApplication.apiService

    private val _notifications = MutableStateFlow<List<SystemNotification>>(emptyList())
    val notifications: StateFlow<List<SystemNotification>> = _notifications.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    private var currentPage = 1
    private val pageSize = 20
    private var currentFilter = SystemNotificationFilter.ALL

    fun loadNotifications(filter: SystemNotificationFilter = currentFilter, resetPage: Boolean = false) {
        if (_isLoading.value) return

        viewModelScope.launch {
            // Switching filter discards the current list and restarts from page 1, so pages from
            // two filters are never mixed.
            if (filter != currentFilter) {
                currentFilter = filter
                currentPage = 1
                _hasMore.value = true
                _notifications.value = emptyList()
            }

            if (resetPage) {
                currentPage = 1
                _hasMore.value = true
            }

            // Once the server reports no more pages, further calls do nothing until a reset.
            if (!_hasMore.value) return@launch

            _isLoading.value = true
            try {
                val response = apiService.getSystemNotifications(
                    page = currentPage,
                    size = pageSize,
                    readStatus = 0,
                    notificationType = currentFilter.notificationTypeParameter
                )
                if (response.isSuccess && response.data != null) {
                    val newNotifications = response.data!!.data
                    // Page 1 replaces the list; later pages append to it.
                    _notifications.value = if (currentPage == 1) {
                        newNotifications
                    } else {
                        _notifications.value + newNotifications
                    }
                    _hasMore.value = response.data!!.hasMore
                    // The page advances only when more data exists, so the last page is never
                    // requested twice.
                    if (_hasMore.value) {
                        currentPage += 1
                    }
                } else {
                    // A failed or empty response stops paging; only a filter change or resetPage
                    // re-enables loading.
                    _hasMore.value = false
                }
            } catch (e: Exception) {
                // A thrown error also stops paging, so repeated calls will not retry until the
                // page is reset.
                _hasMore.value = false
            } finally {
                // Cleared in finally so an exception cannot leave loading stuck and block every
                // later call.
                _isLoading.value = false
            }
            // The count is refreshed after every attempt, including failed ones.
            loadUnreadCount(currentFilter)
        }
    }

    fun loadUnreadCount(filter: SystemNotificationFilter = currentFilter) {
        viewModelScope.launch {
            try {
                // For ALL a dedicated count endpoint is used; other filters take the total from a
                // one-item page of that type.
                if (filter == SystemNotificationFilter.ALL) {
                    val response = apiService.getSystemNotificationUnreadCount()
                    if (response.isSuccess && response.data != null) {
                        _unreadCount.value = response.data!!.count
                    }
                } else {
                    val response = apiService.getSystemNotifications(
                        page = 1,
                        size = 1,
                        readStatus = 1,
                        notificationType = filter.notificationTypeParameter
                    )
                    if (response.isSuccess && response.data != null) {
                        _unreadCount.value = response.data!!.total
                    }
                }
            } catch (e: Exception) {
                // 忽略计数错误
            }
        }
    }

    fun markAsRead(notificationId: Long) {
        viewModelScope.launch {
            try {
                apiService.markSystemNotificationRead(notificationId)
                // The local copy is updated whenever the call does not throw; the response itself
                // is not inspected.
                _notifications.value = _notifications.value.map {
                    if (it.id == notificationId) it.copy(readStatus = 1) else it
                }
            } catch (e: Exception) {
                // 忽略错误
            }
            // Runs even when marking failed, so the count reflects the server's state.
            loadUnreadCount(currentFilter)
        }
    }

    fun markAllAsRead(onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.markAllSystemNotificationsRead()
                if (response.isSuccess) {
                    _notifications.value = _notifications.value.map { it.copy(readStatus = 1) }
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "标记失败")
            } finally {
                // In finally, so the count is refreshed after success, a server error or an
                // exception.
                loadUnreadCount(currentFilter)
            }
        }
    }

    fun deleteNotification(notificationId: Long, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = apiService.deleteSystemNotification(notificationId)
                if (response.isSuccess) {
                    // The item is removed locally only after the server confirms the delete.
                    _notifications.value = _notifications.value.filter { it.id != notificationId }
                    onSuccess()
                } else {
                    onError(response.message)
                }
            } catch (e: Exception) {
                onError(e.message ?: "删除失败")
            } finally {
                loadUnreadCount(currentFilter)
            }
        }
    }
}
