/*
 * Renders one row of a lazy comment list: the comment at the given index and its replies. The
 * row's expansion, cached-reply and loading state come from shared snapshot maps keyed by comment
 * id and are read again on each composition, so writes to those maps recompose the row. The click
 * handlers are remembered for each comment and passed with the computed reply slices to
 * CommentThreadItem.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply

import kotlinx.coroutines.CoroutineScope

/**
 * 评论列表中的单条评论及其回复；未展开时最多显示两条回复。
 */
internal class CommentItemContent(
    private val items: List<Comment>,
    private val expandedComments: SnapshotStateMap<Long, Boolean>,
    private val cachedReplies: SnapshotStateMap<Long, List<CommentReply>>,
    private val loadingReplies: SnapshotStateMap<Long, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val keyboardController: SoftwareKeyboardController?,
    private val onUserClick: (Long) -> Unit,
    private val apiService: ApiService,
    private val activeReplyTarget: MutableState<ImageReplyTarget?>,
    private val isCommentInputFocused: MutableState<Boolean>,
    private val commentInputFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val comment = items[index]
        // A missing entry counts as collapsed, so only an explicit true expands the row.
        val isExpanded = expandedComments[comment.id] == true
        // Cached replies take precedence over those embedded in the comment, and the list is empty
        // when neither exists.
        val replies = cachedReplies[comment.id] ?: comment.replies ?: emptyList()
        // A collapsed row shows at most the first two replies, so five replies display two and one
        // reply displays one.
        val displayReplies = if (isExpanded) replies else replies.take(2)
        // Uses the server-reported count when present, which may exceed the replies held locally,
        // and falls back to the local list size when it is null.
        val totalReplies = comment.replyCount ?: replies.size
        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A missing entry means the row is not loading.
            val isLoading = loadingReplies[comment.id] == true
            // Rebuilt only when the scope, keyboard controller or comment changes; the
            // reply-target and focus objects are not keys, so replacing them alone keeps the old
            // handler.
            val onReply: () -> Unit =
                remember(coroutineScope, keyboardController, comment) {
                    ActivateCommentTarget(
                        comment,
                        activeReplyTarget,
                        coroutineScope,
                        isCommentInputFocused,
                        commentInputFocusRequester,
                        keyboardController,
                    )
                }
            // Keyed on the callback, so a new onUserClick from the parent yields a fresh wrapper.
            val onUserClick1: (Long) -> Unit = remember(onUserClick) { CommentUserClick(onUserClick) }
            val onReplyTo: (CommentReply) -> Unit =
                remember(coroutineScope, keyboardController, comment) {
                    ReplyTargetAction(
                        comment,
                        activeReplyTarget,
                        coroutineScope,
                        isCommentInputFocused,
                        commentInputFocusRequester,
                        keyboardController,
                    )
                }
            val onAuthorClick: (Long) -> Unit = remember(onUserClick) { ReplyUserClick(onUserClick) }
            // Receives the same maps read above, so any write it makes to them changes isExpanded,
            // replies and isLoading on the next composition.
            val onLoadReplies: () -> Unit =
                remember(comment, coroutineScope, apiService) {
                    ToggleReplies(
                        expandedComments,
                        comment,
                        cachedReplies,
                        loadingReplies,
                        coroutineScope,
                        apiService,
                    )
                }
            // allReplies is the full list and displayReplies is the possibly truncated slice;
            // totalReplies may differ from both.
            CommentThreadItem(
                comment = comment,
                allReplies = replies,
                displayReplies = displayReplies,
                totalReplies = totalReplies,
                isExpanded = isExpanded,
                isLoadingMore = isLoading,
                onCommentClick = onReply,
                onUserClick = onUserClick1,
                onReplyToReply = onReplyTo,
                onReplyUserClick = onAuthorClick,
                onToggleMore = onLoadReplies,
            )
        }
    }
}
