/*
 * Flips the expanded flag of one comment. Only when expanding, it starts loadAllReplies if fewer
 * replies are known than the comment's reply count.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import kotlinx.coroutines.CoroutineScope

/**
 * 展开/收起回复
 */
internal class ToggleReplies(
    private val expandedComments: SnapshotStateMap<Long, Boolean>,
    private val comment: Comment,
    private val cachedReplies: SnapshotStateMap<Long, List<CommentReply>>,
    private val loadingReplies: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val apiService: ApiService
) : () -> Unit {
    override fun invoke() {
        // A comment with no entry in the map counts as collapsed.
        val isCurrentlyExpanded = (expandedComments[comment.id] ?: false)
        expandedComments[comment.id] = (!isCurrentlyExpanded)
        if ((!isCurrentlyExpanded)) {
            // 已加载的回复数少于总回复数时加载全部回复
            val loadedCount = (cachedReplies[comment.id]?.size ?: (comment.replies?.size ?: 0))
            // Cached replies take precedence over embedded ones when counting. For example, with
            // no cache, 2 embedded replies and replyCount 5, the count is 2, which is below 5, so
            // loading starts; a null replyCount never triggers loading.
            if ((comment.replyCount ?: 0) > loadedCount) {
                loadAllReplies(loadingReplies, scope, apiService, cachedReplies, comment)
            }
        }
    }
}
