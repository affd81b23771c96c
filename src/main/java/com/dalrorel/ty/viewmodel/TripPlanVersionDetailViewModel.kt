/*
 * Loads one trip plan version by id and restores a version, exposing the loaded detail and two
 * busy flags as read-only StateFlows. Each operation has its own flag, set before its coroutine
 * starts and cleared in finally. A load and a restore can run together, but a second call of the
 * same kind is dropped while the first runs. Failures raise a warning notification instead of
 * throwing.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.api.TripPlanDetail
import com.dalrorel.ty.data.api.TripPlanVersionDetail
import com.dalrorel.ty.utils.NotificationManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TripPlanVersionDetailViewModel : ViewModel() {

    private val apiService = DalrorelApplication.apiService

    /**
     * Null until the first successful load; a failed load leaves the previous detail in place.
     */
    private val _detail = MutableStateFlow<TripPlanVersionDetail?>(null)
    val detail: StateFlow<TripPlanVersionDetail?> = _detail.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRestoring = MutableStateFlow(false)
    val isRestoring: StateFlow<Boolean> = _isRestoring.asStateFlow()

    private var activeJob: Job? = null

    fun load(versionId: Long) {
        // Non-positive ids are ignored, as is any call made while the flag is still true.
        if (versionId <= 0 || _isLoading.value) return
        _isLoading.value = true
        activeJob?.cancel()
        activeJob = viewModelScope.launch {
            try {
                val response = apiService.getTripVersionDetail(versionId)
                val data = response.data
                // A success flag with null data counts as a failure; a blank server message falls
                // back to the generic retry text.
                if (response.isSuccess && data != null) {
                    _detail.value = data
                } else {
                    NotificationManager.showWarning(
                        title = "加载版本失败",
                        message = response.message?.takeIf { it.isNotBlank() } ?: "请稍后重试"
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the job or viewModelScope is not reported as a load
                // failure.
                throw e
            } catch (e: Exception) {
                NotificationManager.showWarning(
                    title = "加载版本失败",
                    message = e.message ?: "请稍后重试"
                )
            } finally {
                // Runs on success, failure and cancellation alike, so the flag cannot stay stuck
                // true.
                _isLoading.value = false
            }
        }
    }

    /** 恢复某版本，成功后通过回调把方案详情回传给调用方。 */
    fun restore(versionId: Long, onSuccess: (TripPlanDetail) -> Unit) {
        if (versionId <= 0 || _isRestoring.value) return
        _isRestoring.value = true
        viewModelScope.launch {
            try {
                val response = apiService.restoreTripVersion(versionId)
                val data = response.data
                if (response.isSuccess && data != null) {
                    // The restored plan is not stored here; only this callback receives it, and
                    // only on a successful response with data.
                    onSuccess(data)
                } else {
                    NotificationManager.showWarning(
                        title = "恢复版本失败",
                        message = response.message?.takeIf { it.isNotBlank() } ?: "请稍后重试"
                    )
                }
            } catch (e: Exception) {
                NotificationManager.showWarning(
                    title = "恢复版本失败",
                    message = e.message ?: "请稍后重试"
                )
            } finally {
                _isRestoring.value = false
            }
        }
    }
}
