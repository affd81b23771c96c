/*
 * Fetches one batch-message task's status from the API into a StateFlow for observers, and sends
 * control actions for that task. controlTask sends an action, then calls loadTask to refresh the
 * status. Failures and exceptions are only logged, so the last loaded task stays visible.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.BatchMessageTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 群发任务页 ViewModel：拉取任务状态并支持对任务执行控制操作。
 * Log 前缀：BATCH_MSG_SENDING
 */
class BatchMessageSendingViewModel : ViewModel() {

    private val apiService: ApiService = DalrorelApplication.apiService
    companion object {
        private const val TAG = "BATCH_MSG_SENDING"
    }
    private val _task = MutableStateFlow<BatchMessageTask?>(null)
    val task: StateFlow<BatchMessageTask?> = _task.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun loadTask(taskId: Int) {
        // While a load is in progress, further calls return at once and are dropped, not queued.
        // This includes the refresh that controlTask triggers.
        if (_isLoading.value) return
        _isLoading.value = true
        viewModelScope.launch {
            try {
                Log.d(TAG, "loadTask start taskId=$taskId")
                val response = apiService.getBatchMessageStatus(taskId)
                if (response.isSuccess && response.data != null) {
                    // The task is replaced only on a successful response with data, so a failed
                    // load keeps the previous value.
                    _task.value = response.data
                    Log.d(
                        TAG,
                        "loadTask success status=${response.data?.status} sent=${response.data?.sentCount} total=${response.data?.totalCount}"
                    )
                } else {
                    Log.w(TAG, "loadTask failed code=${response.code} message=${response.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadTask exception: ${e.message}", e)
            } finally {
                // Reset in finally so an exception cannot leave loading stuck at true.
                _isLoading.value = false
            }
        }
    }

    fun controlTask(taskId: Int, action: String, onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            try {
                Log.d(TAG, "controlTask start taskId=$taskId action=$action")
                // The reply is not checked, so any call that does not throw leads to the refresh.
                apiService.controlBatchMessageTask(taskId, action)
                loadTask(taskId)
                // onDone runs as soon as loadTask starts its coroutine, before the refreshed task
                // arrives. It is skipped if the control call throws.
                onDone?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "controlTask exception: ${e.message}", e)
            }
        }
    }
}
