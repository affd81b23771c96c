/*
 * Stable zero-argument send action that carries the comment sheet's text, focus, keyboard, paging
 * and expansion state into sendComment when invoked. Each state holder is the caller's own
 * instance, so writes made by sendComment land in the same Compose state the sheet reads and
 * trigger its recomposition.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Comment
import kotlinx.coroutines.CoroutineScope
import android.view.View

/**
 * keyboardController may be null and is passed on unchanged. postId is fixed when the object is
 * built, so a different post needs a new instance.
 */
class SendCommentClick(
    private val scope: CoroutineScope,
    private val commentText: MutableState<String>,
    private val isSendingComment: MutableState<Boolean>,
    private val activeReplyTarget: MutableState<CommentReplyTarget?>,
    private val comments: MutableState<List<Comment>>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val view: View,
    private val isInputFocused: MutableState<Boolean>,
    private val keyboardCaptureMode: MutableState<Boolean>,
    private val clearFocusRequester: FocusRequester,
    private val apiService: ApiService,
    private val postId: Long,
    private val expandedComments: SnapshotStateMap<Long, Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableState<Int>,
    private val isInitialLoading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Every value is forwarded by name. This keeps same-typed MutableState<Boolean> holders
        // such as isLoading, hasMore, isSendingComment and isInputFocused from being swapped if
        // sendComment's parameters are reordered.
        sendComment(
            scope = scope,
            commentText = commentText,
            isSendingComment = isSendingComment,
            activeReplyTarget = activeReplyTarget,
            comments = comments,
            focusManager = focusManager,
            keyboardController = keyboardController,
            view = view,
            isInputFocused = isInputFocused,
            keyboardCaptureMode = keyboardCaptureMode,
            clearFocusRequester = clearFocusRequester,
            apiService = apiService,
            postId = postId,
            expandedComments = expandedComments,
            isLoading = isLoading,
            hasMore = hasMore,
            page = page,
            isInitialLoading = isInitialLoading
        )
    }
}
