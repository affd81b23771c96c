/*
 * Flips a comment's expanded flag. When expanding, it fetches the remaining replies if fewer are
 * held than the comment reports. The maps are the ones the sheet reads, so each write here
 * recomposes that thread.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import kotlinx.coroutines.CoroutineScope

@androidx.compose.material3.ExperimentalMaterial3Api
@androidx.compose.foundation.ExperimentalFoundationApi
internal class VideoCommentsToggleRepliesAction(
    private val expandedComments: SnapshotStateMap<Long, Boolean>,
    private val comment: Comment,
    private val cachedReplies: SnapshotStateMap<Long, List<CommentReply>>,
    private val loadingReplies: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val apiService: ApiService
) : Function0<Unit> {
    override fun invoke() {
        val isExpanded = expandedComments[comment.id] == true
        // A missing key counts as collapsed, so the first tap stores true.
        expandedComments[comment.id] = !isExpanded

        // isExpanded holds the state from before the flip, so only expanding can fetch and
        // collapsing never does.
        if (!isExpanded) {
            val allReplies = cachedReplies[comment.id] ?: comment.replies ?: emptyList()
            // A null replyCount becomes 0, which never triggers a fetch. For example, replyCount 5
            // with 2 held replies calls loadAllReplies, but 2 of 2 does not.
            val actualTotalCount = comment.replyCount ?: 0
            if (actualTotalCount > allReplies.size) {
                loadAllReplies(loadingReplies, scope, apiService, cachedReplies, comment)
            }
        }
    }
}
