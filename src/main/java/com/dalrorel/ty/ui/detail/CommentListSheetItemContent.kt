/*
 * Renders one top-level comment row of the comment sheet and wires up its callbacks. The class
 * holds the sheet's shared state: the expansion, reply cache and loading maps, the reply target,
 * the focus flags and the paging state. Its invoke runs for one list index. It works out which
 * replies to show from those maps, builds remembered click handlers that receive the same state
 * holders, and passes everything to CommentThreadItem. When the row is the last loaded comment and
 * more pages exist, it launches loadInitialComments with the paging holders.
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

/**
 * The holders are MutableState and SnapshotStateMap objects, so handlers built from them see later
 * writes without being rebuilt.
 */
@androidx.compose.material3.ExperimentalMaterial3Api
@androidx.compose.foundation.ExperimentalFoundationApi
class CommentListSheetItemContent(
    private val items: List<Comment>,
    private val expandedComments: SnapshotStateMap<Long, Boolean>,
    private val cachedReplies: SnapshotStateMap<Long, List<CommentReply>>,
    private val loadingReplies: SnapshotStateMap<Long, Boolean>,
    private val view: View,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val onUserClick: ((Long) -> Unit)?,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val postId: Long,
    private val activeReplyTarget: MutableState<CommentReplyTarget?>,
    private val keyboardCaptureMode: MutableState<Boolean>,
    private val isInputFocused: MutableState<Boolean>,
    private val inputFocusRequester: FocusRequester,
    private val clearFocusRequester: FocusRequester,
    private val comments: MutableState<List<Comment>>,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val isInitialLoading: MutableState<Boolean>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val comment = items[index]
        // A comment with no entry in expandedComments counts as collapsed.
        val isExpanded = expandedComments[comment.id] == true
        // Replies in cachedReplies win over those embedded in the comment. If neither exists, the
        // list is empty.
        val allReplies = cachedReplies[comment.id] ?: comment.replies ?: emptyList()
        // A collapsed thread shows at most two replies, so five held replies display only the
        // first two.
        val displayReplies = if (isExpanded) allReplies else allReplies.take(2)
        // The server's replyCount is preferred, so the total can include replies not yet fetched.
        // If it is null, three held replies give a total of 3.
        val actualTotalCount = comment.replyCount ?: allReplies.size
        val isLoadingReplies = loadingReplies[comment.id] == true

        CommentThreadItem(
            comment = comment,
            allReplies = allReplies,
            displayReplies = displayReplies,
            totalReplies = actualTotalCount,
            isExpanded = isExpanded,
            isLoadingMore = isLoadingReplies,
            onCommentClick = remember(comment, view, keyboardController) {
                // Remembered per comment, view and keyboard controller. A different comment at
                // this index gets a fresh handler, while plain recomposition reuses the old one.
                ReplyToCommentClick(
                    comment = comment,
                    activeReplyTarget = activeReplyTarget,
                    view = view,
                    keyboardCaptureMode = keyboardCaptureMode,
                    isInputFocused = isInputFocused,
                    keyboardController = keyboardController,
                    inputFocusRequester = inputFocusRequester
                )
            },
            onUserClick = remember(focusManager, keyboardController, view, onUserClick, onDismiss) {
                // Not keyed on comment, so the same handler survives when this row shows a
                // different comment.
                UserClickHandler(
                    onUserClick = onUserClick,
                    view = view,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    isInputFocused = isInputFocused,
                    keyboardCaptureMode = keyboardCaptureMode,
                    clearFocusRequester = clearFocusRequester,
                    onDismiss = onDismiss
                )
            },
            onReplyToReply = remember(comment, view, keyboardController) {
                ReplyClickHandler(
                    comment = comment,
                    activeReplyTarget = activeReplyTarget,
                    view = view,
                    keyboardCaptureMode = keyboardCaptureMode,
                    isInputFocused = isInputFocused,
                    keyboardController = keyboardController,
                    inputFocusRequester = inputFocusRequester
                )
            },
            onReplyUserClick = remember(focusManager, keyboardController, view, onUserClick, onDismiss) {
                UserClickHandler2(
                    onUserClick = onUserClick,
                    view = view,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    isInputFocused = isInputFocused,
                    keyboardCaptureMode = keyboardCaptureMode,
                    clearFocusRequester = clearFocusRequester,
                    onDismiss = onDismiss
                )
            },
            onToggleMore = remember(comment, scope, apiService) {
                // Receives the same maps read above, so its writes change what this row shows on
                // the next recomposition.
                ToggleRepliesClick(
                    expandedComments = expandedComments,
                    comment = comment,
                    cachedReplies = cachedReplies,
                    loadingReplies = loadingReplies,
                    scope = scope,
                    apiService = apiService
                )
            }
        )

        // Load more comments when reaching the end
        if (comments.value.last() == comment && hasMore.value) {
            // Reached only when this row equals the last element of comments.value and more pages
            // exist. The Unit key starts the effect once on entering this branch and does not
            // restart it while the condition stays true.
            LaunchedEffect(Unit) {
                // Receives the holders themselves, not their values, so it works on the same
                // paging state the sheet reads.
                loadInitialComments(
                    scope = scope,
                    isLoading = isLoading,
                    hasMore = hasMore,
                    apiService = apiService,
                    postId = postId,
                    page = page,
                    comments = comments,
                    isInitialLoading = isInitialLoading
                )
            }
        }
    }
}
