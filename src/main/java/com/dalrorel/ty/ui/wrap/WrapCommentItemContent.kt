/*
 * Renders one entry of a lazy comment list, chosen by index, together with its replies. It reads
 * the entry's replies and its expanded flag from the shared `expandedComments` map. It then builds
 * remembered reply and toggle callbacks and passes everything to `WrapCommentThreadItem`. When the
 * entry is the last top-level comment, it starts a reload effect.
 */
package com.dalrorel.ty.ui.wrap

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.api.WrapComment
import com.dalrorel.ty.viewmodel.WrapDesignDetailViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 单条评论项渲染（供 [LazyColumn] items 使用）。
 * 该类只负责评论项渲染与交互接线。
 */
internal class WrapCommentItemContent(
    private val items: List<WrapComment>,
    private val repliesByParent: Map<Int, List<WrapComment>>,
    private val expandedComments: SnapshotStateMap<Int, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val keyboardController: SoftwareKeyboardController?,
    private val topLevelComments: List<WrapComment>,
    private val viewModel: WrapDesignDetailViewModel,
    private val designId: Int,
    private val activeReplyTarget: MutableState<WrapReplyTarget?>,
    private val isCommentInputFocused: MutableState<Boolean>,
    private val commentInputFocusRequester: FocusRequester
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val comment = items[index]
        // A comment with no entry in the map gets an empty list, so no reply rows are shown.
        val replies = repliesByParent[comment.id].orEmpty()
        // A missing map entry counts as collapsed.
        val isExpanded = expandedComments[comment.id] ?: false
        // 未展开时只显示前两条回复
        val visibleReplies = if (isExpanded) replies else replies.take(2)
        // This counts all replies, not only the visible ones: with 5 replies while collapsed, 2
        // are shown but the total is 5.
        val totalReplyCount = replies.size
        // The keys rebuild the handler when the comment or scope changes, so it never holds a
        // stale comment.
        val handleReplyClick = remember(coroutineScope, keyboardController, comment) {
            CommentReplyClick(comment, activeReplyTarget, coroutineScope, isCommentInputFocused, commentInputFocusRequester, keyboardController)
        }
        val handleReplySubmit = remember(coroutineScope, keyboardController, comment) {
            ReplyClick(comment, activeReplyTarget, coroutineScope, isCommentInputFocused, commentInputFocusRequester, keyboardController)
        }
        // Keying on `isExpanded` gives the toggle the current flag. It is rebuilt after each flip.
        val toggleReplies = remember(comment, isExpanded) {
            ToggleCommentExpanded(expandedComments, comment, isExpanded)
        }
        WrapCommentThreadItem(
            comment = comment,
            visibleReplies = visibleReplies,
            totalReplyCount = totalReplyCount,
            isExpanded = isExpanded,
            onReplyClick = handleReplyClick,
            onReplySubmit = handleReplySubmit,
            onToggleReplies = toggleReplies
        )
        // 渲染到最后一条顶层评论时触发加载
        if (topLevelComments.lastOrNull()?.id == comment.id) {
            // Because `topLevelComments.size` is a key, the effect relaunches when the list grows,
            // not on every recomposition.
            LaunchedEffect(comment.id, topLevelComments.size, block = ReloadComments(viewModel, designId))
        }
    }
}
