/*
 * Wraps a per-friend content-type lambda as a lookup by list index.
 */
package com.dalrorel.ty.ui.invite

import com.dalrorel.ty.data.api.InviteFriend

internal class InviteFriendContentTypeAt(
    private val contentType: (InviteFriend) -> Any?,
    private val items: List<InviteFriend>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
