/*
 * Assigns a null content type to every share option alike.
 */
package com.dalrorel.ty.ui.invite

internal object InviteShareOptionNullContentType : (InviteShareOption) -> Any? {
    override fun invoke(item: InviteShareOption): Any? = null
}
