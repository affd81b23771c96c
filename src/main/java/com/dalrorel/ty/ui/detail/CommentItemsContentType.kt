/*
 * Maps a lazy-list index to the content type of the comment at that index.
 */
package com.dalrorel.ty.ui.detail

import com.dalrorel.ty.data.model.Comment

internal class CommentItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Comment>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
