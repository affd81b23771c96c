/*
 * Holds the logged-in user's task list, ordered by each task's sort value, and lets callers
 * complete a task. loadTasks() fetches in viewModelScope. completeTask() is a suspend call that on
 * success starts a reload and returns the server's record. Failures are printed to stdout and
 * leave the current list as it was.
 */
package com.dalrorel.ty.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.api.TaskCompleteRecord
import com.dalrorel.ty.data.api.TaskInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TaskListViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService

    private val _tasks = MutableStateFlow<List<TaskInfo>>(emptyList())
    val tasks: StateFlow<List<TaskInfo>> = _tasks.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * 加载任务列表
     */
    fun loadTasks() {
        // When logged out or while a fetch is running, this returns at once and the list keeps its
        // previous value.
        if (!UserSession.isLoggedIn() || _isLoading.value) {
            return
        }

        viewModelScope.launch {
            try {
                _isLoading.value = true
                val response = apiService.getTaskList()
                // A null sort counts as 0 and ties keep server order, so sorts [3, null, 1] give
                // the order null, 1, 3.
                if (response.isSuccess && response.data != null) {
                    // 按 sort 字段排序
                    _tasks.value = response.data.sortedBy { it.sort ?: 0 }
                } else {
                    // On failure the list is not cleared, so the screen keeps showing the last
                    // good data.
                    println("❌ [TaskList] 任务列表加载失败: ${response.message}")
                }
            } catch (e: Exception) {
                println("❌ [TaskList] 任务列表加载异常: ${e.message}")
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 完成任务
     * @param taskId 任务ID
     * @param relatedId 关联ID（可选）
     * @param relatedType 关联类型（可选）
     */
    suspend fun completeTask(
        taskId: Int,
        relatedId: String? = null,
        relatedType: String? = null
    ): TaskCompleteRecord? {
        // Returns null on both an unsuccessful response and an exception, so a null result does
        // not tell the caller which one happened.
        return try {
            val response = apiService.completeTask(
                taskId = taskId,
                relatedId = relatedId,
                relatedType = relatedType
            )
            // The reload is launched, not awaited, so the record is returned before the refreshed
            // list arrives, and the reload is skipped if a fetch is already running.
            if (response.isSuccess && response.data != null) {
                // 完成任务后，重新加载任务列表
                loadTasks()
                response.data
            } else {
                println("❌ [TaskList] 任务完成失败: ${response.message}")
                null
            }
        } catch (e: Exception) {
            println("❌ [TaskList] 任务完成异常: ${e.message}")
            null
        }
    }
}
