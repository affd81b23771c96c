/*
 * Holds the form state for a batch message to nearby users, fetches a preview of matching
 * recipients, and creates and then starts the send task. Distance and max-count edits both go
 * through loadPreview. loadPreview cancels the running preview job, waits for it to end, can wait
 * 500 ms to debounce, and then runs performLoadPreview. The targetUserIds from the last good
 * preview are what createTask sends. errorMessage and shouldClose are signals that the UI resets
 * through clearError and markCloseHandled, while isLoadingPreview and isCreating stop overlapping
 * requests.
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
import com.dalrorel.ty.data.api.PreviewUser
import com.dalrorel.ty.utils.NotificationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatchMessageCreateViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    private val gson = Gson()
    private val tag = "BATCH_MSG_CREATE"

    var content by mutableStateOf("")
        private set
    var distanceRange by mutableStateOf(5000)
        private set
    /**
     * Kept as raw text. It is parsed with trim().toIntOrNull(), so " 20 " gives 20, while "" or
     * "abc" gives null and no max count is sent.
     */
    var maxCountText by mutableStateOf("")
        private set
    var batchSize by mutableStateOf(10)
        private set
    var batchInterval by mutableStateOf(5)
        private set

    var previewUsers by mutableStateOf<List<PreviewUser>>(emptyList())
        private set
    var totalCount by mutableStateOf(0)
        private set
    var limitedCount by mutableStateOf(0)
        private set
    var targetUserIds by mutableStateOf<List<Long>>(emptyList())
        private set
    var dailyLimit by mutableStateOf(0)
        private set
    var todayCount by mutableStateOf(0)
        private set
    var canCreateByLimit by mutableStateOf(true)
        private set

    var isLoadingPreview by mutableStateOf(false)
        private set
    var isCreating by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var shouldClose by mutableStateOf(false)
        private set

    /**
     * Only the newest preview coroutine is kept here. loadPreview replaces it, and the reset
     * function cancels it.
     */
    private var previewJob: Job? = null

    /**
     * Cancels any pending preview and resets only the preview fields. Content, batch settings and
     * the daily-limit fields stay as they are, and no new preview is started.
     */
    fun initializePreviewDefaultsOnOpen() {
        previewJob?.cancel()
        distanceRange = 5000
        maxCountText = ""
        previewUsers = emptyList()
        totalCount = 0
        limitedCount = 0
        targetUserIds = emptyList()
    }

    fun updateContent(value: String) {
        content = value
    }

    fun updateDistanceRange(value: Int, debounce: Boolean = true) {
        distanceRange = value
        loadPreview(debounce)
    }

    fun updateMaxCount(value: String, debounce: Boolean = true) {
        maxCountText = value
        loadPreview(debounce)
    }

    fun updateBatchSize(value: Int) {
        batchSize = value
    }

    fun updateBatchInterval(value: Int) {
        batchInterval = value
    }

    /**
     * With debounce, typing quickly keeps cancelling the delayed job, so only the last value
     * queries the API.
     */
    fun loadPreview(debounce: Boolean = false) {
        val previousJob = previewJob
        previousJob?.cancel()
        if (debounce) {
            previewJob = viewModelScope.launch {
                // The join runs under NonCancellable so the old job's finally block has cleared
                // isLoadingPreview before this job checks it. This holds even if this job is
                // cancelled while it waits.
                withContext(NonCancellable) { previousJob?.join() }
                // Wait for input to settle before querying
                delay(500)
                performLoadPreview()
            }
            return
        }
        previewJob = viewModelScope.launch {
            withContext(NonCancellable) { previousJob?.join() }
            // Stops here if this job was cancelled during the join. The debounce branch gets the
            // same effect from delay, which throws on cancellation.
            ensureActive()
            performLoadPreview()
        }
    }

    fun clearError() {
        errorMessage = null
    }

    fun markCloseHandled() {
        shouldClose = false
    }

    private suspend fun performLoadPreview() {
        // Guards against overlapping loads. A new preview waits for the cancelled job before it
        // gets here, so the flag from that job is already cleared.
        if (isLoadingPreview) return
        isLoadingPreview = true
        errorMessage = null
        try {
            val maxCount = maxCountText.trim().toIntOrNull()
            Log.d(tag, "preview start distanceRange=$distanceRange maxCount=$maxCount")
            val response = apiService.previewBatchMessageUsers(distanceRange = distanceRange, maxCount = maxCount)
            val data = response.data
            Log.d(tag, "preview response code=${response.code} success=${response.isSuccess} message=${response.message} hasData=${data != null}")
            // The limit fields are stored before the checks below, so the UI shows the quota even
            // when creation is refused.
            if (response.isSuccess && data != null) {
                dailyLimit = data.dailyLimit
                todayCount = data.todayCount
                canCreateByLimit = data.canCreate
                Log.d(tag, "preview parsed total=${data.totalCount} limited=${data.limitedCount} users=${data.users.size} targetIds=${data.targetUserIds.size} firstUid=${data.users.firstOrNull()?.uid}")
                // Refuses and asks the screen to close, returning before the preview lists change,
                // so they keep their earlier values.
                if (data.dailyLimit == 0) {
                    errorMessage = "批量群发功能仅限商家、VIP用户和管理员使用"
                    shouldClose = true
                    return
                }
                if (!data.canCreate) {
                    // For example, with dailyLimit 3 and todayCount 3, the message shows both
                    // numbers.
                    errorMessage = "每天只能创建${data.dailyLimit}次，您今天已使用${data.todayCount}次"
                    shouldClose = true
                    return
                }
                previewUsers = data.users
                totalCount = data.totalCount
                limitedCount = data.limitedCount
                targetUserIds = data.targetUserIds
            } else {
                // A blank server message falls back to default text. The lists are emptied, so
                // createTask would then send an empty target list.
                errorMessage = response.message.ifBlank { "无法获取附近数据" }
                Log.w(tag, "preview failed message=$errorMessage")
                previewUsers = emptyList()
                totalCount = 0
                limitedCount = 0
                targetUserIds = emptyList()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that the coroutine really stops. Other exceptions leave
            // the previous preview lists in place.
            if (e is CancellationException) throw e
            val maxCount = maxCountText.trim().toIntOrNull()
            Log.e(tag, "preview exception distanceRange=$distanceRange maxCount=$maxCount message=${e.message}", e)
            errorMessage = e.message ?: "加载失败"
        } finally {
            isLoadingPreview = false
        }
    }

    /**
     * A suspend function that the caller runs in its own scope. It returns the new task id, or
     * null on failure or when a create is already running.
     */
    suspend fun createTask(): Int? {
        if (isCreating) return null
        isCreating = true
        try {
            val maxCount = maxCountText.trim().toIntOrNull()
            // Serialized as a JSON array, for example [12,34], and sent as one string parameter.
            val targetJson = gson.toJson(targetUserIds)
            Log.d(tag, "createTask start distanceRange=$distanceRange maxCount=$maxCount batchSize=$batchSize batchInterval=$batchInterval targetCount=${targetUserIds.size} firstTarget=${targetUserIds.firstOrNull()}")
            val response = apiService.createBatchMessageTask(
                content = content,
                mediaUrl = null,
                mediaType = 1,
                distanceRange = distanceRange,
                maxCount = maxCount,
                batchSize = batchSize,
                batchIntervalMinutes = batchInterval,
                targetUserIds = targetJson
            )
            val data = response.data
            // Missing data maps to 0, so a success reply without a positive id counts as failure.
            val taskId = data?.taskId ?: 0
            if (response.isSuccess && taskId > 0) {
                Log.d(tag, "createTask success taskId=$taskId, start task")
                // The start call's response is not read. If it throws, the catch below shows an
                // error and returns null.
                apiService.startBatchMessageTask(taskId)
                return taskId
            }
            Log.w(tag, "createTask failed code=${response.code} message=${response.message} taskId=$taskId")
            NotificationManager.showError(
                "创建失败",
                response.message.ifBlank { "请稍后重试" }
            )
            return null
        } catch (e: Exception) {
            Log.e(tag, "createTask exception: ${e.message}", e)
            NotificationManager.showError(
                "创建失败",
                e.message ?: "请稍后重试"
            )
            return null
        } finally {
            // Runs on every path, so a later call to createTask can proceed.
            isCreating = false
        }
    }
}
