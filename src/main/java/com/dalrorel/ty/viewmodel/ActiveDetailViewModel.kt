/*
 * Holds one activity's detail for a screen as read-only state flows. loadDetail fetches it through
 * the application's shared API service, reload fetches the last id again with force set, and
 * deleteCurrentActivity removes that same activity. currentActivityId, set only by loadDetail, is
 * the state all three share, so reload and delete do nothing useful until a load has run.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ActiveDetailResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ActiveDetailViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    private val _detail = MutableStateFlow<ActiveDetailResponse?>(null)
    val detail: StateFlow<ActiveDetailResponse?> = _detail.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting.asStateFlow()
    
    /**
     * Holds the last id passed to loadDetail; switching to a different id clears the old detail
     * and error before fetching.
     */
    private var currentActivityId: Long? = null

    fun loadDetail(activityId: Long, force: Boolean = false) {
        viewModelScope.launch {
            if (currentActivityId != activityId) {
                _detail.value = null
                _errorMessage.value = null
                currentActivityId = activityId
            }

            // A load already in flight makes this call return without fetching, even when force is
            // set or the id just changed.
            if (_isLoading.value) {
                return@launch
            }

            _isLoading.value = true
            _errorMessage.value = null

            try {
                // With force, the current time in milliseconds is sent as an extra argument, so
                // two forced requests made a millisecond apart carry different values.
                val cacheBuster = if (force) System.currentTimeMillis().toString() else null
                val response = apiService.getActiveDetail(activityId, cacheBuster)
                if (response.isSuccess && response.data != null) {
                    _detail.value = response.data
                } else {
                    // A blank or null server message falls back to the fixed load-failure text; a
                    // success response with null data also lands here.
                    _errorMessage.value = response.message?.ifBlank { "活动详情加载失败" } ?: "活动详情加载失败"
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message?.takeIf { it.isNotBlank() } ?: "活动详情加载失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun reload() {
        val activityId = currentActivityId ?: return
        loadDetail(activityId, force = true)
    }

    suspend fun deleteCurrentActivity(): Result<Unit> {
        // Without a loaded id this returns a failure without calling the service; the deleting
        // flag below is reset in finally whether the call succeeds, fails or throws.
        val activityId = currentActivityId ?: return Result.failure(IllegalStateException("活动不存在"))
        _isDeleting.value = true
        return try {
            val response = apiService.deleteTripActivity(activityId)
            if (response.isSuccess) {
                // Only detail is cleared; currentActivityId is kept, so a later reload would
                // request the deleted id again.
                _detail.value = null
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException(response.message?.ifBlank { "删除活动失败" } ?: "删除活动失败"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            _isDeleting.value = false
        }
    }
}
