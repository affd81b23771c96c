/*
 * Shows one batch task card in a lazy list and routes its click by status; when the card sits
 * within the last three loaded tasks and more pages remain, it asks the view model for the next
 * page.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.dalrorel.ty.data.api.BatchMessageTask
import com.dalrorel.ty.viewmodel.BatchMessageHistoryViewModel

/** 任务卡片项 + 滚动到底自动加载 */
@Composable
private fun LazyItemScope.BatchTaskItem(
    index: Int,
    items: List<Any>,
    onOpenSending: (Int) -> Unit,
    onOpenDetail: (Int) -> Unit,
    vm: BatchMessageHistoryViewModel,
    hasMore: androidx.compose.runtime.State<Boolean>,
    tasks: androidx.compose.runtime.State<List<BatchMessageTask>>,
    isLoading: androidx.compose.runtime.State<Boolean>
) {
    // Assumes the element at this index is a BatchMessageTask; any other type throws here.
    val task = items[index] as BatchMessageTask
    BatchTaskCard(task = task, onClick = {
        if (task.status == "sending" || task.status == "paused") {
            onOpenSending(task.id)
        } else {
            onOpenDetail(task.id)
        }
    })

    // 滚动到底部 → 自动加载下一页
    if (hasMore.value && index >= tasks.value.size - 3 && !isLoading.value) {
        // Keyed on task.id, so recomposing the same card does not relaunch the load; with 20
        // loaded tasks, indexes 17 to 19 qualify.
        LaunchedEffect(task.id) { vm.loadMore() }
    }
}
