/*
 * Renders the lazy-list row at a given index for a user, passing the username, a chosen
 * identifier, the avatar and the selected type's title to NavigationTargetResultRow.
 */
package com.dalrorel.ty.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalrorel.ty.data.api.UserInfo

internal class UserInfoContent20(
    private val items: List<UserInfo>,
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val selectedType: MutableState<AdminNavigationTargetType>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Falls back from tyid to mobile to a labeled uid, skipping null or blank values; blank
        // tyid and mobile with uid 5 gives a subtitle ending in 5.
        val id = item.tyid?.takeIf { it.isNotBlank() } ?: item.mobile?.takeIf { it.isNotBlank() } ?: "UID: ${item.uid}"
        val name = item.username
        // A null avatar becomes an empty string, because the image is passed on as a non-null
        // string.
        val imageUrl = item.avatar ?: ""
        NavigationTargetResultRow(
            title = name,
            subtitle = id,
            image = imageUrl,
            visualTitle = selectedType.value.title,
            onClick = remember(onSelect, item, id) { UserTargetClick(onSelect, item, id) }
        )
    }
}
