/*
 * Suspends until the list has finished animating to item index 4.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.lazy.LazyListState

/**
 * 发送评论后将列表滚动到索引 4 的位置。
 */
internal suspend fun scrollToSentComment(listState: LazyListState) {
    listState.animateScrollToItem(4)
}
