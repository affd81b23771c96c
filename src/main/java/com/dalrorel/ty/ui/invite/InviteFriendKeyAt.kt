/*
 * Turns a per-friend key lambda into a key lookup by list index.
 */
package com.dalrorel.ty.ui.invite

import com.dalrorel.ty.data.api.InviteFriend

internal class InviteFriendKeyAt(
    private val key: (InviteFriend) -> Any,
    private val items: List<InviteFriend>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
