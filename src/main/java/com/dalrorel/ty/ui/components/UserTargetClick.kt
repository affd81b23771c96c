/*
 * Click handler that reports a USER navigation target selection for a user to onSelect.
 */
package com.dalrorel.ty.ui.components

import com.dalrorel.ty.data.api.UserInfo

internal class UserTargetClick(
    private val onSelect: (AdminNavigationTargetSelection) -> Unit,
    private val item: UserInfo,
    private val subtitle: String,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional in the order type, id, title, subtitle, image. A null
        // avatar becomes an empty string.
        onSelect(AdminNavigationTargetSelection(AdminNavigationTargetType.USER, item.uid.toInt(), item.username, subtitle, item.avatar.orEmpty()))
    }
}
