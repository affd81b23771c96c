/*
 * Renders one comment thread row of a lazy list by index. It reads the row's expansion,
 * cached-reply and loading flags from snapshot maps shared with the caller, builds remembered
 * click-action objects and passes everything to CommentThreadItem. The actions write back into
 * those same maps and states, so the next recomposition reflects them. When the row is the last
 * loaded comment and more pages remain, it starts loadComments with the shared paging state.
 */
package com.dalrorel.ty.ui.detail

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import kotlinx.coroutines.CoroutineScope

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.foundation.ExperimentalFoundationApi::class)
internal class CommentItemsContent(
    private val items: List<Comment>,
    private val expandedComments: SnapshotStateMap<Long, Boolean>,
    private val cachedReplies: SnapshotStateMap<Long, List<CommentReply>>,
    private val loadingReplies: SnapshotStateMap<Long, Boolean>,
    private val activeReplyTarget: MutableState<CommentReplyTarget?>,
    private val view: View,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onUserClick: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val isLoading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val postId: Long,
    private val comments: MutableState<List<Comment>>,
    private val onCommentCountChanged: (Int) -> Unit,
    private val isInitialLoading: MutableState<Boolean>,
    private val inputFocusRequester: FocusRequester,
    private val clearFocusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val comment = items[index]
        // A missing map entry counts as collapsed, because null == true is false.
        val isExpanded = expandedComments[comment.id] == true
        // Replies fetched into cachedReplies take precedence over the replies embedded in the
        // comment; a null embedded list becomes empty.
        val replies = cachedReplies[comment.id] ?: comment.replies.orEmpty()
        // Collapsed threads only preview the first two replies
        val displayReplies = if (isExpanded) replies else replies.take(2)
        // The server's count wins when present; otherwise, for example, 3 cached replies give a
        // total of 3.
        val replyCount = comment.replyCount ?: replies.size
        val repliesLoading = loadingReplies[comment.id] == true
        // Keying on comment and the shared target keeps the same action instance across
        // recompositions until one of those keys changes.
        val onReplyClick = remember(activeReplyTarget, comment, view, keyboardController) {
            VideoCommentsCommentReplyAction(comment, activeReplyTarget, view, keyboardController, inputFocusRequester)
        }
        // Profile actions do not depend on the comment, so they are keyed only on the navigation
        // callback and the focus and keyboard handles.
        val onProfileClick = remember(focusManager, keyboardController, view, onUserClick) {
            VideoCommentsUserClickAction(onUserClick, focusManager, keyboardController, view, clearFocusRequester)
        }
        val onReplyToReplyClick = remember(activeReplyTarget, comment, view, keyboardController) {
            VideoCommentsReplyToReplyAction(comment, activeReplyTarget, view, keyboardController, inputFocusRequester)
        }
        val onReplyProfileClick = remember(focusManager, keyboardController, view, onUserClick) {
            VideoCommentsReplyUserClickAction(onUserClick, focusManager, keyboardController, view, clearFocusRequester)
        }
        // The toggle action gets the shared maps so it can set the expanded flag, the loading flag
        // and the fetched replies that this row reads back.
        val onToggleReplies = remember(expandedComments, comment, cachedReplies, loadingReplies, scope, apiService) {
            VideoCommentsToggleRepliesAction(expandedComments, comment, cachedReplies, loadingReplies, scope, apiService)
        }
        CommentThreadItem(
            comment = comment,
            allReplies = replies,
            displayReplies = displayReplies,
            totalReplies = replyCount,
            isExpanded = isExpanded,
            isLoadingMore = repliesLoading,
            onCommentClick = onReplyClick,
            onUserClick = onProfileClick,
            onReplyToReply = onReplyToReplyClick,
            onReplyUserClick = onReplyProfileClick,
            onToggleMore = onToggleReplies,
        )
        // Reaching the last loaded comment requests the next page
        if (comments.value.lastOrNull() == comment && hasMore.value) {
            // Keyed by comment id, the effect runs once while this comment is the tail; after a
            // new page arrives, a different comment becomes the tail and triggers the next load.
            LaunchedEffect(comment.id) {
                loadComments(
                    scope = scope,
                    apiService = apiService,
                    postId = postId,
                    isLoading = isLoading,
                    hasMore = hasMore,
                    page = page,
                    comments = comments,
                    isInitialLoading = isInitialLoading,
                    onCommentCountChanged = onCommentCountChanged,
                )
            }
        }
    }
}
