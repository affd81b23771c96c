/*
 * Renders one contact row with a divider below it, used to send a post to that contact. The shared
 * sendingUserId state marks the contact currently being sent to. A tap sets it, and a coroutine in
 * the given scope sends the post. The coroutine then clears it and dismisses only if the send
 * succeeded.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.ui.theme.ThemeColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PostMessageContactItem(
    private  val items: List<MessageContact>,
    private  val scope: CoroutineScope,
    private  val post: Post,
    private  val onDismiss: () -> Unit,
    private  val sendingUserId: androidx.compose.runtime.MutableState<Long?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val contact = items[index]
        // Highlights only the row whose contact matches the send in progress.
        val isSelected = sendingUserIdOf(sendingUserId) == contact.id
        // The handler is remembered per contact, scope, post and onDismiss. sendingUserId is not a
        // key, so its value is read when the row is tapped.
        val onClick =
            remember(contact, scope, post, onDismiss) {
                {
                    // Ignore taps while another send is still in progress
                    if (sendingUserIdOf(sendingUserId) == null) {
                        setSendingUserId(sendingUserId, contact.id)
                        scope.launch {
                            val sent = sendPostMessage(post, contact)
                            // Cleared whether or not the send succeeded, so every row accepts taps
                            // again.
                            setSendingUserId(sendingUserId, null)
                            if (sent) onDismiss()
                        }
                    }
                }
            }
        ContactRow(
            contact = contact,
            isSelected = isSelected,
            onClick = onClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = ThemeColor.font.copy(alpha = 0.06f)
        )
    }
}
