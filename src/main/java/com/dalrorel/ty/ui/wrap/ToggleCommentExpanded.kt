/*
 * A click callback that flips a comment's expanded entry in the shared state map.
 */
package com.dalrorel.ty.ui.wrap

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalrorel.ty.data.api.WrapComment

internal class ToggleCommentExpanded(
    private val expandedComments: SnapshotStateMap<Int, Boolean>,
    private val comment: WrapComment,
    private val expanded: Boolean
) : () -> Unit {
    override fun invoke() {
        // It writes the negation of the flag captured at construction, not of the map's current
        // entry, so an instance built with true always writes false.
        expandedComments[comment.id] = !expanded
    }
}
