/*
 * Scrolls the message list to the pending target and highlights it, paging in older messages while
 * the target is missing. Each call does one of three things: it requests one more page, gives up
 * with a warning once five attempts pass or nothing more exists, or scrolls. Repeated calls as
 * sorted, hasMore and isLoading change drive the retries.
 */
package com.dalrorel.ty.ui.message

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.dalrorel.ty.utils.NotificationManager
import com.dalrorel.ty.viewmodel.ChatDetailViewModel
import com.dalrorel.ty.viewmodel.ChatMessageUi

internal suspend fun scrollToPendingTarget(
    sorted: List<ChatMessageUi>,
    viewModel: ChatDetailViewModel,
    listState: LazyListState,
    pendingScrollTargetId: MutableState<Long?>,
    scrollAttempts: MutableState<Int>,
    highlightSequence: MutableState<Int>,
    highlightedMessageId: MutableState<String?>,
    hasMore: Boolean,
    isLoading: Boolean
) {
    val targetId = pendingScrollTargetId.value ?: return
    val targetIndex = sorted.indexOfFirst { it.id == targetId.toString() }
    if (targetIndex < 0) {
        // Target not loaded yet: page in older messages, giving up after five attempts
        if (hasMore && !isLoading && scrollAttempts.value < 5) {
            scrollAttempts.value += 1
            viewModel.loadMore()
            return
        }
        // While a load is in flight with attempts left, nothing happens and the target stays
        // pending.
        if (scrollAttempts.value >= 5 || !hasMore) {
            NotificationManager.showWarning("未找到消息", "请上拉加载更多消息")
            scrollAttempts.value = 0
            pendingScrollTargetId.value = null
            viewModel.clearScrollRequest()
        }
        return
    }

    pendingScrollTargetId.value = null
    viewModel.clearScrollRequest()
    scrollAttempts.value = 0
    listState.animateScrollToItem(targetIndex)
    // Bumping the sequence lets clearHighlightAfterDelay skip clearing a newer highlight.
    highlightSequence.value += 1
    highlightedMessageId.value = targetId.toString()
}
