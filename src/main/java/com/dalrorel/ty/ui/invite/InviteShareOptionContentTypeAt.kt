/*
 * Wraps a per-option content-type lambda as a lookup by list index.
 */
package com.dalrorel.ty.ui.invite

internal class InviteShareOptionContentTypeAt(
    private val contentType: (InviteShareOption) -> Any?,
    private val items: List<InviteShareOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
