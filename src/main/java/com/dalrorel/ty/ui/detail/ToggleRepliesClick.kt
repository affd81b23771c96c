/*
 * Toggles whether a comment's replies are shown and, on expanding, fetches the full reply list
 * through loadAllReplies when fewer replies are known than the comment's replyCount. Expansion
 * state, cached replies and per-comment loading flags all live in maps keyed by comment id and
 * shared with the caller.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalrorel.ty.data.api.ApiService
import com.dalrorel.ty.data.model.Comment
import com.dalrorel.ty.data.model.CommentReply
import kotlinx.coroutines.CoroutineScope

class ToggleRepliesClick(
    private val expandedComments: SnapshotStateMap<Long, Boolean>,
    private val comment: Comment,
    private val cachedReplies: SnapshotStateMap<Long, List<CommentReply>>,
    private val loadingReplies: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val apiService: ApiService
) : () -> Unit {
    override fun invoke() {
        // A missing map entry counts as collapsed, so the first click on a comment expands it.
        val expanded = (expandedComments[comment.id] == true).not()
        expandedComments[comment.id] = expanded
        // Collapsing never fetches and leaves cachedReplies untouched, so expanding again reuses
        // them.
        if (expanded) {
            // Cached replies win over the replies embedded in the comment; with neither, the count
            // is zero.
            val loaded = cachedReplies[comment.id] ?: comment.replies.orEmpty()
            // A null replyCount counts as 0. Example: replyCount 5 with 2 embedded and nothing
            // cached gives 5 > 2 and a fetch; once the cache holds all 5, 5 > 5 is false and no
            // fetch happens.
            val replyCount = comment.replyCount?.toInt() ?: 0
            // Fetch the full reply list only when some replies are not loaded yet
            if (replyCount > loaded.size) {
                loadAllReplies(
                    loadingReplies = loadingReplies,
                    scope = scope,
                    apiService = apiService,
                    cachedReplies = cachedReplies,
                    comment = comment
                )
            }
        }
    }
}
