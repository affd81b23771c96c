/*
 * Renders the friend at a given list index as a row whose open action dismisses first and then
 * opens that user's detail.
 */
package com.dalrorel.ty.ui.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.InviteFriend

internal class InviteFriendItemContent(
    private val items: List<InviteFriend>,
    private val onDismiss: () -> Unit,
    private val onOpenUserDetail: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        // Keyed on both callbacks so the combined lambda is rebuilt only when either callback
        // changes, keeping dismiss ahead of opening.
        val onOpen: (Long) -> Unit = remember(onDismiss, onOpenUserDetail) {
            { userId: Long ->
                onDismiss()
                onOpenUserDetail(userId)
            }
        }

        InviteFriendRow(friend, onOpen)
    }
}
