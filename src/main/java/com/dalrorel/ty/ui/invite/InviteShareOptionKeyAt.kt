/*
 * Maps a list index to the key of that share option.
 */
package com.dalrorel.ty.ui.invite

internal class InviteShareOptionKeyAt(
    private val key: (InviteShareOption) -> Any,
    private val items: List<InviteShareOption>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
