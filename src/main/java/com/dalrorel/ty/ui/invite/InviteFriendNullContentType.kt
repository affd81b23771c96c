/*
 * Gives every friend the same null content type.
 */
package com.dalrorel.ty.ui.invite

import com.dalrorel.ty.data.api.InviteFriend

internal object InviteFriendNullContentType : (InviteFriend) -> Any? {
    override fun invoke(item: InviteFriend): Any? = null
}
