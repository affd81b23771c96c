/*
 * Maps a lazy-list index to the key of the comment at that index, using the supplied key function.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.model.Comment

internal class CommentItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Comment>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
