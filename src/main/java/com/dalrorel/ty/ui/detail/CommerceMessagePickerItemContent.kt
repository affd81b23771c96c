/*
 * Renders one contact row of the commerce message picker plus a faint inset divider below it. The
 * row counts as selected when its contact id equals the shared sendingUserId state, and its click
 * handler comes from commerceMessagePickerRowAction.
 */
package com.dalrorel.ty.ui.detail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrorel.ty.data.api.MessageContact
import com.dalrorel.ty.ui.theme.ThemeColor
import kotlinx.coroutines.CoroutineScope

// Renders one contact row of the picker followed by a divider.
class CommerceMessagePickerItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val payload: CommerceSharePayload,
    private val onDismiss: () -> Unit,
    private val sendingUserId: MutableState<Long?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every item at this index must be a MessageContact, or the cast throws
        // ClassCastException.
        val contact = items[i] as MessageContact
        val selected = sendingUserId.value
        // A null sendingUserId means no row is selected.
        val isSelected = selected != null && selected == contact.id
        val onClick = remember(
            contact, this.scope, payload, onDismiss,
        ) {
            // this.scope is the class's CoroutineScope, not the LazyItemScope parameter of the
            // same name. sendingUserId goes in as the state object itself, so the handler always
            // sees its current value.
            commerceMessagePickerRowAction(
                contact, this.scope, sendingUserId, payload, onDismiss,
            )
        }
        CommerceContactRow(contact, isSelected, onClick)
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = ThemeColor.font.copy(alpha = 0.06f),
        )
    }
}
