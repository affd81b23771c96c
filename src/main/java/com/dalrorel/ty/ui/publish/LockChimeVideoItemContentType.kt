/*
 * Gives every post the same null content type, though an out-of-range index still throws.
 */
package com.dalrorel.ty.ui.publish

import com.dalrorel.ty.data.model.Post

class LockChimeVideoItemContentType(
    private val items: List<Post>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
